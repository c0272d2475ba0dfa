/*
 * Runs the Handshake Xlet end to end with a DispatcherPeer as the module's side of the channel.
 * startHandshake checks the two opening messages. The main test then sends an announcement, an
 * auth session's 'S' and 'V', and a 'D', and checks the reply, the extracted file, the title
 * switch and the saved registers. It then pauses and restarts the Xlet for a second round. title()
 * returns -1 when there is no service to read. card() takes the Handshake's private host field by
 * reflection, and the other Handshake tests share all these helpers.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import javax.tv.service.SIManager;
import javax.tv.service.selection.ServiceContextFactory;
import launcher.DiscContent;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.bluray.net.BDLocator;
import org.bluray.ti.selection.TitleContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 004: the Handshake Xlet, as the relay that holds the channel, with 003's session and auth sessions. */
public class HandshakeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static int title() {
        try {
            return ((BDLocator)ServiceContextFactory.getInstance().getServiceContext(null).getService().getLocator())
                .getTitleNumber();
        } catch (Exception e) {
            return -1;
        }
    }

    static byte[] payload(byte[] message) {
        byte[] p = new byte[message.length - 2];
        System.arraycopy(message, 2, p, 0, p.length);
        return p;
    }

    /** The Handshake's host side, the card overlay that its getHI made. */
    static CardOverlay card(Handshake xlet) throws Exception {
        Field host = HandshakeBase.class.getDeclaredField("host");
        host.setAccessible(true);
        return (CardOverlay)host.get(xlet);
    }

    /** Starts the Handshake as the relay app and checks its two handshake messages; returns the challenge. */
    static byte[] startHandshake(DispatcherPeer module, Launcher host) throws Exception {
        host.start();
        // Every message from the Handshake starts with this two-byte header. The first is the
        // header and 0x49 alone. The second carries 0x48, then a 4-byte seconds count at offset 3
        // that must lie within 5 of the current Unix seconds less a fixed offset, then the 4 bytes
        // at offsets 7 to 10 returned as the challenge.
        byte[] header = new Packet(1, 30, 0, 30).toBytes();
        assertArrayEquals(new byte[] { header[0], header[1], 0x49 }, module.next());
        byte[] hello = module.next();
        assertEquals(0x48, hello[2]);
        assertEquals(System.currentTimeMillis() / 1000 - 946684800, BdPlusSession.readInt(hello, 3), 5);
        return java.util.Arrays.copyOfRange(hello, 7, 11);
    }

    @Test
    public void handshakeLoadsTheDiscClassAndExitsToTheTitle() throws Exception {
        byte[] key = DiscContent.key();
        byte[] mk = DiscContent.keyedClass(tmp.getRoot());
        BlockDecryptor.decrypt(mk, mk, key, mk.length);
        File disc = tmp.newFolder("disc");
        DiscContent.jar(disc, "77010.jar", "00000.dat", mk);
        System.setProperty("bluray.vfs.root", disc.getPath());
        System.setProperty("bluray.bindingunit.root", tmp.newFolder("bu").getPath());
        System.setProperty("dvb.app.id", "7ffc");
        DispatcherPeer module = new DispatcherPeer();
        Handshake xlet = new Handshake();
        Launcher host = new Launcher(xlet, new String[] { "-BD+TITLE:3" });
        startHandshake(module, host);

        // the session: id 0x1234, profile 5, version 6, token 9, one auth session (0)
        module.send(30, 1, 30, (byte)'A', (byte)0x12, (byte)0x34, (byte)5, (byte)6, (byte)0, (byte)0, (byte)0, (byte)9, (byte)0);
        // 'S' carries key bytes 4 to 15. The 'v' reply must echo index 3 and repeat those bytes
        // from offset 6, with each byte at i % 4 == 3 one higher: for example, reply[9] must be
        // key[7] + 1.
        byte[] start = new byte[13];
        start[0] = 'S';
        System.arraycopy(key, 4, start, 1, 12);
        module.send(30, 1, 0, start);
        module.send(30, 1, 0, (byte)'V', (byte)3, (byte)0, (byte)0, (byte)0, (byte)9);
        byte[] reply = payload(module.next());
        assertEquals('v', reply[0]);
        assertEquals(3, reply[1]);
        for (int i = 4; i < 16; i++)
            assertEquals("key byte " + i, i % 4 == 3 ? (byte)(key[i] + 1) : key[i], reply[2 + i]);
        assertTrue(new File(System.getProperty("bluray.bindingunit.root"), "1/support_tmp/00000.dat").isFile());

        // Code 0x1a ends the handshake. The Handshake must switch to title 3 from -BD+TITLE:3, and
        // the registers must hold id 0x1234 at 204, token 9 at 158 and 1 at 500 for the single
        // auth session.
        module.send(30, 1, 30, (byte)'D', (byte)0x1a, (byte)'o', (byte)'k');
        for (int i = 0; i < 100 && title() != 3; i++)
            Thread.sleep(50);
        assertEquals(3, title());
        assertEquals(0x1234, BdPlusSession.readGprScrambled(204));
        assertEquals(9, BdPlusSession.readGprScrambled(158));
        assertEquals(1, BdPlusSession.readGprScrambled(500));

        // paused and started again, the Handshake acts on the result of its new handshake; the exit
        // cleared the saved session, so its channel starts both streams again, as the module does
        ((TitleContext)ServiceContextFactory.getInstance().getServiceContext(host))
            .start(SIManager.createInstance().getService(new BDLocator("bd://1")), false);
        // The cards are written here so the second round's soft card can load its images.
        CardOverlayTest.cards(disc);
        xlet.pauseXlet();
        module = new DispatcherPeer();
        xlet.startXlet();
        assertEquals(0x49, module.next()[2]);
        assertEquals(0x48, module.next()[2]);
        // This 'A' lists no auth sessions, and 0x5b is not the exit code. So after errorMessage
        // turns to ok, title 1, which the test itself started, must still be playing 200 ms later.
        module.send(30, 1, 30, (byte)'A', (byte)0x12, (byte)0x35, (byte)5, (byte)6, (byte)0, (byte)0, (byte)0, (byte)9);
        module.send(30, 1, 30, (byte)'D', (byte)0x5b, (byte)'o', (byte)'k');
        for (int i = 0; i < 100 && !"ok".equals(xlet.errorMessage); i++)
            Thread.sleep(50);
        assertEquals("ok", xlet.errorMessage);
        Thread.sleep(200);
        assertEquals(1, title());
    }
}
