/*
 * Starts the Handshake with -BD+RESPONSETO:300, sends it no result, and polls the public
 * errorMessage field for up to 5 s. When a module answers the channel, the timeout must give code
 * 0001 and the red hard card. With app id 4002 and no DispatcherPeer, it must give code 0009, and
 * no MVControl may be left bound in IXC under that app's name.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.rmi.NotBoundException;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.dvb.io.ixc.IxcRegistry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Part 004: a Handshake without its result shows the hard card: code 0001 when none comes in the
 * time of -BD+RESPONSETO, 0009 when it gets no address to ask for one.
 */
public class HandshakeTimeoutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void noResultInTimeShowsTheHardCard() throws Exception {
        CardOverlayTest.cards(tmp.getRoot());
        System.setProperty("dvb.app.id", "7ffc");
        DispatcherPeer module = new DispatcherPeer();
        Handshake xlet = new Handshake();
        HandshakeTest.startHandshake(module, new Launcher(xlet, new String[] { "-BD+RESPONSETO:300" }));
        for (int i = 0; i < 100 && xlet.errorMessage == null; i++)
            Thread.sleep(50);
        assertEquals("BD-J Error Code: 0001", xlet.errorMessage);
        CardOverlay card = HandshakeTest.card(xlet);
        BufferedImage screen = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        // errorMessage being set does not mean the card is drawn yet, so the test repaints every
        // 50 ms, up to 100 times, until the corner turns red.
        for (int i = 0; i < 100 && (screen.getRGB(0, 0) & 0xffffff) != 0xff0000; i++) {
            Thread.sleep(50);
            card.paint(screen.getGraphics());
        }
        assertEquals(0xff0000, screen.getRGB(0, 0) & 0xffffff);
        assertEquals("BD-J Error Code: 0001", card.text);
    }

    @Test
    public void noAddressShowsTheHardCardWith0009() throws Exception {
        CardOverlayTest.cards(tmp.getRoot());
        System.setProperty("dvb.app.id", "4002");
        Handshake xlet = new Handshake();
        Launcher host = new Launcher(xlet, new String[] { "-BD+RESPONSETO:300" });
        host.start();
        for (int i = 0; i < 100 && xlet.errorMessage == null; i++)
            Thread.sleep(50);
        assertEquals("BD-J Error Code: 0009", xlet.errorMessage);
        try {
            // A NotBoundException from this lookup is the passing case.
            IxcRegistry.lookup(host, "/1/4002/MVControl");
            fail("the router stays bound");
        } catch (NotBoundException expected) {
        }
    }
}
