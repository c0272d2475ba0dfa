package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import launcher.DispatcherPeer;
import launcher.Launcher;
import org.junit.Test;

public class BdPlusSessionTest {
    @Test
    public void announcementThenDoneSavesTheSessionInTheRegisters() throws Exception {
        Launcher ctx = TestHost.context("7ffd", new MVSupport());
        new DispatcherPeer(); // answers the router's channel, so its shutdown need not wait
        MessageRouter router = MessageRouter.create(ctx);
        BdPlusSession session = new BdPlusSession(ctx, router);
        BdPlusSession.writeScrambledRegister(0xcc, 0);

        assertNull("'D' before 'A' is taken", session.parseMessage(null, new byte[] { 'D', 2, 'k' }));
        assertEquals(0, BdPlusSession.readScrambledRegister(0xcc));
        session.parseMessage(null, new byte[] { 'A', 0x12, 0x34, 5, 6, 0, 0, 0, 9 });
        Object[] done = session.parseMessage(null, new byte[] { 'D', 2, 'k', 'e', 'y' });
        assertEquals("key", done[2]);

        assertEquals(0x1234, BdPlusSession.readScrambledRegister(0xcc));
        assertEquals(5, BdPlusSession.readScrambledRegister(0x31));
        assertEquals(6, BdPlusSession.readScrambledRegister(0xfe));
        assertEquals(9, BdPlusSession.readScrambledRegister(0x9e));
        assertEquals(0, BdPlusSession.readScrambledRegister(0x1f4));
        assertEquals(0x94e0998d, BdPlusSession.readScrambledRegister(0x41));
        new BdPlusSession(ctx, router).loadState();
        router.shutdown();
    }
}
