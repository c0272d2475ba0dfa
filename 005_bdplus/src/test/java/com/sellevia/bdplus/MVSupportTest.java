/*
 * Tests MVSupport, the Xlet that owns the module's channel. Its start resumes the saved stream
 * counts and binds an MVControl router that hands out Xlet addresses. It also carries messages
 * between BdPlusSession and the module, which a DispatcherPeer plays. Further tests check three
 * cases: frames still queued at a destroy are counted for the next start, a destroy without any
 * start still sets register 0x41, and a router that cannot get an address leaves nothing bound.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.rmi.NotBoundException;

import javax.tv.service.SIManager;
import javax.tv.service.selection.ServiceContextFactory;
import launcher.DispatcherPeer;
import launcher.Launcher;
import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.selection.TitleContext;
import org.dvb.application.AppProxy;
import org.dvb.io.ixc.IxcRegistry;
import org.junit.Test;

public class MVSupportTest {
    @Test
    public void startResumesTheChannelBindsTheRouterAndRoutesTheModulesMessages() throws Exception {
        // an earlier owner of the channel took 300 bytes from the module and sent it 700
        TestHost.savedSession(300, 700);
        BdPlusSession.writeScrambledRegister(0x3e, 3);
        DispatcherPeer module = new DispatcherPeer();
        // The peer's skip takes the saved counts in the reverse order of savedSession: 700 bytes
        // sent to the module, then 300 taken from it.
        module.skip(700, 300);
        Launcher host = TestHost.context("7ffd", new MVSupport());
        host.start();
        assertEquals(AppProxy.STARTED, host.getState());
        // While MVSupport is started, register 0x41 holds this value. After a stop it holds
        // 0x134941DB, the same value that a destroy without a start leaves.
        assertEquals(0xBA1BC664, BdPlusSession.readScrambledRegister(0x41));
        MVControl router = (MVControl)IxcRegistry.lookup(host, "/1/7ffd/MVControl");
        // The first app gets 3, and asking again for the same app returns 3. The next app gets 4,
        // and once 3 is freed a new app gets 3 again, so a freed address is handed out first.
        int first = router.getXletAddress(1, 0x4001);
        assertEquals(3, first);
        assertEquals(first, router.getXletAddress(1, 0x4001));
        assertEquals(4, router.getXletAddress(1, 0x4002));
        router.freeXletAddress(first);
        assertEquals(3, router.getXletAddress(1, 0x4003));

        // the module's session messages reach BdPlusSession at address 2, port 30
        module.send(30, 2, 30, (byte)'A', (byte)0x12, (byte)0x34, (byte)5, (byte)6, (byte)0, (byte)0, (byte)0, (byte)9);
        module.send(30, 2, 30, (byte)'D', (byte)2, (byte)'k', (byte)'e', (byte)'y');
        // The module's messages are handled on another thread, so the register is polled up to 100
        // times at 50 ms, about five seconds.
        for (int i = 0; i < 100 && BdPlusSession.readScrambledRegister(0xcc) != 0x1234; i++)
            Thread.sleep(50);
        assertEquals(0x1234, BdPlusSession.readScrambledRegister(0xcc));
        // 'D' moved the channel's streams on by the saved and the announced counts
        module.skip(9, 3);
        // a new title goes to the module
        startTitle(host, 5);
        byte[] title = module.next();
        // Each message to the module starts with a two-byte PackedCode header, here (2, 31, 0,
        // 30), followed by 't' and the title number.
        assertArrayEquals(new PackedCode(2, 31, 0, 30).toBytes(), new byte[] { title[0], title[1] });
        assertArrayEquals(new byte[] { 't', 5 }, new byte[] { title[2], title[3] });
        host.stop(true);
        assertEquals(0x134941DB, BdPlusSession.readScrambledRegister(0x41));

        // a second start resumes the channel where this one left it
        host = TestHost.context("7ffd", new MVSupport());
        host.start();
        startTitle(host, 6);
        title = module.next();
        assertArrayEquals(new byte[] { 't', 6 }, new byte[] { title[2], title[3] });
        host.stop(true);
    }

    /** Selects the title, whose number a BD locator gives in hex. */
    private static void startTitle(Launcher host, int title) throws Exception {
        RegisterAccess.getInstance().setPSR(4, title);
        ((TitleContext)ServiceContextFactory.getInstance().getServiceContext(host))
            .start(SIManager.createInstance().getService(new BDLocator("bd://" + Integer.toHexString(title))), false);
    }

    @Test
    public void theNextStartResumesPastTheFramesThatADestroyStillSent() throws Exception {
        TestHost.savedSession(0, 0);
        DispatcherPeer module = new DispatcherPeer();
        Launcher first = TestHost.context("7ffd", new MVSupport());
        first.start();
        // the module answers nothing while the test holds it, so the destroy finds the titles waiting
        Thread stop = new Thread(() -> first.stop(true));
        // Titles 11 to 14 are queued and the stop begins while the lock is held. The 300 ms sleep
        // gives the destroy time to reach those waiting frames.
        synchronized (module) {
            for (int title = 11; title <= 14; title++)
                startTitle(first, title);
            stop.start();
            Thread.sleep(300);
        }
        stop.join();
        Launcher second = TestHost.context("7ffd", new MVSupport());
        second.start();
        startTitle(second, 15);
        // All five titles must arrive in order on the same peer, so the second start resumes after
        // the frames the destroy still sent.
        for (int title = 11; title <= 15; title++) {
            byte[] message = module.next();
            assertArrayEquals(new byte[] { 't', (byte)title }, new byte[] { message[2], message[3] });
        }
        second.stop(true);
    }

    @Test
    public void aDestroyBeforeAnyStartIsTaken() throws Exception {
        // Register 0x41 is cleared first, so the check below shows that the destroy itself writes
        // 0x134941DB even though startXlet never ran.
        BdPlusSession.writeScrambledRegister(0x41, 0);
        MVSupport xlet = new MVSupport();
        xlet.initXlet(TestHost.context("7ffd", xlet));
        xlet.destroyXlet(true);
        assertEquals(0x134941DB, BdPlusSession.readScrambledRegister(0x41));
    }

    @Test
    public void aRouterWithoutAnAddressIsNotCreated() throws Exception {
        Launcher ctx = TestHost.context("4001", new MVSupport());
        try {
            // App id 4001 gets no address here, and create is expected to fail with
            // ArrayIndexOutOfBoundsException.
            MessageRouter.create(ctx);
            fail("created without an address");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            // The failed create must not leave MVControl bound under the context's name.
            IxcRegistry.lookup(ctx, "/1/4001/MVControl");
            fail("the router stays bound");
        } catch (NotBoundException expected) {
        }
    }
}
