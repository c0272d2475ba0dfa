package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import launcher.DiscContent;
import launcher.Launcher;
import org.bluray.system.RegisterAccess;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 001: a later MVSupport start takes its auths from the registers that the first one saved. */
public class MVSupportRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The module's system call to auth 8 and the reply's values after its header, type and id. */
    private static byte[] systemCall(FramePeer module, int call, byte... params) throws Exception {
        byte[] message = new byte[3 + params.length];
        message[0] = -9;
        message[1] = 7;
        message[2] = (byte)call;
        System.arraycopy(params, 0, message, 3, params.length);
        module.send(30, 1, 8, message);
        byte[] reply = module.next();
        assertArrayEquals(new byte[] { (byte)0xc0, 7 }, new byte[] { reply[2], reply[3] });
        return Arrays.copyOfRange(reply, 4, reply.length);
    }

    /** Starts MVSupport in title 1 on the auth 8 that an earlier session saved, and takes its start message. */
    private static Launcher startOnSavedAuth(FramePeer module) throws Exception {
        MVLib.setStateFlag(false);
        MVLib.writeRegister(500, 1);
        MVLib.writeRegister(501, 8 << 24);
        RegisterAccess.getInstance().setPSR(4, 1);
        Launcher host = new Launcher(new MVSupport(), new String[0]);
        host.start();
        assertArrayEquals(new byte[] { 56, 1 }, MVSupportTest.payload(module.next()));
        return host;
    }

    @Test
    public void restoresTheSavedAuths() throws Exception {
        FramePeer module = new FramePeer();
        Launcher host = startOnSavedAuth(module);
        MVSupportTest.assertAnswersSystemCall(module, 8);

        // the module reads PSRs and GPRs and sets GPRs through the auth's system calls
        RegisterAccess registers = RegisterAccess.getInstance();
        registers.setPSR(18, 0x656e67);
        registers.setGPR(600, 0x01020304);
        registers.setGPR(601, 0x05060708);
        byte[] psrs = systemCall(module, 0xC3, (byte)4, (byte)18);
        assertEquals(1, MVLib.readInt(psrs, 0));
        assertEquals(0x656e67, MVLib.readInt(psrs, 4));
        byte[] gprs = systemCall(module, 0x8C, (byte)2, (byte)88, (byte)2, (byte)89);
        assertEquals(0x01020304, MVLib.readInt(gprs, 0));
        assertEquals(0x05060708, MVLib.readInt(gprs, 4));
        systemCall(module, 0x0A, (byte)2, (byte)98, (byte)0x11, (byte)0x22, (byte)0x33, (byte)0x44,
            (byte)2, (byte)99, (byte)0x55, (byte)0x66, (byte)0x77, (byte)0x88);
        assertEquals(0x11223344, registers.getGPR(610));
        assertEquals(0x55667788, registers.getGPR(611));

        host.stop(true);
        // a second start in the same player talks to the module again
        host = startOnSavedAuth(module);
        MVSupportTest.assertAnswersSystemCall(module, 8);
        host.stop(true);
    }

    @Test
    public void aRestoredAuthLoadsTheDiscClassFromItsJarAndAnswersWithItsValues() throws Exception {
        byte[] nonce = DiscContent.key();
        byte[] mk = DiscContent.keyedClass(tmp.getRoot());
        CipherUtil.cryptCtr(mk, mk, nonce, mk.length);
        File disc = tmp.newFolder("disc");
        DiscContent.jar(disc, "77010.jar", "00000.dat", mk);
        System.setProperty("bluray.vfs.root", disc.getPath());
        System.setProperty("bluray.bindingunit.root", tmp.newFolder("bu").getPath());
        FramePeer module = new FramePeer();
        Launcher host = startOnSavedAuth(module);

        // nothing was cached in this player: the auth takes its file from the disc's jar
        byte[] load = new byte[13];
        load[0] = -79;
        System.arraycopy(nonce, 4, load, 1, 12);
        module.send(30, 1, 8, load);
        // an auth class that fails to give its values gets no SetValue
        module.send(30, 1, 8, (byte)0x70, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0);
        module.send(30, 1, 8, (byte)0x70, (byte)2, (byte)0, (byte)0, (byte)0, (byte)5);
        byte[] reply = module.next();
        assertArrayEquals(new byte[] { 0x57, 2 }, new byte[] { reply[2], reply[3] });
        for (int i = 4; i < 16; i++)
            assertEquals("value byte " + i, i % 4 == 3 ? (byte)(nonce[i] + 1) : nonce[i], reply[4 + i]);
        host.stop(true);
    }
}
