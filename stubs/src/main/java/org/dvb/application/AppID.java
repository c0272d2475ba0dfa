/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
public class AppID {
    private final int oid, aid;
    public AppID(int oid, int aid) { this.oid = oid; this.aid = aid; }
    public int getOID() { return oid; }
    public int getAID() { return aid; }
    public boolean equals(Object o) { return o instanceof AppID && ((AppID)o).oid == oid && ((AppID)o).aid == aid; }
    public int hashCode() { return oid * 31 + aid; }
}
