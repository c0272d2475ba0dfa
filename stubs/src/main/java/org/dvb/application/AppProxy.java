/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
public interface AppProxy {
    int STARTED = 0;
    int DESTROYED = 1;
    int NOT_LOADED = 2;
    int PAUSED = 3;
    int getState();
    void start();
    void start(String[] args);
    void stop(boolean forced);
    void addAppStateChangeEventListener(AppStateChangeEventListener l);
    void removeAppStateChangeEventListener(AppStateChangeEventListener l);
}
