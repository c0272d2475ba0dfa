/*
 * Runs the Handshake as the relay app beside an idle target Xlet, sends it an announcement and
 * then a 'D' with code 0x5b so the soft card comes up, and drives that card with key presses. The
 * card is shown asynchronously after the 'D', so the test polls the card's private showing flag by
 * reflection, up to 100 times every 50 ms, before it presses any key.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import launcher.DiscContent;
import launcher.DiscContent.IdleXlet;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.dvb.application.AppProxy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 004: a failed handshake shows the soft card; 461 toggles its text and Enter goes on to the Xlet. */
public class HandshakeCardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void softCardTogglesItsTextAndEnterFinishesTheHandshake() throws Exception {
        CardOverlayTest.cards(tmp.getRoot());
        // dvb.app.id is set just before each Launcher is built, so the target is built as 4002 and
        // the Handshake as 7ffc; swapping these lines changes which app gets which id.
        System.setProperty("dvb.app.id", "4002");
        Launcher target = new Launcher(new IdleXlet(), new String[0]);
        System.setProperty("dvb.app.id", "7ffc");
        DispatcherPeer module = new DispatcherPeer();
        Handshake xlet = new Handshake();
        Launcher host = new Launcher(xlet, new String[] { "-BD+XLET:IdleXlet" });
        HandshakeTest.startHandshake(module, host);

        // The announcement carries id 0x0001, profile 0, version 0, a 4-byte token of 1 and no
        // auth session bytes.
        module.send(30, 1, 30, (byte)'A', (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1);
        byte[] failed = "BD-J Error Code: 0042".getBytes("UTF-8");
        byte[] d = new byte[2 + failed.length];
        d[0] = 'D';
        d[1] = 0x5b;
        System.arraycopy(failed, 0, d, 2, failed.length);
        module.send(30, 1, 30, d);
        CardOverlay card = HandshakeTest.card(xlet);
        Field showing = CardOverlay.class.getDeclaredField("showing");
        showing.setAccessible(true);
        for (int i = 0; i < 100 && !showing.getBoolean(card); i++)
            Thread.sleep(50);

        assertFalse(DiscContent.showsYellowText(card));
        DiscContent.press(card, 461);
        assertTrue(DiscContent.showsYellowText(card));
        DiscContent.press(card, 461);
        assertFalse(DiscContent.showsYellowText(card));
        // Key code 10 is Enter; it must start the Xlet named by -BD+XLET and leave the Handshake's
        // own app destroyed.
        DiscContent.press(card, 10);
        assertEquals(AppProxy.STARTED, target.getState());
        assertEquals(AppProxy.DESTROYED, host.getState());
    }
}
