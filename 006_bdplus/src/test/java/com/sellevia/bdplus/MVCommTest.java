/*
 * Tests MVComm's tracking of Players. lookup finds the MVComm for its context. destroyXlet refuses
 * while a created Player is still tracked, and initXlet refuses a second call on the same context.
 * After destroyPlayer, the destroy goes through and lookup returns null.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.media.Controller;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.tv.xlet.XletStateChangeException;
import launcher.DiscContent;
import launcher.Launcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MVCommTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tracksPlayersOfItsContext() throws Exception {
        MVSupport xlet = new MVSupport();
        // The Launcher is made directly, so the org and app ids come from the system properties,
        // or 1 and 7ffd when these are unset.
        Launcher ctx = new Launcher(xlet, new String[0]);

        MVComm comm = MVComm.initXlet(xlet, ctx);
        assertSame(comm, MVComm.lookup(ctx));
        Player player = comm.createPlayer(new MediaLocator(DiscContent.wav(tmp.getRoot())));
        player.realize();
        // Realizing is asynchronous, so the test waits up to 100 times 50 ms.
        for (int i = 0; i < 100 && player.getState() < Controller.Realized; i++)
            Thread.sleep(50);
        assertEquals(Controller.Realized, player.getState());
        try {
            comm.destroyXlet(true);
            fail("destroyXlet accepted while a Player is tracked");
        } catch (XletStateChangeException expected) {
        }
        try {
            MVComm.initXlet(xlet, ctx);
            fail("second initXlet on the same context accepted");
        } catch (XletStateChangeException expected) {
        }
        comm.destroyPlayer(player);
        comm.destroyXlet(true);
        assertNull(MVComm.lookup(ctx));
    }
}
