/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.event;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;
/** Hands AWT key presses to the listeners whose repository holds the key, as UserEvents. */
public class EventManager {
    private static final EventManager INSTANCE = new EventManager();
    private final Map listeners = new LinkedHashMap();
    public static EventManager getInstance() { return INSTANCE; }
    public synchronized void addUserEventListener(UserEventListener l, UserEventRepository r) { listeners.put(l, r); }
    public synchronized void removeUserEventListener(UserEventListener l) { listeners.remove(l); }
    /** Called by the HScene for each AWT key press. */
    public void dispatch(KeyEvent e) {
        Object[] all;
        synchronized (this) { all = listeners.entrySet().toArray(); }
        for (int i = 0; i < all.length; i++) {
            Map.Entry entry = (Map.Entry)all[i];
            if (((UserEventRepository)entry.getValue()).holds(e.getKeyCode()))
                ((UserEventListener)entry.getKey()).userEventReceived(new UserEvent(e.getSource(),
                    UserEvent.UEF_KEY_EVENT, e.getID(), e.getKeyCode(), e.getModifiersEx(), e.getWhen()));
        }
    }
}
