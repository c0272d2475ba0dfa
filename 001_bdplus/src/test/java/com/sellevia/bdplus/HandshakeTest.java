/*
 * Runs the Handshake Xlet under the Launcher against a ChannelPeer that plays the security
 * module's side of the channel, with each test scripting the module's replies before it starts an
 * Xlet. makeDisc builds one disc for the whole class: a compiled MK class encrypted in counter
 * mode under a key built from PARAMS, stored in 77004.jar beside the card image jars. Each test
 * starts a Handshake under its own app id and arguments, waits on the Xlet's state or the selected
 * title, then joins the Xlet's thread before going on. The tests cover the key exchange and
 * launch, a title jump, the card of each result, the soft card's keys, an early destroy and the
 * error codes of failures.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import launcher.Launcher;
import launcher.DiscContent;
import launcher.DiscContent.IdleXlet;
import org.bluray.net.BDLocator;
import org.dvb.application.AppProxy;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 002: the Handshake Xlet against the security module's side of the channel. */
public class HandshakeTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * keyExchange encrypts PARAMS under this key, and the launch test decrypts the Xlet's reply
     * with it, so the Xlet must use the same key.
     */
    private static final int[] BLOCK_KEY = { -740439893, -1437322932, 633734141, -1568408303 };
    /**
     * The module hands these four words over in its first reply; MK's key is built from the last
     * three, and the launch test checks its reply against all four.
     */
    private static final int[] PARAMS = { 0x11111111, 0x22222222, 0x33333333, 0x44444444 };
    /**
     * Shared by every test; each one calls script before starting a Handshake, and the replies
     * take effect on the next start command.
     */
    private static ChannelPeer module;
    private static File disc;

    /** The disc: 77004.jar with MK encrypted under the handshake's key, and the cards' jars. */
    @BeforeClass
    public static void makeDisc() throws Exception {
        module = new ChannelPeer();
        byte[] mk = DiscContent.discClass(tmp.getRoot(), "package com.sellevia.bdplus;\n"
            + "public class MK {\n"
            + "  public void getValue(javax.tv.xlet.XletContext ctx, int[] v) { v[6] = v[2] ^ v[3]; v[7] = v[4] + 1; }\n"
            + "}\n");
        // A zero word followed by PARAMS[1..3] gives the 16 bytes of a 128-bit key; the counter
        // starts from a zero IV, and process encrypts mk in place.
        byte[] key = words(0, PARAMS[1], PARAMS[2], PARAMS[3]);
        BlockCipher cipher = new BlockCipher();
        cipher.setKey(key, 128);
        CtrStreamCipher ctr = new CtrStreamCipher(cipher);
        ctr.setIv(new byte[16]);
        ctr.process(mk, mk.length, mk);
        disc = tmp.newFolder("disc");
        cards(disc, mk);
        System.setProperty("bluray.vfs.root", disc.getPath());
    }

    /**
     * Lays out the jars that the Handshake reads from a disc root; reportsEachFailureWithItsCode
     * passes 64 zero bytes in place of an encrypted MK.
     */
    private static void cards(File root, byte[] mkEnc) throws Exception {
        byte[] png = DiscContent.png();
        DiscContent.jar(root, "77004.jar", "mk/MK.enc", mkEnc);
        DiscContent.jar(root, "77002.jar", "eng/soft_card.png", png, "eng/btn_s.png", png, "eng/btn_a.png", png,
            "eng/hard_card.png", png);
        DiscContent.jar(root, "77003.jar", "eng/url_hard_card.png", png);
    }

    private static byte[] words(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++)
            MVLib.writeInt(b, i * 4, values[i]);
        return b;
    }

    /** The module's first reply: -2 and the parameters encrypted with the block key. */
    private static byte[] keyExchange() {
        // The 16 bytes of PARAMS go in, one block under BLOCK_KEY; the launch test reads the
        // Xlet's reply with the other mode of the same call.
        byte[] block = CipherUtil.crypt(words(PARAMS), words(BLOCK_KEY), 1);
        byte[] reply = new byte[20];
        // A first word of -2 opens the key exchange; the failure tests send 5, or a bare -2 with
        // no block, instead.
        MVLib.writeInt(reply, 0, -2);
        System.arraycopy(block, 0, reply, 4, 16);
        return reply;
    }

    /** The module's result: the code, the message length and the message. */
    private static byte[] result(int code, String message) {
        // The upper 16 bits of code hold the symbol in these tests; the length goes big-endian in
        // two bytes, so the 21-byte "BD-J Error Code: 0042" gives 0 and 21.
        byte[] text = message.getBytes();
        byte[] r = new byte[6 + text.length];
        MVLib.writeInt(r, 0, code);
        r[4] = (byte)(text.length >> 8);
        r[5] = (byte)text.length;
        System.arraycopy(text, 0, r, 6, text.length);
        return r;
    }

    private static Launcher start(Xlet xlet, String appId, String... args) {
        System.setProperty("dvb.app.id", appId);
        Launcher host = new Launcher(xlet, args);
        host.start();
        return host;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 polls 50 ms apart, about 15 seconds, then the assert, so a condition never
        // met fails the test instead of hanging it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the Xlet's thread: the channel keeps one listener for all instances. */
    private static void join(Handshake xlet) throws Exception {
        // mainThread is private, so it is read by reflection; join waits at most 5 seconds.
        Field thread = Handshake.class.getDeclaredField("mainThread");
        thread.setAccessible(true);
        ((Thread)thread.get(xlet)).join(5000);
    }

    private static int title() {
        // Any exception anywhere in the chain gives -1, so await simply keeps polling until a
        // title is selected.
        try {
            return ((BDLocator)ServiceContextFactory.getInstance().getServiceContext(null).getService().getLocator())
                .getTitleNumber();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void exchangesKeysLoadsMkAndLaunchesTheNamedXlet() throws Exception {
        System.setProperty("dvb.app.id", "4002");
        // The IdleXlet to be launched runs under app id 4002; the test passes once it is STARTED
        // and the Handshake's own host is DESTROYED.
        final Launcher target = new Launcher(new IdleXlet(), new String[0]);
        // The key exchange goes out as soon as the start command arrives, then the result with
        // symbol 2302 and an empty message once the Xlet has sent 16 bytes.
        module.script(0, keyExchange(), 16, result(2302 << 16, ""));
        Handshake xlet = new Handshake();
        Launcher host = start(xlet, "4001", "-BD+XLET:IdleXlet");
        await(() -> target.getState() == AppProxy.STARTED);
        assertEquals(AppProxy.DESTROYED, host.getState());
        join(xlet);
        // The count of open handles on 77004.jar must be back to zero after MK is read.
        assertEquals(0, DiscContent.handles(new File(disc, "BDMV/JAR/77004.jar")));
        host.stop(true);
        // The Xlet's 16 bytes, decrypted: PARAMS[0], PARAMS[3], then MK's v[6] = v[2] ^ v[3] and
        // v[7] = v[4] + 1, which equal PARAMS[1] ^ PARAMS[2] and PARAMS[3] + 1 when the Xlet puts
        // PARAMS[1..3] in v[2..4].
        byte[] reply = CipherUtil.crypt(module.received.toByteArray(), words(BLOCK_KEY), 2);
        assertEquals(PARAMS[0], MVLib.readInt(reply, 0));
        assertEquals(PARAMS[3], MVLib.readInt(reply, 4));
        assertEquals(PARAMS[1] ^ PARAMS[2], MVLib.readInt(reply, 8));
        assertEquals(PARAMS[3] + 1, MVLib.readInt(reply, 12));
    }

    @Test
    public void jumpsToTheTitleInTheResultWithoutKeyExchange() throws Exception {
        // Symbol 16079 carries title 0x1c in its low 16 bits; the reply's first four bytes stay
        // zero rather than -2, so the result follows with no key exchange.
        byte[] result = result(16079 << 16 | 0x1c, "");
        byte[] reply = new byte[4 + result.length];
        System.arraycopy(result, 0, reply, 4, result.length);
        module.script(0, reply);
        Handshake xlet = new Handshake();
        Launcher host = start(xlet, "4003", "-BD+TITLEJUMP");
        await(() -> title() == 0x1c);
        join(xlet);
        host.stop(true);
    }

    @Test
    public void showsTheCardOfEachResult() throws Exception {
        // Each pair is a result symbol and the card stage it must show; the last pair checks that
        // symbol 999 gets stage 1 too.
        int[][] codes = { { 2846, 0 }, { 25388, 1 }, { 13349, 2 }, { 23623, 4 }, { 999, 1 } };
        for (int i = 0; i < codes.length; i++) {
            module.script(0, keyExchange(), 16, result(codes[i][0] << 16, "BD-J Error Code: 0042"));
            final Handshake xlet = new Handshake();
            Launcher host = start(xlet, "4004");
            // stage holds -1 until a result picks a card.
            await(() -> xlet.stage != -1);
            assertEquals("symbol " + codes[i][0], codes[i][1], xlet.stage);
            assertEquals("BD-J Error Code: 0042", xlet.errorMessage);
            join(xlet);
            // After its thread ends, the host must still be STARTED while the card stays on
            // screen.
            assertEquals("images of symbol " + codes[i][0], AppProxy.STARTED, host.getState());
            host.stop(true);
        }
    }

    @Test
    public void softCardTogglesItsTextOn461AndGoesOnWithEnter() throws Exception {
        // Symbol 2846 gives the soft card, stage 0; -BD+TITLE:5 names the title that Enter, key
        // 10, jumps to, while key 461 toggles the yellow text.
        module.script(0, keyExchange(), 16, result(2846 << 16, "BD-J Error Code: 0042"));
        final Handshake xlet = new Handshake();
        Launcher host = start(xlet, "4005", "-BD+TITLE:5");
        await(() -> xlet.stage == 0);
        assertFalse(DiscContent.showsYellowText(xlet));
        DiscContent.press(xlet, 461);
        assertTrue(DiscContent.showsYellowText(xlet));
        DiscContent.press(xlet, 461);
        assertFalse(DiscContent.showsYellowText(xlet));
        DiscContent.press(xlet, 10);
        assertEquals(5, title());
        join(xlet);
        host.stop(true);
    }

    @Test
    public void aDestroyBeforeAnyStartIsTaken() {
        Handshake xlet = new Handshake();
        // initXlet and then destroyXlet with no startXlet between them; the test passes as long as
        // nothing throws.
        xlet.initXlet(new Launcher(xlet, new String[0]));
        xlet.destroyXlet(true);
    }

    /** The error text of a handshake whose module sends the first reply and, if so asked, then a word out of step. */
    private static String failure(byte[] firstReply, boolean outOfStep) throws Exception {
        module.script(0, firstReply);
        final Handshake xlet = new Handshake();
        Launcher host = start(xlet, "4006");
        if (outOfStep) {
            // Gives the handshake time to take the bare -2 before the skewed word comes in.
            Thread.sleep(500);
            module.sendOutOfStep();
        }
        // Every failure ends on stage 1, the card that shows errorMessage.
        await(() -> xlet.stage == 1);
        join(xlet);
        host.stop(true);
        return xlet.errorMessage;
    }

    @Test
    public void reportsEachFailureWithItsCode() throws Exception {
        // A first word of 5 gives code 0003, MK bytes that are not valid give 0008, and an
        // out-of-step word after a bare -2 gives 0002.
        assertEquals("BD-J Error Code: 0003", failure(words(5), false));
        File bad = tmp.newFolder("bad");
        cards(bad, new byte[64]);
        System.setProperty("bluray.vfs.root", bad.getPath());
        try {
            assertEquals("BD-J Error Code: 0008", failure(keyExchange(), false));
        } finally {
            // Restored even if the assert fails, so the out-of-step case and later tests read the
            // real disc again.
            System.setProperty("bluray.vfs.root", disc.getPath());
        }
        // last of all: the channel may keep the out-of-step bytes for the next handshake
        assertEquals("BD-J Error Code: 0002", failure(words(-2), true));
    }
}
