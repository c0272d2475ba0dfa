/*
 * Starts MVSupport as app 7ffd, wraps an idle Xlet in MVComm as app 4001, and reads from the
 * module's side the notice each call sends: 'x' 3 on start, 'c' 1 when a player is created, and
 * 'd' 3 on destroy. Every notice begins with the header built from PackedCode(3, 31, 0, 30).
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.protocol.DataSource;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletStateChangeException;
import launcher.DiscContent;
import launcher.DiscContent.IdleXlet;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 005: with MVSupport running, a disc Xlet's MVComm talks to the module through it. */
public class MVCommSupportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void noticesReachTheModuleAndTrackedPlayersHoldTheXlet() throws Exception {
        TestHost.savedSession(0, 0);
        DispatcherPeer module = new DispatcherPeer();
        Launcher support = TestHost.context("7ffd", new MVSupport());
        support.start();
        IdleXlet xlet = new IdleXlet();
        MVComm comm = MVComm.initXlet(xlet, TestHost.context("4001", xlet));
        byte[] from = new PackedCode(3, 31, 0, 30).toBytes();

        comm.startXlet();
        assertArrayEquals(new byte[] { from[0], from[1], 'x', 3 }, module.next());
        Player player = comm.createPlayer(new MediaLocator(DiscContent.wav(tmp.getRoot())));
        assertArrayEquals(new byte[] { from[0], from[1], 'c', 1 }, module.next());
        // While a player is tracked, destroyXlet(true) must throw XletStateChangeException, yet
        // its 'd' notice is still sent.
        try {
            comm.destroyXlet(true);
            fail("destroyXlet accepted while a Player is tracked");
        } catch (XletStateChangeException expected) {
        }
        assertArrayEquals(new byte[] { from[0], from[1], 'd', 3 }, module.next());
        comm.destroyPlayer(player);
        // a player of a data source without a locator (a merging one) is tracked as well
        player = comm.createPlayer(Manager.createMergingDataSource(new DataSource[] {
            Manager.createDataSource(new MediaLocator(DiscContent.wav(tmp.getRoot()))) }));
        // Reaching a 'c' here shows that the merging source's player was tracked. Destroying that
        // player is what lets the later destroyXlet(true) succeed.
        byte[] notice;
        do {
            notice = module.next(); // the first player's closing events come first
        } while (notice[2] != 'c');
        comm.destroyPlayer(player);
        comm.destroyXlet(true);
        support.stop(true);
    }
}
