/*
 * Drives MVComm inside an IdleXlet, first through startXlet with a Status peer that records each
 * word sent, then through doAuth against a FramePeer, with an MVSupport Launcher present to route
 * the module's reply. startXlet must send one fixed word and return once the module's status
 * arrives; after PSR 4 changes, each later status answer must come back scrambled. doAuth shows
 * the soft card, where 461 toggles the yellow text and Enter goes on; the module then gets 56, 2,
 * and doAuth returns once the answer to MVComm's address arrives.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.tv.xlet.Xlet;
import launcher.Launcher;
import launcher.DiscContent;
import launcher.DiscContent.IdleXlet;
import org.bluray.bdplus.Status;
import org.bluray.system.RegisterAccess;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 001: MVComm in a disc's Xlet answers the module, shows its card and hands over to MVSupport. */
public class MVCommTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void answersTheModuleShowsItsCardAndHandsOverToSupport() throws Exception {
        byte[] png = DiscContent.png();
        DiscContent.jar(tmp.getRoot(), "77002.jar", "eng/soft_card.png", png, "eng/btn_s.png", png, "eng/btn_a.png", png);
        System.setProperty("bluray.vfs.root", tmp.getRoot().getPath());
        // PSR 4 reads 65535 during startXlet and is set to 2 before the next answer.
        RegisterAccess.getInstance().setPSR(4, 65535);
        final Status status = Status.getInstance();
        final BlockingQueue sent = new LinkedBlockingQueue();
        // Every word the Xlet hands to the module lands in sent, in order.
        status.setPeer((s, data) -> sent.add(data));
        System.setProperty("dvb.app.id", "7ffd");
        Launcher support = new Launcher(new MVSupport(), new String[0]);
        System.setProperty("dvb.app.id", "4001");
        IdleXlet xlet = new IdleXlet();
        final MVComm comm = MVComm.initXlet(xlet, new Launcher(xlet, new String[0]));

        Thread start = new Thread(() -> {
            try {
                comm.startXlet();
            } catch (Exception e) {
            }
        });
        start.start();
        // startXlet runs on its own thread because it waits for the module's status, which this
        // thread gives only after the first word arrives.
        assertEquals(-1487383000, sent.poll(5, TimeUnit.SECONDS));
        // the module's status: type 4, error 7
        status.set(0x40000007);
        // This answer lets startXlet return; join bounds the wait at 5 seconds.
        status.answer(-2097281431);
        start.join(5000);
        RegisterAccess.getInstance().setPSR(4, 2);
        status.answer(12345);
        assertEquals(MVComm.scramble(12345), sent.poll(5, TimeUnit.SECONDS));

        FramePeer module = new FramePeer();
        final BlockingQueue done = new LinkedBlockingQueue();
        Thread auth = new Thread(() -> {
            try {
                comm.doAuth();
                done.add("returned");
            } catch (Exception e) {
                done.add(e);
            }
        });
        auth.start();
        Field errorCard = MVComm.class.getDeclaredField("errorCard");
        errorCard.setAccessible(true);
        Field shown = CardOverlay.class.getDeclaredField("cardShown");
        shown.setAccessible(true);
        CardOverlay card = null;
        // Polls for up to 5 seconds until errorCard holds a card whose cardShown is true.
        for (int i = 0; i < 100 && (card == null || !shown.getBoolean(card)); i++) {
            Thread.sleep(50);
            card = (CardOverlay)errorCard.get(comm);
        }
        assertFalse(DiscContent.showsYellowText(card));
        DiscContent.press(card, 461);
        assertEquals(true, DiscContent.showsYellowText(card));
        DiscContent.press(card, 10);

        assertArrayEquals(new byte[] { 56, 2 }, MVSupportTest.payload(module.next()));
        // the module's answer to MVComm's address, passed on by MVSupport's router
        for (int i = 0; i < 10 && auth.isAlive(); i++) {
            // Sent again every 1.5 seconds, at most 10 times, until doAuth returns.
            module.send(30, 2, 30, (byte)-121, (byte)9, (byte)'o', (byte)'k');
            auth.join(1500);
        }
        assertEquals("returned", done.poll());
        support.stop(true);
    }
}
