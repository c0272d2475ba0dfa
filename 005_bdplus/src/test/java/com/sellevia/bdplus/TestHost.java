package com.sellevia.bdplus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.tv.xlet.Xlet;
import launcher.Launcher;

/** The host side that the part 005 tests share. */
final class TestHost {
    /** The launcher's context for the Xlet, under org 1 and the given app id. */
    static Launcher context(String appId, Xlet xlet) {
        System.setProperty("dvb.org.id", "1");
        System.setProperty("dvb.app.id", appId);
        return new Launcher(xlet, new String[0]);
    }

    /**
     * The state that an earlier session left in the registers, which MVSupport's start reads,
     * with the counts of bytes that the channel's last owner took from the module (0x32) and
     * sent to it (0x84).
     */
    static void savedSession(int fromModule, int toModule) {
        BdPlusSession.writeScrambledRegister(0, 0x27ec69a0);
        BdPlusSession.writeScrambledRegister(0x31f, 0x5e3202ce);
        BdPlusSession.writeScrambledRegister(0x1f4, 0);
        BdPlusSession.writeScrambledRegister(0x32, fromModule);
        BdPlusSession.writeScrambledRegister(0x84, toModule);
    }

    /** The payloads that the router delivers to the port. */
    static BlockingQueue capture(MessageRouter router, int port) {
        final BlockingQueue messages = new LinkedBlockingQueue();
        router.registerHandler(port, new MessageListener() {
            public void recvMsg(PackedCode code, byte[] r) { messages.add(r); }
            public void destroy() {}
        });
        return messages;
    }
}
