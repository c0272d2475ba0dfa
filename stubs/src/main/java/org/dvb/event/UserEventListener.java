/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.event;
public interface UserEventListener extends java.util.EventListener {
    void userEventReceived(UserEvent e);
}
