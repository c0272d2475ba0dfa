/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.io.persistent;
public class FileAccessPermissions {
    final boolean worldRead, worldWrite, orgRead, orgWrite, appRead, appWrite;
    public FileAccessPermissions(boolean worldRead, boolean worldWrite, boolean orgRead, boolean orgWrite, boolean appRead, boolean appWrite) {
        this.worldRead = worldRead; this.worldWrite = worldWrite; this.orgRead = orgRead;
        this.orgWrite = orgWrite; this.appRead = appRead; this.appWrite = appWrite;
    }
}
