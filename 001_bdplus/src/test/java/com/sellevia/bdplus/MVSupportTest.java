/*
 * Runs MVSupport against a FramePeer that plays the security module over StatusMonitor's
 * RC4-encrypted frames. The first test walks a whole start: MVSupport's start and seed messages,
 * the module naming its auths, the copy of auth 8's file from its jar into the binding unit, the
 * system call answered by that auth, and the state flag and registers left for a later start. The
 * other two check that a destroy during the worker's wait makes the interrupted worker throw
 * nothing, and that an Xlet with no address fails to start and leaves its router unbound. payload
 * and assertAnswersSystemCall are used by the other MVSupport and MVComm tests too.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.List;
import javax.tv.xlet.XletStateChangeException;
import launcher.Launcher;
import launcher.DiscContent;
import org.bluray.system.RegisterAccess;
import org.dvb.io.ixc.IxcRegistry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 001: MVSupport's handshake with the security module over StatusMonitor's frames. */
public class MVSupportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Drops the two packed header bytes; a message shorter than two bytes makes the array size
     * negative and throws.
     */
    static byte[] payload(byte[] message) {
        byte[] p = new byte[message.length - 2];
        System.arraycopy(message, 2, p, 0, p.length);
        return p;
    }

    /** The module calls the auth handler's system call 8 and gets the time back. */
    static void assertAnswersSystemCall(FramePeer module, int authId) throws Exception {
        // The reply must go from the auth's port back to the module's port 30 and carry 0xc0, 7,
        // then the time in milliseconds as two big-endian words, high first; the low word is
        // masked because readInt is signed.
        long before = System.currentTimeMillis();
        module.send(30, 1, authId, (byte)-9, (byte)7, (byte)8);
        byte[] reply = module.next();
        assertArrayEquals(new PackedHeader(1, authId, 0, 30).pack(), new byte[] { reply[0], reply[1] });
        assertEquals((byte)0xc0, reply[2]);
        assertEquals(7, reply[3]);
        long time = (long)MVLib.readInt(reply, 4) << 32 | MVLib.readInt(reply, 8) & 0xFFFFFFFFL;
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void handshakesRegistersItsAuthsAndSavesThem() throws Exception {
        File disc = tmp.newFolder("disc");
        // auth 8 is in 77010.jar; auth 9's jar (77005.jar) is not on the disc
        DiscContent.jar(disc, "77010.jar", "00000.dat", new byte[] { 1, 2, 3 });
        System.setProperty("bluray.vfs.root", disc.getPath());
        System.setProperty("bluray.bindingunit.root", tmp.newFolder("bu").getPath());
        RegisterAccess.getInstance().setPSR(4, 65535);
        FramePeer module = new FramePeer();
        final Launcher host = new Launcher(new MVSupport(), new String[0]);
        // start runs on a thread of its own, leaving this thread free to answer as the module.
        new Thread(host::start).start();

        byte[] start = module.next();
        assertArrayEquals(new PackedHeader(1, 31, 0, 30).pack(), new byte[] { start[0], start[1] });
        assertArrayEquals(new byte[] { 3 }, payload(start));
        byte[] seed = payload(module.next());
        assertEquals(9, seed.length);
        assertEquals(2, seed[0]);
        // The seed is 9 bytes: type 2, then the current time in seconds less a fixed offset,
        // allowed to be 5 seconds off.
        assertEquals(System.currentTimeMillis() / 1000 - 946684800, MVLib.readInt(seed, 1), 5);

        // The module names its auths; the bytes 9, 9, 8 at the end match the 0x0908 in register
        // 501 and the 9 in register 182 checked below.
        module.send(30, 1, 30, (byte)-20, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)9, (byte)9, (byte)8);
        assertArrayEquals(new byte[] { 56, -1, -1 }, payload(module.next()));
        // Message 48 is answered with -62 once auth 8's bytes are copied to
        // 1/support_tmp/00008.dat under the binding unit, after which 77010.jar must have no open
        // handles.
        module.send(30, 1, 30, (byte)48);
        assertArrayEquals(new byte[] { -62 }, payload(module.next()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(System.getProperty("bluray.bindingunit.root"), "1/support_tmp/00008.dat").toPath()));
        assertEquals(0, DiscContent.handles(new File(disc, "BDMV/JAR/77010.jar")));
        // After -121, 0, auth 8 must answer system calls at its own port.
        module.send(30, 1, 30, (byte)-121, (byte)0);
        assertAnswersSystemCall(module, 8);

        // These are the state flag and register values that MVSupportRestoreTest writes back
        // before starting MVSupport again.
        assertTrue(MVLib.checkStateFlag(false));
        assertEquals(2, MVLib.readRegister(500));
        assertEquals(0x0908, MVLib.readRegister(501) >>> 16);
        assertEquals(9, MVLib.readRegister(182));
        host.stop(true);
    }

    @Test
    public void aDestroyWhileTheWorkerWaitsLeavesItNothingToActivate() throws Exception {
        RegisterAccess.getInstance().setPSR(4, 65535);
        FramePeer module = new FramePeer();
        MVSupport support = new MVSupport();
        final Launcher host = new Launcher(support, new String[0]);
        new Thread(host::start).start();
        module.next();
        module.next();
        // the module goes on without naming its auths: the worker waits for them
        module.send(30, 1, 30, (byte)48);
        // Message 48 with no auth named yet is answered with 56 while the worker goes on waiting.
        assertEquals(56, payload(module.next())[0]);
        host.stop(true);

        Field field = MVSupport.class.getDeclaredField("worker");
        field.setAccessible(true);
        Thread worker = (Thread)field.get(support);
        final List failures = new ArrayList();
        // The handler is set before the interrupt, so any exception the worker throws on waking is
        // recorded and fails the comparison with an empty list.
        worker.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
        worker.interrupt();
        worker.join(5000);
        assertEquals(new ArrayList(), failures);
    }

    @Test
    public void anXletThatGetsNoAddressIsNotStarted() throws Exception {
        // The app id is there only while the Launcher is built and is cleared before initXlet;
        // startXlet must then throw XletStateChangeException.
        System.setProperty("dvb.app.id", "4000");
        MVSupport support = new MVSupport();
        Launcher host = new Launcher(support, new String[0]);
        System.clearProperty("dvb.app.id");
        support.initXlet(host);
        try {
            support.startXlet();
            fail("started without an address");
        } catch (XletStateChangeException expected) {
        }
        try {
            // After the failed start, the router's name must not be bound in the IXC registry.
            IxcRegistry.lookup(host, "/1/4000/MVControl");
            fail("the router stays bound");
        } catch (NotBoundException expected) {
        }
    }
}
