/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.event;
import java.util.HashSet;
import java.util.Set;
/** The key codes a listener asks for. */
public class UserEventRepository {
    private final Set keys = new HashSet();
    public UserEventRepository(String name) {}
    public void addKey(int keyCode) { keys.add(Integer.valueOf(keyCode)); }
    public boolean holds(int keyCode) { return keys.contains(Integer.valueOf(keyCode)); }
}
