package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import launcher.DiscContent;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 003: the auth sessions' files and answers, and which announcements the session keeps. */
public class AuthSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The relay's context, with the disc and binding unit in the test's folder. */
    private Launcher relay(File disc) throws Exception {
        System.setProperty("bluray.vfs.root", disc.getPath());
        System.setProperty("bluray.bindingunit.root", tmp.newFolder("bu").getPath());
        System.setProperty("dvb.app.id", "7ffc");
        new DispatcherPeer(); // answers the router's channel, so its close need not wait
        return new Launcher(new Handshake(), new String[0]);
    }

    @Test
    public void extractsPastAJarItCannotOpenAndLoadsWhatNoSessionExtracted() throws Exception {
        byte[] key = DiscContent.key();
        byte[] mk = DiscContent.keyedClass(tmp.getRoot());
        BlockDecryptor.decrypt(mk, mk, key, mk.length);
        File disc = tmp.newFolder("disc");
        DiscContent.jar(disc, "77010.jar", "00000.dat", mk);
        Launcher ctx = relay(disc);
        MessageRouter router = MessageRouter.open(ctx);
        final BlockingQueue replies = new LinkedBlockingQueue();
        router.registerHandler(7, new AuthInstance() {
            public void recvMsg(Packet pkt, byte[] msg) { replies.add(msg); }
            public void destroy() {}
        });
        BdPlusSession session = new BdPlusSession(ctx, router);
        int self = router.getXletAddr();

        // session 1's jar (77005.jar) is not on the disc; session 0's file is extracted all the same
        new AuthSession(ctx, new byte[] { 1, 0 });
        File dat = new File(System.getProperty("bluray.bindingunit.root"), "1/support_tmp/00000.dat");
        assertTrue(dat.isFile());
        assertEquals(0, DiscContent.handles(new File(disc, "BDMV/JAR/77010.jar")));

        // with nothing extracted, the session of index 0 extracts its own file on 'S'
        dat.delete();
        AuthSession auth = new AuthSession(ctx, session, 0, 5);
        Packet from = new Packet(self, 7, self, 30);
        byte[] start = new byte[13];
        start[0] = 'S';
        System.arraycopy(key, 4, start, 1, 12);
        auth.recvMsg(from, start);
        // a class that fails to give its values gets no 'v'
        auth.recvMsg(from, new byte[] { 'V', 1, 0, 0, 0, 0 });
        auth.recvMsg(from, new byte[] { 'V', 2, 0, 0, 0, 9 });
        byte[] reply = (byte[])replies.poll(5, TimeUnit.SECONDS);
        assertEquals('v', reply[0]);
        assertEquals(2, reply[1]);
        for (int i = 4; i < 16; i++)
            assertEquals("key byte " + i, i % 4 == 3 ? (byte)(key[i] + 1) : key[i], reply[2 + i]);
        assertNull(replies.poll(200, TimeUnit.MILLISECONDS));
        router.close();
    }

    @Test
    public void anAnnouncementTooShortOrTooLongIsNotSaved() throws Exception {
        Launcher ctx = relay(tmp.newFolder("disc"));
        MessageRouter router = MessageRouter.open(ctx);
        BdPlusSession session = new BdPlusSession(ctx, router);
        BdPlusSession.clear();
        try {
            session.parseMessage(null, new byte[] { 'A', 0x12, 0x34 });
            fail("an 'A' without its fields was read");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertNull("'D' after a short 'A' is taken", session.parseMessage(null, new byte[] { 'D', 0x1a }));

        // 60 auth sessions are more than the registers hold
        byte[] a = new byte[9 + 60];
        a[0] = 'A';
        session.parseMessage(null, a);
        try {
            session.parseMessage(null, new byte[] { 'D', 0x1a });
            fail("60 auth sessions were saved");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertNotEquals(1580337870, BdPlusSession.readGprScrambled(799));
        router.close();
    }
}
