/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.io.ixc;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Map;
import javax.tv.xlet.XletContext;
/** Binds objects under /ORGID/APPID/NAME of the binding Xlet and looks them up in a map. */
public class IxcRegistry {
    private static final Map bound = new HashMap();
    private static String prefix(XletContext ctx) {
        return "/" + Integer.toHexString(Integer.parseInt((String)ctx.getXletProperty("dvb.org.id"), 16))
            + "/" + Integer.toHexString(Integer.parseInt((String)ctx.getXletProperty("dvb.app.id"), 16)) + "/";
    }
    public static void bind(XletContext ctx, String name, Remote obj) throws AlreadyBoundException {
        synchronized (bound) {
            String key = prefix(ctx) + name;
            if (bound.containsKey(key)) throw new AlreadyBoundException(key);
            bound.put(key, obj);
        }
    }
    public static void unbind(XletContext ctx, String name) throws NotBoundException {
        synchronized (bound) {
            if (bound.remove(prefix(ctx) + name) == null) throw new NotBoundException(name);
        }
    }
    public static Remote lookup(XletContext ctx, String path) throws NotBoundException, java.rmi.RemoteException {
        synchronized (bound) {
            Remote r = (Remote)bound.get(path);
            if (r == null) throw new NotBoundException(path);
            return r;
        }
    }
}
