/*
 * Feeds BdPlusSession.parseMessage an 'A' announcement and then a 'D' done message, and reads back
 * the scrambled registers they fill. A 'D' counts only after an 'A' has been read: before one, or
 * after an 'A' that failed, parseMessage returns null and the registers keep their values.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import launcher.DispatcherPeer;
import launcher.Launcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BdPlusSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void announcementThenDoneSavesTheSessionInTheRegisters() throws Exception {
        Launcher ctx = TestHost.context("7ffd", new MVSupport());
        new DispatcherPeer(); // answers the router's channel, so its shutdown need not wait
        MessageRouter router = MessageRouter.create(ctx);
        BdPlusSession session = new BdPlusSession(ctx, router);
        BdPlusSession.writeScrambledRegister(0xcc, 0);

        assertNull("'D' before 'A' is taken", session.parseMessage(null, new byte[] { 'D', 2, 'k' }));
        assertEquals(0, BdPlusSession.readScrambledRegister(0xcc));
        // The 'A' holds id 0x1234 in bytes 1-2, profile 5, version 6, a 4-byte token of 9 and no
        // auth session bytes. The 'D' then returns an array whose third element is the text after
        // its code byte.
        session.parseMessage(null, new byte[] { 'A', 0x12, 0x34, 5, 6, 0, 0, 0, 9 });
        Object[] done = session.parseMessage(null, new byte[] { 'D', 2, 'k', 'e', 'y' });
        assertEquals("key", done[2]);

        // The 'D' writes the id to 0xcc, the profile to 0x31, the version to 0xfe, the token to
        // 0x9e and 0 to 0x1f4 for no auth sessions, plus a fixed value to 0x41.
        assertEquals(0x1234, BdPlusSession.readScrambledRegister(0xcc));
        assertEquals(5, BdPlusSession.readScrambledRegister(0x31));
        assertEquals(6, BdPlusSession.readScrambledRegister(0xfe));
        assertEquals(9, BdPlusSession.readScrambledRegister(0x9e));
        assertEquals(0, BdPlusSession.readScrambledRegister(0x1f4));
        assertEquals(0x94e0998d, BdPlusSession.readScrambledRegister(0x41));
        new BdPlusSession(ctx, router).loadState();

        // an announcement too short for its fields, or with more auth sessions than the registers
        // hold, is not saved
        BdPlusSession fresh = new BdPlusSession(ctx, router);
        BdPlusSession.writeScrambledRegister(0x31f, 0);
        try {
            fresh.parseMessage(null, new byte[] { 'A', 0x12, 0x34 });
            fail("an 'A' without its fields was read");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertNull("'D' after a short 'A' is taken", fresh.parseMessage(null, new byte[] { 'D', 2 }));
        // Nine header bytes and 60 zero bytes make an 'A' listing 60 auth sessions. The 'D' after
        // it must throw ArrayIndexOutOfBoundsException, and register 0x31f must still read the 0
        // written before.
        byte[] a = new byte[9 + 60];
        a[0] = 'A';
        System.setProperty("bluray.bindingunit.root", tmp.getRoot().getPath());
        fresh.parseMessage(null, a);
        try {
            fresh.parseMessage(null, new byte[] { 'D', 2 });
            fail("60 auth sessions were saved");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertEquals(0, BdPlusSession.readScrambledRegister(0x31f));
        router.shutdown();
    }
}
