/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.io.persistent;
import java.io.File;
import java.io.IOException;
/** A file's permissions, applied to the file's owner bits. */
public class FileAttributes {
    private FileAccessPermissions permissions;
    public static FileAttributes getFileAttributes(File file) throws IOException {
        if (!file.exists()) throw new IOException(file + " does not exist");
        FileAttributes a = new FileAttributes();
        a.permissions = new FileAccessPermissions(false, false, false, false, file.canRead(), file.canWrite());
        return a;
    }
    public static void setFileAttributes(FileAttributes attributes, File file) throws IOException {
        if (!file.exists()) throw new IOException(file + " does not exist");
        file.setReadable(attributes.permissions.appRead);
        file.setWritable(attributes.permissions.appWrite);
    }
    public void setPermissions(FileAccessPermissions permissions) { this.permissions = permissions; }
}
