/*
 * A singleton that ties an Xlet's lifecycle to the BD+ Status channel and to a message transport
 * shared with a support application. initXlet either restores a saved status record from masked
 * player registers through MVLib, or registers as a StatusListener and waits for one. receive
 * captures the 32-bit status word when the ready value arrives, splits it into type, subcode and
 * two data bytes, persists them and wakes waiters. Callers block in waitForReady on the shared
 * lock for up to 30 seconds. doAuth then chooses an error card from the status type, starts the
 * support application, and waits up to 30 seconds more for the reply that recvMsg stores in
 * errorInfo.
 */
package com.sellevia.bdplus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.media.ClockStartedError;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.protocol.DataSource;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.bdplus.Status;
import org.bluray.bdplus.StatusListener;
import org.dvb.application.AppID;

public class MVComm implements MessageReceiver, StatusListener {
    /**
     * Created when the class loads; initXlet and lookup both return this object, so every field
     * below is shared by all callers.
     */
    private static MVComm instance = new MVComm();
    private MessageRouter transport;
    private PackedHeader message;
    private Status status;
    private Xlet xlet;
    private XletContext xletContext;
    private CardOverlay errorCard;
    private ErrorInfo errorInfo;
    /**
     * errorCode holds the raw status word. errorType is its top four bits (0–15), errorSubcode
     * bits 16–27, and dataByte1/dataByte2 the low two bytes. For example, 0x20040A0B gives type 2,
     * subcode 4, and bytes 0x0A and 0x0B.
     */
    private int errorCode;
    private int errorType;
    private int errorSubcode;
    private int dataByte1;
    private int dataByte2;
    private boolean initPending;
    private boolean appMatched;
    /**
     * Guarded by lock and set once the status word is known; volatile so a read outside the lock
     * sees the latest value.
     */
    private volatile boolean ready;
    /**
     * Latches: after one wait ends without the status, every later waitForReady returns false at
     * once.
     */
    private boolean timedOut;
    private boolean authEnabled;
    private Object lock;
    private static final int MASK_16BIT = 0xFFFF;

    private MVComm() {
        // Default reply that doAuth shows if no reply arrives; the object also serves as the
        // monitor between recvMsg and doAuth.
        this.errorInfo = new ErrorInfo((byte) -42, "BD-J Error code: 0002");
        this.lock = new Object();
        this.transport = null;
        this.errorCard = null;
        this.errorCode = 0;
        this.errorType = 0;
        this.initPending = false;
        this.appMatched = false;
        this.ready = false;
        this.timedOut = false;
        this.authEnabled = false;
    }

    /**
     * Rejects null arguments and a repeated call with the same xlet and context. With Status
     * available there are three paths. Saved state may be restored by loadState. If nothing is
     * saved and PSR 4 reads 65535, it listens for a status and stores the app's identifiers so a
     * later loadState can set appMatched. Otherwise it becomes ready at once.
     */
    public static MVComm initXlet(final Xlet xlet, final XletContext xletContext) throws XletStateChangeException {
        // PSR 4 is read before the argument check, and each branch below compares the value with
        // 65535.
        final int bits = MVLib.getPsr(4);
        final MVComm inst = MVComm.instance;
        if (xlet == null || xletContext == null) {
            throw new XletStateChangeException();
        }
        if (inst.xlet == xlet && inst.xletContext == xletContext) {
            throw new XletStateChangeException();
        }
        inst.xlet = xlet;
        inst.xletContext = xletContext;
        inst.transport = null;
        inst.errorType = 0;
        inst.status = Status.getInstance();
        if (inst.status != null) {
            if (inst.loadState()) {
                // Restored state from this same app with PSR 4 at 65535 waits for a fresh status:
                // ready is forced false even when loadState restored it as true.
                if (inst.appMatched && bits == 65535) {
                    inst.status.addListener(inst);
                    MVLib.stopSupport();
                    inst.authEnabled = true;
                    inst.initPending = true;
                    inst.ready = false;
                } else if (inst.errorType == 15 || inst.errorType == 7 || inst.errorType == 8) {
                    inst.status.addListener(inst);
                }
            } else if (bits == 65535) {
                inst.status.addListener(inst);
                inst.authEnabled = true;
                inst.ready = false;
                inst.initPending = true;
                final AppID appId = MVLib.getXletAttributes(inst.xletContext).getIdentifier();
                MVLib.writeRegister(146, appId.getOID());
                MVLib.writeRegister(42, appId.getAID());
            } else {
                // Setting ready under the lock and calling notifyAll wakes any thread already in
                // waitForReady instead of letting it wait the full 30 seconds.
                synchronized (inst.lock) {
                    inst.ready = true;
                    inst.lock.notifyAll();
                }
            }
        } else {
            inst.errorType = 0;
        }
        return inst;
    }

