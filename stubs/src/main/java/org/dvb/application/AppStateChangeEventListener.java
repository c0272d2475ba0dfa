/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
public interface AppStateChangeEventListener extends java.util.EventListener {
    void stateChange(AppStateChangeEvent e);
}
