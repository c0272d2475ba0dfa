package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;

import launcher.Launcher;
import org.bluray.system.RegisterAccess;
import org.junit.Test;

/** Part 001: a later MVSupport start takes its auths from the registers that the first one saved. */
public class MVSupportRestoreTest {
    @Test
    public void restoresTheSavedAuths() throws Exception {
        MVLib.setStateFlag(false);
        MVLib.writeRegister(500, 1);
        MVLib.writeRegister(501, 8 << 24);
        RegisterAccess.getInstance().setPSR(4, 1);
        FramePeer module = new FramePeer();
        Launcher host = new Launcher(new MVSupport(), new String[0]);
        host.start();
        assertArrayEquals(new byte[] { 56, 1 }, MVSupportTest.payload(module.next()));
        MVSupportTest.assertAnswersSystemCall(module, 8);
        host.stop(true);
    }
}
