/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
public class AppStateChangeEvent extends java.util.EventObject {
    private final AppID id;
    private final boolean failed;
    public AppStateChangeEvent(AppID id, int from, int to, Object source, boolean failed) {
        super(source); this.id = id; this.failed = failed;
    }
    public boolean hasFailed() { return failed; }
    public AppID getAppID() { return id; }
}
