/*
 * Receives BD+ status codes and passes each to the channel's processStatus, one at a time under a
 * private lock.
 */
package com.sellevia.bdplus;

import org.bluray.bdplus.StatusListener;

public class StatusForwarder implements StatusListener {
    public BdPlusChannel runtime = null;

    private Object lock = null;

    public StatusForwarder() {
        lock = new Object();
    }

    public void receive(int statusCode) {
        synchronized (lock) {
            runtime.processStatus(statusCode);
        }
    }
}
