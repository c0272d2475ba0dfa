/*
 * Tests that PlayerWrapper passes a Player's events through the router. The wrapper's code sends
 * to its own session's address at port 5, where TestHost.capture queues each payload. The test
 * takes the 'c' message sent at creation and realizes the player. It then waits for a 'y' message
 * whose third byte has 0xE as its high nibble. That message must carry the creation message's
 * second byte, and its third byte must be 0xE3.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.media.Manager;
import javax.media.MediaLocator;
import launcher.DiscContent;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void passesTheRealPlayersEventsOn() throws Exception {
        Launcher ctx = TestHost.context("7ffd", new MVSupport());
        new DispatcherPeer(); // answers the router's channel, so its shutdown need not wait
        MessageRouter router = MessageRouter.create(ctx);
        BlockingQueue messages = TestHost.capture(router, 5);
        BdPlusSession session = new BdPlusSession(ctx, router);
        int self = session.getXletAddr();
        PlayerWrapper wrapper = new PlayerWrapper(session, new PackedCode(self, 31, self, 5),
            Manager.createPlayer(new MediaLocator(DiscContent.wav(tmp.getRoot()))));

        byte[] created = (byte[])messages.poll(5, TimeUnit.SECONDS);
        assertEquals('c', created[0]);
        wrapper.realize();
        byte[] realized = null;
        // Each poll waits up to five seconds, and the loop stops at the first timeout. Messages
        // that do not match are skipped.
        for (byte[] m; realized == null && (m = (byte[])messages.poll(5, TimeUnit.SECONDS)) != null;)
            if (m[0] == 'y' && (m[2] & 0xF0) == 0xE0)
                realized = m;
        assertNotNull("no RealizeCompleteEvent passed on", realized);
        assertEquals(created[1], realized[1]);
        assertEquals(0xE3, realized[2] & 0xFF);
        router.shutdown();
    }
}
