/*
 * Tests MVComm against the player's security module and its support Xlet. The first test seeds
 * scrambled registers and records, through a Status peer, whatever MVComm sends. It then pushes
 * one answer through Status, checks the reply and the stored value, and checks that destroyXlet
 * stops the listening. The second test runs initXlet on a daemon thread while the support's start
 * is refused, and requires it to return within five seconds with the support destroyed.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import javax.tv.xlet.XletStateChangeException;
import launcher.DiscContent.IdleXlet;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.bluray.bdplus.Status;
import org.dvb.application.AppProxy;
import org.dvb.io.ixc.IxcRegistry;
import org.junit.Test;

public class MVCommTest {
    @Test
    public void answersTheSecurityModulesCalls() throws Exception {
        // an earlier session left the player set up for this title
        BdPlusSession.writeScrambledRegister(0x41, 0x94e0998d);
        // The three registers written 1, 2 and 3 are expected back from getModelInfo one per byte,
        // as 0x010203.
        BdPlusSession.writeScrambledRegister(0xCC, 1);
        BdPlusSession.writeScrambledRegister(0x31, 2);
        BdPlusSession.writeScrambledRegister(0xFE, 3);
        MVSupport xlet = new MVSupport();
        Launcher ctx = TestHost.context("4001", xlet);
        final List sent = new ArrayList();
        Status status = Status.getInstance();
        status.setPeer(new Status.Peer() {
            public void received(Status s, int data) { sent.add(Integer.valueOf(data)); }
        });

        MVComm comm = MVComm.initXlet(xlet, ctx);
        try {
            MVComm.initXlet(xlet, ctx);
            fail("second initXlet with the same Xlet and context accepted");
        } catch (XletStateChangeException expected) {
        }
        assertEquals(0x010203, comm.getModelInfo());

        status.set(0x89F6AD74 ^ 8);
        // In the checks, the answer 0x12345678 appears as 0x78123456, with its low byte moved to
        // the top. The reply sent must be that value XOR the current time in seconds, and the
        // stored value becomes that value XOR 0x89F6AD74.
        status.answer(0x12345678);
        assertEquals(1, sent.size());
        int now = (int)(System.currentTimeMillis() / 1000L);
        assertTrue(Math.abs((((Integer)sent.get(0)).intValue() ^ 0x78123456) - now) <= 2);
        assertEquals(0x78123456 ^ 0x89F6AD74, status.get());

        // After destroyXlet the same answer must cause no further send, so the listener has to be
        // gone.
        comm.destroyXlet(true);
        status.answer(0x12345678);
        assertEquals("still listening after destroyXlet", 1, sent.size());
    }

    @Test
    public void aSupportWhoseStartIsRefusedHoldsNoXlet() throws Exception {
        // support ran in this player before, but no session was saved: its next start is refused
        BdPlusSession.writeScrambledRegister(0x41, 0x134941db);
        BdPlusSession.writeScrambledRegister(0x31f, 0);
        new DispatcherPeer(); // answers the channel, so the routers' shutdowns need not wait
        Launcher support = TestHost.context("7ffd", new MVSupport());
        final IdleXlet xlet = new IdleXlet();
        final Launcher ctx = TestHost.context("4001", xlet);
        final MVComm[] comm = new MVComm[1];
        Thread init = new Thread(() -> {
            try {
                comm[0] = MVComm.initXlet(xlet, ctx);
            } catch (Exception e) {
            }
        });
        // The thread is a daemon, so an initXlet that never returns does not keep the JVM alive
        // once the five-second join gives up.
        init.setDaemon(true);
        init.start();
        init.join(5000);
        assertFalse("initXlet waits for a support that does not start", init.isAlive());
        assertEquals(AppProxy.DESTROYED, support.getState());
        // If initXlet threw, comm[0] is still null and this line fails, so the test also requires
        // a usable MVComm after the refusal.
        comm[0].destroyXlet(true);
        ((MessageRouter)IxcRegistry.lookup(ctx, "/1/7ffd/MVControl")).shutdown();
    }
}
