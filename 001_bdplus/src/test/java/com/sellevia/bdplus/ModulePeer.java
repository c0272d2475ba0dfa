package com.sellevia.bdplus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bluray.bdplus.Status;

/** The security module's thread: it takes in turn each word that the code sends over Status. */
abstract class ModulePeer implements Status.Peer, Runnable {
    protected final Status status = Status.getInstance();
    private final BlockingQueue calls = new LinkedBlockingQueue();

    ModulePeer() {
        status.setPeer(this);
        Thread thread = new Thread(this, "security module");
        thread.setDaemon(true);
        thread.start();
    }

    public void received(Status s, int data) {
        calls.add(new int[] { data, s.get() });
    }

    public void run() {
        try {
            while (true) {
                int[] call = (int[])calls.take();
                handle(call[0], call[1]);
            }
        } catch (InterruptedException e) {
        }
    }

    /** One word that the code sent, with the status value it set. */
    abstract void handle(int sent, int value);
}