    public static MVComm lookup(final XletContext xletContext) {
        return MVComm.instance;
    }

    /**
     * Any exception from startAuth is swallowed, so startXlet never fails because of it.
     */
    public void startXlet() throws XletStateChangeException {
        try {
            this.startAuth();
        } catch (Exception ex) {
        }
    }

    private void startAuth() {
        final MVComm inst = MVComm.instance;
        // initPending is set only on initXlet's listening paths, so this send happens once per
        // init; clearing it stops a restart from sending again.
        if (inst.initPending) {
            inst.status.send(-1487383000);
            inst.initPending = false;
        }
        // The boolean result is ignored; isActive alone decides whether to go on.
        this.waitForReady();
        if (!this.isActive()) {
            return;
        }
        // The channel is opened and the one-byte message plus the Xlet address is sent only when
        // register 82 holds this exact value.
        if (MVLib.readRegister(82) == 74034606) {
            this.openChannel();
            if (this.transport != null) {
                // openChannel leaves transport null when creation fails, so the send is skipped in
                // that case.
                this.transport.sendMsg(this.message, new byte[] { -77, (byte) this.transport.getXletAddr() });
            }
        }
    }

    public void pauseXlet() {
    }

    public void destroyXlet(final boolean unconditional) {
        try {
            this.release(unconditional);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns early once both references are cleared, so a second destroy does nothing. Type 15
     * only unregisters the listener. Any other type sends a closing message, shuts the transport,
     * and then unregisters through destroy.
     */
    private void release(final boolean unconditional) {
        if (this.xlet == null && this.xletContext == null) {
            return;
        }
        this.xlet = null;
        this.xletContext = null;
        if (!this.isActive()) {
            this.status.removeListener(this);
            return;
        }
        if (this.transport != null) {
            this.transport.sendMsg(this.message, new byte[] { -63, (byte) this.transport.getXletAddr() });
            this.transport.shutdown();
            this.transport = null;
        }
        this.destroy();
    }

    /**
     * Does nothing unless initXlet enabled auth. A status timeout shows a card but does not stop
     * the method.
     */
    public synchronized void doAuth() throws InterruptedException, RuntimeException {
        if (!this.authEnabled) {
            return;
        }
        if (this.errorCard == null) {
            this.errorCard = new CardOverlay();
        }
        if (!this.waitForReady()) {
            this.errorCard.showCard((byte) -42, "BD-J Error Code: 0011");
        }
        if (!this.isActive()) {
        }
        // Type 15 writes register 82 and returns, leaving the listener and transport as they were.
        // Types 0, 1, 2 and 4 show a card; any other type shows none. Every type except 15 then
        // goes on to the support handshake.
        switch (this.errorType) {
            case 15: {
                MVLib.writeRegister(82, 1790660947);
                return;
            }
            case 0: {
                this.errorCard.showCard((byte) -42, "BD-J Error Code: FFFF");
                break;
            }
            case 2: {
                // A known subcode selects a code-41 card; any other subcode gets the generic
                // code-42 card.
                switch (this.errorSubcode) {
                    case 4: {
                        this.errorCard.showCard((byte) 41, "http://player-update-one.example/BDUpdate");
                        break;
                    }
                    case 9: {
                        this.errorCard.showCard((byte) 41, "http://player-update-two.example/intouch/bd");
                        break;
                    }
                    case 11: {
                        this.errorCard.showCard((byte) 41, "http://www.player-update-three.example");
                        break;
                    }
                    default: {
                        this.errorCard.showCard((byte) -42, "BD-J Error Code: 0020");
                        break;
                    }
                }
                break;
            }
            case 4: {
                // The mask drops the type nibble and the result is padded to at least four digits;
                // 0x40000123 becomes 291 and is shown as "0291".
                this.errorCard.showCard((byte) 9, "BD-J Error Code: " + new DecimalFormat("0000").format(this.errorCode & 0xFFFFFFF) + "");
                break;
            }
            case 1: {
                this.errorCard.showCard((byte) -42, "BD-J Error Code: " + new DecimalFormat("0000").format(this.errorCode & 0xFFFFFFF) + "");
                break;
            }
        }
        // Register 82 gets the value that ensureSupportRunning requires, so that call goes on to
        // start the support application and return true.
        this.status.removeListener(this);
        MVLib.writeRegister(82, 700626463);
        if (MVLib.ensureSupportRunning()) {
            this.openChannel();
        }
        // Relies on transport having been opened, either just above or by an earlier openChannel
        // call.
        this.transport.sendMsg(new PackedHeader(this.transport.getXletAddr(), 30, 1, 30), new byte[] { 48 });
        // Waits up to 30 seconds for recvMsg to notify. If no reply comes, errorInfo keeps its
        // previous contents, initially code -42, which falls into the last case below.
        synchronized (this.errorInfo) {
            try {
                this.errorInfo.wait(30000L);
            } catch (InterruptedException ex) {}
            switch (this.errorInfo.code) {
                case 9:
                case 42: {
                    // For codes 9 and 42 the reply card is skipped when type 4 already showed its
                    // own card.
                    if (this.errorType != 4) {
                        this.errorCard.showCard(this.errorInfo.code, this.errorInfo.message + "");
                        break;
                    }
                    break;
                }
                case 41:
                case -42: {
                    this.errorCard.showCard(this.errorInfo.code, this.errorInfo.message + "");
                    break;
                }
            }
        }
    }

    @Override
    public void recvMsg(final PackedHeader header, final byte[] data) {
        int pos = 0;
        switch (data[pos++]) {
            case -121: {
                synchronized (this.errorInfo) {
                    this.errorInfo.code = data[pos++];
                    try {
                        this.errorInfo.message = new String(data, pos, data.length - pos, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {}
                    // For types 7, 8 and 5 the support application is stopped, register 82 is
                    // changed, and the listener is added back after doAuth removed it.
                    if (this.errorType == 7 || this.errorType == 8 || this.errorType == 5) {
                        MVLib.stopSupport();
                        MVLib.writeRegister(82, 1790660947);
                        this.status.addListener(this);
                    }
                    this.errorInfo.notify();
                }
            }
        }
    }

    public void destroy() {
        this.status.removeListener(this);
    }

    // Response value returned to the player for a status challenge.
    static int scramble(final int value) {
        // Every step wraps in 32-bit int arithmetic, and Java's % keeps the sign of the dividend,
        // so the result lies strictly between -42337352 and 42337352.
        final int step1 = value * 1331986693 + 1732004416;
        final int step2 = (step1 ^ 0x10092100) - 776215406;
        final int step3 = step2 % 1084229589 * 185079936 + 67207315;
        final int step4 = (step3 ^ 0x3D785513) - 1219688984;
        final int step5 = step4 % 553683456 * 810322624 + 10225040;
        final int step6 = (step5 ^ 0x4B002000) - 343290819;
        final int step7 = step6 % 25182721 * 1987594177 + 1376045657;
        final int step8 = (step7 ^ 0x6B92ABA2) - 136321068;
        final int step9 = step8 % 275005648 * 1387147424 + 283640832;
        final int step10 = (step9 ^ 0x6D9220DE) - 1428197958;
        final int step11 = step10 % 3179523 * 258176230 + 805834401;
        final int step12 = (step11 ^ 0x32889F1D) - 1764389441;
        final int step13 = step12 % 563090996 * 1790818498 + 652611061;
        final int step14 = (step13 ^ 0x23B55942) - 165369644;
        final int step15 = step14 % 412140032 * 63607143 + 1091589380;
        final int step16 = (step15 ^ 0x410845) - 1663925424;
        final int step17 = step16 % 1619596424 * 523594076 + 753058021;
        final int step18 = (step17 ^ 0x50998292) - 269026306;
        final int step19 = step18 % 537788544 * 67908289 + 1896645385;
        final int step20 = (step19 ^ 0x6440012) - 113715337;
        return step20 % 42337352;
    }

    /**
     * Status listener callback. While not ready, the one value checked below triggers capture of
     * the status word. Any other value is a challenge, answered with scramble(n) unless PSR 4
     * reads 65535 or 0.
     */
    public void receive(final int n) {
        final int psr = MVLib.getPsr(4);
        if (this.status == null) {
            return;
        }
        synchronized (this.lock) {
            if (!this.ready && n == -2097281431) {
                this.ready = true;
                this.errorCode = this.status.get();
                this.errorType = (this.errorCode >>> 28 & 0xF);
                this.errorSubcode = (this.errorCode >>> 16 & 0xFFF);
                this.dataByte1 = (this.errorCode >>> 8 & 0xFF);
                this.dataByte2 = (this.errorCode & 0xFF);
                // State is persisted before notifyAll, so a later initXlet can restore it through
                // loadState.
                this.saveState();
                if (this.errorType == 15) {
                    MVLib.writeRegister(82, 1790660947);
                }
                this.lock.notifyAll();
                return;
            }
        }
        if (psr == 65535 || psr == 0) {
            return;
        }
        final int statusValue = this.status.get() ^ 0x6C5DD763;
        this.status.send(scramble(n));
    }

    // Encrypts the status fields with TEA under a time-derived first word.
    public byte[] getMMV() {
        // Returns null when the status word never arrived within the wait.
        if (!this.waitForReady()) {
            return null;
        }
        // v0 comes from the low 32 bits of the clock, so two calls give different output for the
        // same status.
        int v0 = (int) System.currentTimeMillis() ^ 0xD3BF944E;
        // Packs the 12-bit subcode and the two data bytes into 28 bits, leaving out the type
        // nibble; subcode 4 with bytes 0x0A and 0x0B gives 0x00040A0B.
        int v1 = this.errorSubcode << 16 | this.dataByte1 << 8 | this.dataByte2;
        // TEA key (placeholder)
        final int[] key = { 0, 0, 0, 0 };
        int sum = 0;
        int delta = -1640531527;
        for (int round = 32; round != 0; --round) {
            v0 += (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + key[sum & 0x3];
            sum += delta;
            v1 += (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + key[sum >>> 11 & 0x3];
        }
        // Serialises the pair big-endian, v0 first, into eight bytes.
        final byte[] result = { (byte)(v0 >>> 24), (byte)(v0 >>> 16 & 0xFF), (byte)(v0 >>> 8 & 0xFF), (byte) v0, (byte)(v1 >>> 24), (byte)(v1 >>> 16 & 0xFF), (byte)(v1 >>> 8 & 0xFF), (byte) v1 };
        return result;
    }

    /**
     * The player is created through JMF and is not inspected; verifyPlayer only starts the support
     * application and opens the channel when register 82 allows it.
     */
    public Player createPlayer(final DataSource source) throws IOException, NoPlayerException {
        final Player player = Manager.createPlayer(source);
        this.verifyPlayer(player);
        return player;
    }

    public Player createPlayer(final MediaLocator mediaLocator) throws IOException, NoPlayerException {
        final Player player = Manager.createPlayer(mediaLocator);
        this.verifyPlayer(player);
        return player;
    }

    public Player createPlayer(final URL url) throws IOException, NoPlayerException {
        final Player player = Manager.createPlayer(url);
        this.verifyPlayer(player);
        return player;
    }

    private void verifyPlayer(final Player player) {
        if (MVLib.ensureSupportRunning()) {
            this.openChannel();
        }
    }

    /**
     * stop comes before deallocate. A ClockStartedError is ignored so close still runs.
     */
    public void destroyPlayer(final Player player) {
        player.stop();
        try {
            player.deallocate();
        }
        catch (ClockStartedError clockStartedError) {}
        player.close();
    }

    /**
     * Restores fields only when the state flag markers and the checksum both check out. appMatched
     * is only ever set true here, never cleared.
     */
    private boolean loadState() {
        if (!MVLib.checkStateFlag(true)) {
            return false;
        }
        this.errorCode = MVLib.readRegister(36);
        this.errorType = MVLib.readRegister(161);
        this.errorSubcode = MVLib.readRegister(132);
        this.dataByte1 = MVLib.readRegister(128);
        this.dataByte2 = MVLib.readRegister(75);
        // ready is restored from the marker value that saveState writes into register 167.
        this.ready = (MVLib.readRegister(167) == -208990641);
        final AppID identifier = MVLib.getXletAttributes(this.xletContext).getIdentifier();
        if (MVLib.readRegister(42) == identifier.getAID() && MVLib.readRegister(146) == identifier.getOID()) {
            this.appMatched = true;
        }
        return true;
    }

    /**
     * All six slots are checksum-guarded. setStateFlag runs last and recomputes the checksum over
     * the final values.
     */
    private void saveState() {
        MVLib.writeRegister(36, this.errorCode);
        MVLib.writeRegister(161, this.errorType);
        MVLib.writeRegister(132, this.errorSubcode);
        MVLib.writeRegister(128, this.dataByte1);
        MVLib.writeRegister(75, this.dataByte2);
        MVLib.writeRegister(167, this.ready ? -208990641 : -729243652);
        MVLib.setStateFlag(true);
    }

    Xlet getXlet() {
        return this.xlet;
    }

    XletContext getXletContext() {
        return this.xletContext;
    }

    /**
     * Only type 15 counts as inactive; every other type, including 0 before any status arrives,
     * counts as active.
     */
    private boolean isActive() {
        switch (this.errorType) {
            case 15: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    public boolean isAuthRequired() {
        this.waitForReady();
        return this.isActive();
    }

    /**
     * Waits once, for at most 30 seconds. If ready is still false afterwards, timedOut latches and
     * later calls return false without waiting.
     */
    private boolean waitForReady() {
        if (this.timedOut) {
            return false;
        }
        synchronized (this.lock) {
            if (!this.ready) {
                try {
                    this.lock.wait(30000L);
                }
                catch (InterruptedException ex) {}
                if (!this.ready) {
                    this.timedOut = true;
                }
            }
            return this.ready;
        }
    }

    /**
     * Does nothing when a transport already exists. Registering handler 30 routes replies to
     * recvMsg, and message is the header for outgoing sends. On failure, transport is reset to
     * null and message keeps its previous value.
     */
    private void openChannel() {
        if (this.transport != null) {
            return;
        }
        try {
            this.transport = MessageRouter.create(this.xletContext);
            this.transport.registerHandler(30, this);
            this.message = new PackedHeader(this.transport.getXletAddr(), 31, 0, 30);
        }
        catch (Exception ex) {
            this.transport = null;
        }
    }

    /**
     * Mutable reply record: recvMsg writes it and doAuth reads it, both inside its own monitor.
     */
    private class ErrorInfo
    {
        public byte code;
        public String message;
        
        public ErrorInfo(final byte code, final String message) {
            this.code = code;
            this.message = message;
        }
    }
}
