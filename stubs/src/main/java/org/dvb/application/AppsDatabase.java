/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
/** Knows the Xlets that the launcher registered. */
public class AppsDatabase {
    private static final AppsDatabase INSTANCE = new AppsDatabase();
    private final Map apps = new LinkedHashMap();
    public static AppsDatabase getAppsDatabase() { return INSTANCE; }
    /** Called by the launcher for each Xlet it knows. */
    public synchronized void register(org.bluray.application.AppAttributes attr, AppProxy proxy) {
        apps.put(attr.getIdentifier(), new Object[] { attr, proxy });
    }
    public synchronized int size() { return apps.size(); }
    public synchronized Enumeration getAppAttributes(AppsDatabaseFilter filter) {
        Vector v = new Vector();
        for (java.util.Iterator it = apps.values().iterator(); it.hasNext();) {
            Object[] e = (Object[])it.next();
            if (filter.accept(((AppAttributes)e[0]).getIdentifier())) v.add(e[0]);
        }
        return v.elements();
    }
    public synchronized AppAttributes getAppAttributes(AppID id) {
        Object[] e = (Object[])apps.get(id);
        return e == null ? null : (AppAttributes)e[0];
    }
    public synchronized AppProxy getAppProxy(AppID id) {
        Object[] e = (Object[])apps.get(id);
        return e == null ? null : (AppProxy)e[1];
    }
}
