/*
 * Encrypts a class built for the test with the disc key, packs it as 00000.dat in 77010.jar, and
 * has JarLoader extract it into the binding unit folder and answer an auth exchange. The loader's
 * replies go through the router to handler 7, where TestHost.capture queues them for the test to
 * poll.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import launcher.DispatcherPeer;
import launcher.Launcher;
import launcher.DiscContent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsLoadsAndCallsTheDiscClass() throws Exception {
        byte[] key = DiscContent.key();
        byte[] plain = DiscContent.keyedClass(tmp.getRoot());
        byte[] encrypted = new byte[plain.length];
        CipherHelper.encryptBlocks(plain, encrypted, key, plain.length);
        DiscContent.jar(new File(tmp.getRoot(), "disc"), "77010.jar", "00000.dat", encrypted);
        System.setProperty("bluray.vfs.root", new File(tmp.getRoot(), "disc").getPath());
        System.setProperty("bluray.bindingunit.root", tmp.newFolder("bu").getPath());
        Launcher ctx = TestHost.context("7ffd", new MVSupport());
        new DispatcherPeer(); // answers the router's channel, so its shutdown need not wait
        MessageRouter router = MessageRouter.create(ctx);
        BlockingQueue replies = TestHost.capture(router, 7);
        BdPlusSession session = new BdPlusSession(ctx, router);
        int self = session.getXletAddr();

        // file 1's jar (77005.jar) is not on the disc; file 0 is extracted all the same
        new JarLoader(ctx, new byte[] { 1, 0 });
        File dat = new File(System.getProperty("bluray.bindingunit.root"), "1/support_tmp/00000.dat");
        assertTrue(dat.isFile());
        assertEquals(0, DiscContent.handles(new File(tmp.getRoot(), "disc/BDMV/JAR/77010.jar")));
        // with nothing extracted, the loader of index 0 extracts its own file on 'S'
        dat.delete();
        JarLoader loader = new JarLoader(ctx, session, 0, 5);
        PackedCode from = new PackedCode(self, 7, self, 30);
        byte[] start = new byte[13];
        start[0] = 'S';
        System.arraycopy(key, 4, start, 1, 12);
        loader.recvMsg(from, start);
        // The first 'V' must get no 'v' at all. Only index 3's reply may arrive, carrying key
        // bytes 4 to 15 from offset 6, with each byte at i % 4 == 3 one higher.
        loader.recvMsg(from, new byte[] { 'V', 2, 0, 0, 0, 0 });
        loader.recvMsg(from, new byte[] { 'V', 3, 0, 0, 0, 9 });

        byte[] reply = (byte[])replies.poll(5, TimeUnit.SECONDS);
        assertEquals('v', reply[0]);
        assertEquals(3, reply[1]);
        for (int i = 4; i < 16; i++)
            assertEquals("key byte " + i, i % 4 == 3 ? (byte)(key[i] + 1) : key[i], reply[2 + i]);
        assertNull("a 'v' for the failed values", replies.poll(200, TimeUnit.MILLISECONDS));
        router.shutdown();
    }
}
