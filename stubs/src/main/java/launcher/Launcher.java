/* Stand-in for the disc player's Java runtime: it does the host's part in starting one Xlet. */
package launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import org.dvb.application.AppID;
import org.dvb.application.AppProxy;
import org.dvb.application.AppStateChangeEvent;
import org.dvb.application.AppStateChangeEventListener;
import org.dvb.application.AppsDatabase;

/**
 * Usage: java -Ddvb.org.id=HEX -Ddvb.app.id=HEX -Dbluray.vfs.root=DIR -jar part.jar XLET_CLASS [ARG...]
 * Makes the Xlet's context, registers the Xlet with the AppsDatabase, calls initXlet and startXlet,
 * and destroyXlet when the Xlet asks for it or the process ends.
 */
public class Launcher implements XletContext, AppProxy, org.bluray.application.AppAttributes {
    private final Map properties = new HashMap();
    private final Object done = new Object();
    private final List listeners = new ArrayList();
    private final Xlet xlet;
    private final AppID id;
    private int state = NOT_LOADED;

    public Launcher(Xlet xlet, String[] args) {
        this.xlet = xlet;
        String org = System.getProperty("dvb.org.id", "1");
        String app = System.getProperty("dvb.app.id", "7ffd");
        properties.put("dvb.org.id", org);
        properties.put("dvb.app.id", app);
        properties.put(ARGS, args);
        id = new AppID(Integer.parseInt(org, 16), Integer.parseInt(app, 16));
        AppsDatabase.getAppsDatabase().register(this, this);
    }

    public static void main(String[] argv) throws Exception {
        Xlet xlet = (Xlet)Class.forName(argv[0]).getDeclaredConstructor().newInstance();
        final Launcher host = new Launcher(xlet, Arrays.copyOfRange(argv, 1, argv.length));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() { host.stop(true); }
        });
        host.start();
        host.waitDestroyed();
        System.exit(0);
    }

    public void waitDestroyed() throws InterruptedException {
        synchronized (done) {
            while (state != DESTROYED) done.wait();
        }
    }

    // XletContext
    public Object getXletProperty(String key) { return properties.get(key); }
    public void notifyDestroyed() { setState(DESTROYED); }

    // AppAttributes
    public AppID getIdentifier() { return id; }
    /**
     * This stub gives the Xlet's class name, whereas a real player gives the name from the
     * application's signalling.
     */
    public String getName() { return xlet.getClass().getSimpleName(); }
    /**
     * This stub always returns false, whereas a real player reports from signalling whether the
     * application is service-bound.
     */
    public boolean getIsServiceBound() { return false; }

    // AppProxy
    public synchronized int getState() { return state; }
    public void start() { start(null); }
    public void start(String[] args) {
        try {
            if (state == NOT_LOADED) xlet.initXlet(this);
            xlet.startXlet();
            setState(STARTED);
        } catch (Exception e) {
            e.printStackTrace();
            setState(DESTROYED);
        }
    }
    public void stop(boolean forced) {
        if (getState() == DESTROYED) return;
        try {
            xlet.destroyXlet(forced);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setState(DESTROYED);
    }
    public void addAppStateChangeEventListener(AppStateChangeEventListener l) { synchronized (listeners) { listeners.add(l); } }
    public void removeAppStateChangeEventListener(AppStateChangeEventListener l) { synchronized (listeners) { listeners.remove(l); } }

    private void setState(int s) {
        int from;
        synchronized (this) { from = state; state = s; }
        synchronized (done) { done.notifyAll(); }
        Object[] all;
        synchronized (listeners) { all = listeners.toArray(); }
        for (int i = 0; i < all.length; i++)
            ((AppStateChangeEventListener)all[i]).stateChange(new AppStateChangeEvent(id, from, s, this, false));
    }
}
