/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.bdplus;
import java.util.ArrayList;
import java.util.List;
/**
 * The player's security module. set/get keep a value; send hands an int to the peer
 * (a test or the launcher plays it) and the peer's answers reach the listeners.
 */
public class Status {
    /** The module's side: it receives what the code sends. */
    public interface Peer {
        void received(Status status, int data);
    }
    private static final Status INSTANCE = new Status();
    private final List listeners = new ArrayList();
    private int value;
    private Peer peer;
    public static Status getInstance() { return INSTANCE; }
    public synchronized int get() { return value; }
    public synchronized void set(int data) { value = data; }
    public void send(int data) {
        Peer p;
        synchronized (this) { p = peer; }
        if (p != null) p.received(this, data);
    }
    public void addListener(StatusListener l) { synchronized (listeners) { listeners.add(l); } }
    public void removeListener(StatusListener l) { synchronized (listeners) { listeners.remove(l); } }
    /** The peer's hand: sets the peer that receives what is sent. */
    public synchronized void setPeer(Peer p) { peer = p; }
    /** The peer's answer, passed to every listener. */
    public void answer(int data) {
        Object[] all;
        synchronized (listeners) { all = listeners.toArray(); }
        for (int i = 0; i < all.length; i++) ((StatusListener)all[i]).receive(data);
    }
}
