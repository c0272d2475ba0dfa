package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;

import launcher.Launcher;
import org.dvb.application.AppProxy;
import org.dvb.io.ixc.IxcRegistry;
import org.junit.Test;

public class MVSupportTest {
    @Test
    public void startBindsTheRouterThatHandsOutAddresses() throws Exception {
        // the state that an earlier session left in the registers
        BdPlusSession.writeScrambledRegister(0, 0x27ec69a0);
        BdPlusSession.writeScrambledRegister(0x31f, 0x5e3202ce);
        BdPlusSession.writeScrambledRegister(0x1f4, 0);
        Launcher host = TestHost.context("7ffd", new MVSupport());
        host.start();
        assertEquals(AppProxy.STARTED, host.getState());
        assertEquals(0xBA1BC664, BdPlusSession.readScrambledRegister(0x41));
        MVControl router = (MVControl)IxcRegistry.lookup(host, "/1/7ffd/MVControl");
        int first = router.getXletAddress(1, 0x4001);
        assertEquals(3, first);
        assertEquals(first, router.getXletAddress(1, 0x4001));
        assertEquals(4, router.getXletAddress(1, 0x4002));
        router.freeXletAddress(first);
        assertEquals(3, router.getXletAddress(1, 0x4003));
        host.stop(true);
        assertEquals(0x134941DB, BdPlusSession.readScrambledRegister(0x41));
    }
}
