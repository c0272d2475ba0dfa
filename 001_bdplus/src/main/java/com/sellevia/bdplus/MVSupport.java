/*
 * An Xlet that gets a MessageRouter, registers itself as handler 30, and reports the title read
 * from PSR 4 to the peer at authAddress, repeating the report when the service context moves to a
 * new title that matches PSR 4. When PSR 4 reads 65535, it first runs a timestamped handshake and
 * blocks for up to about ten seconds waiting for an answer. recvMsg drives a state machine: -20
 * and 48 messages move state from IDLE through CONFIGURED or STARTED to READY, then -121 sets
 * DONE, forwards the message and saves the received ids into registers. restoreAuths reads them
 * back on a later start, so per-id handlers are registered again without a handshake.
 */
package com.sellevia.bdplus;

import java.io.PrintStream;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.tv.service.Service;
import javax.tv.service.selection.ServiceContextEvent;
import javax.tv.service.selection.ServiceContextException;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.service.selection.ServiceContextListener;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.net.BDLocator;

public class MVSupport implements MessageReceiver, Runnable, ServiceContextListener, Xlet
{
    /**
     * Destination of every message this class sends to its peer; built once in the static block.
     */
    private static final PackedHeader authAddress;
    private XletContext xletContext;
    public MessageRouter m_router;
    /**
     * Wall-clock seconds since the epoch from runHandshake, or register 43 after a restore; passed
     * to every allocAuth call and saved back by saveAuths.
     */
    private int seedSeconds;
    private int seedMillis;
    /**
     * Volatile because runHandshake's wait loop and run read it while recvMsg writes it from the
     * router's send thread.
     */
    private volatile int state;
    /**
     * Created only on the handshake path; runHandshake waits on it and the -121 case notifies it.
     */
    private Object lock;
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONFIGURED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_DONE = 4;
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_WAIT_ATTEMPTS = 100;
    private static final int MAX_RETRIES = 100;
    private byte[] payload;
    private Thread worker;
    private AuthFactory authFactory;
    /**
     * Handler numbers taken from a -20 message or from registers; each one becomes a handler
     * registered on the router.
     */
    private byte[] authIds;
    /**
     * Every received message and every derived seed is mixed in, and deriveSeed draws bytes from
     * it.
     */
    private RandomMixer entropyPool;
    private int sessionId;
    private int profile;
    private int version;
    private int seedValue;
    private int tokenValue;
    private PrintStream logStream;
    private long startTime;
    
    public MVSupport() {
        this.state = STATE_IDLE;
        this.lock = null;
        this.payload = null;
        this.worker = null;
        this.authFactory = new AuthFactoryImpl();
        this.authIds = new byte[0];
        this.entropyPool = null;
        this.logStream = null;
        this.startTime = 0L;
        // Created here but started only by a 48 message arriving in IDLE; its run then waits for
        // the -20 configuration.
        this.worker = new Thread(this);
    }
    
    /**
     * Only stores the context; the router and listeners are set up in startXlet.
     */
    public void initXlet(final XletContext xletContext) throws XletStateChangeException {
        this.xletContext = xletContext;
    }
    
    /**
     * A router creation failure is logged and turned into XletStateChangeException, so no later
     * step runs without a router.
     */
    public void startXlet() throws XletStateChangeException {
        try {
            this.m_router = MessageRouter.create(this.xletContext);
        }
        catch (Throwable ex) {
            MVLib.log("MsgRouter.getInstance failed: " + ex);
            MVLib.log(ex);
            throw new XletStateChangeException();
        }
        // The pool must exist before handler 30 is registered, because recvMsg mixes every message
        // into it.
        this.entropyPool = new RandomMixer();
        // Writes a fixed value to register 82; destroyXlet writes a different value to the same
        // register.
        MVLib.writeRegister(82, 74034606);
        this.m_router.attachEntropy(this.entropyPool);
        this.m_router.registerHandler(30, this);
        // Re-registers handlers for ids saved by an earlier session; its result does not change
        // anything that follows.
        if (this.restoreAuths()) {
        }
        final ServiceContextFactory instance = ServiceContextFactory.getInstance();
        try {
            instance.getServiceContext(this.xletContext).addListener(this);
        }
        catch (SecurityException e) {
            throw new XletStateChangeException();
        }
        catch (ServiceContextException e) {
            throw new XletStateChangeException();
        }
        // PSR 4 is read once: 65535 selects the handshake, and the same value then becomes the
        // title sent below, as a two-byte value since it is at least 256.
        final int psr = MVLib.getPsr(4);
        if (psr == 65535) {
            if (this.lock == null) {
                this.lock = new Object();
            }
            this.runHandshake();
        }
        // Message 56 carries the title in one byte below 256 and in two bytes otherwise, so title
        // 5 becomes {56, 5} and title 300 becomes 56 followed by two bytes.
        final ByteBufferWriter byteBufferWriter = new ByteBufferWriter();
        byteBufferWriter.writeByte(56);
        if (psr < 256) {
            byteBufferWriter.writeByte(psr);
        }
        else {
            byteBufferWriter.writeShort(psr);
        }
        final byte[] byteArray = byteBufferWriter.toByteArray();
        this.m_router.sendMsg(MVSupport.authAddress, byteArray);
    }
    
    public void pauseXlet() {
    }
    
    /**
     * Listener removal errors are ignored so that teardown always goes on; the router is shut down
     * last because destroy still looks up handlers in it.
     */
    public void destroyXlet(final boolean unconditional) throws XletStateChangeException {
        final ServiceContextFactory instance = ServiceContextFactory.getInstance();
        try {
            instance.getServiceContext(this.xletContext).removeListener(this);
        }
        catch (ServiceContextException e) {}
        catch (IllegalStateException e) {}
        MVLib.writeRegister(82, 700626463);
        this.destroy();
        this.m_router.shutdown();
    }
    
    /**
     * Each stored id whose handler exists on the router is destroyed and then unregistered; ids
     * without a handler are skipped.
     */
    public void destroy() {
        for (int i = 0; i < this.authIds.length; ++i) {
            final byte authId = this.authIds[i];
            final MessageReceiver handler = this.m_router.getHandler(authId);
            if (handler != null) {
                handler.destroy();
                this.m_router.unregisterHandler(authId);
            }
        }
        // empty, not null: a worker still waiting then activates nothing
        this.authIds = new byte[0];
    }
    
    /**
     * Static, so it is shared by every instance; a repeated event for the same title sends
     * nothing.
     */
    private static int lastTitleNumber = -1;
    
    @Override
    public void receiveServiceContextEvent(final ServiceContextEvent serviceContextEvent) {
        final Service service = serviceContextEvent.getServiceContext().getService();
        if (service == null) {
            return;
        }
        final int titleNumber = ((BDLocator)service.getLocator()).getTitleNumber();
        if (titleNumber == -1) {
            return;
        }
        if (titleNumber == MVSupport.lastTitleNumber) {
            return;
        }
        MVSupport.lastTitleNumber = titleNumber;
        final int psr = MVLib.getPsr(4);
        if (psr != titleNumber) {
            return;
        }
        this.sendTitleChangeMessage(psr);
    }
    
    /**
     * Same layout as the message built in startXlet.
     */
    public void sendTitleChangeMessage(final int titleNumber) {
        final ByteBufferWriter byteBufferWriter = new ByteBufferWriter();
        byteBufferWriter.writeByte(56);
        if (titleNumber < 256) {
            byteBufferWriter.writeByte(titleNumber);
        }
        else {
            byteBufferWriter.writeShort(titleNumber);
        }
        final byte[] byteArray = byteBufferWriter.toByteArray();
        this.m_router.sendMsg(MVSupport.authAddress, byteArray);
    }
    
    /**
     * Sends start byte 3, then message 2 holding the seconds since 2000 and a 4-byte seed, then
     * polls lock in 100 ms steps up to 100 times (about 10 s) until recvMsg moves state off IDLE.
     * If state is still IDLE, a SocketException routes the timeout to error code 0002.
     */
    private void runHandshake() {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        final Date now = new Date();
        calendar.setTime(now);
        final long millis = now.getTime();
        // seedMillis keeps the 0..999 remainder that the seconds value drops, and both go into
        // deriveSeed.
        this.seedSeconds = (int)(millis / 1000L);
        this.seedMillis = (int)(millis % 1000L);
        try {
            final byte[] startMsg = { 3 };
            this.m_router.sendMsg(MVSupport.authAddress, startMsg);
            final ByteBufferWriter byteBufferWriter = new ByteBufferWriter();
            byteBufferWriter.writeByte(2);
            // seconds relative to 2000-01-01 00:00:00 UTC
            byteBufferWriter.writeInt(this.seedSeconds - 946684800);
            final byte[] seed = this.deriveSeed(this.seedSeconds, this.seedMillis);
            byteBufferWriter.writeBytes(seed, 0, seed.length);
            this.m_router.sendMsg(MVSupport.authAddress, byteBufferWriter.toByteArray());
            synchronized (this.lock) {
                int attempts = 0;
                // Each wake-up counts as one attempt, whether it was a notify or the timeout; an
                // interrupt leaves the loop at once.
                while (this.state == STATE_IDLE && attempts < MAX_WAIT_ATTEMPTS) {
                    try {
                        this.lock.wait(100L);
                        ++attempts;
                        continue;
                    }
                    catch (InterruptedException e) {}
                    break;
                }
            }
            if (this.state == STATE_IDLE) {
                throw new SocketException("");
            }
        }
        catch (IllegalArgumentException e) {
            this.sendErrorReport("BD-J Error Code: 0003" + "");
        }
        catch (ClassFormatError e) {
            this.sendErrorReport("BD-J Error Code: 0008" + "");
        }
        catch (SocketException e) {
            this.sendErrorReport("BD-J Error Code: 0002" + "");
        }
        catch (RuntimeException e) {
            this.sendErrorReport("BD-J Error Code: 0009" + "");
        }
        catch (Throwable t) {
            this.sendErrorReport("BD-J Error Code: 0010" + "");
        }
    }
    
    /**
     * Layout: header bytes -121 and -42, then the text's UTF-8 bytes. The size text.length()+2
     * holds these ASCII texts at one byte per character. Mask -4 sets every bit except 0 and 1, so
     * the broadcast reaches allocated addresses 2 to 7.
     */
    private void sendErrorReport(final String text) {
        final byte[] message = new byte[text.length() + 2];
        try {
            System.arraycopy(text.getBytes("UTF-8"), 0, message, 2, text.length());
        }
        catch (Exception e) {}
        message[0] = -121;
        message[1] = -42;
        this.m_router.broadcastCtrlMsg(-4, message);
    }
    
    @Override
    public void recvMsg(final PackedHeader packedHeader, final byte[] message) {
        int pos = 0;
        switch (message[pos++]) {
            // In IDLE the payload is parsed as a 2-byte session id, a profile byte, a version
            // byte, a 4-byte token, and every remaining byte as an id. A 12-byte message therefore
            // gives 12 - 9 = 3 ids. In STARTED the payload is ignored and state only moves to
            // READY.
            case -20: {
                switch (this.state) {
                    case STATE_IDLE: {
                        // Holding the worker's monitor pairs this notify with the wait in run, so
                        // run either sees CONFIGURED before it waits or is woken here.
                        synchronized (this.worker) {
                            this.state = STATE_CONFIGURED;
                            this.sessionId = MVLib.readShort(message, pos);
                            pos += 2;
                            this.profile = message[pos++];
                            this.version = message[pos++];
                            this.tokenValue = MVLib.readInt(message, pos);
                            pos += 4;
                            final int idCount = message.length - pos;
                            this.authIds = new byte[idCount];
                            System.arraycopy(message, pos, this.authIds, 0, idCount);
                            pos += idCount;
                            if (this.worker != null) {
                                this.worker.notifyAll();
                            }
                        }
                        break;
                    }
                    case STATE_STARTED: {
                        this.state = STATE_READY;
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("");
                    }
                }
                break;
            }
            // Accepted only in READY: sets DONE, wakes runHandshake, forwards the whole message to
            // the other allocated addresses, then persists the ids.
            case -121: {
                if (this.state != STATE_READY) {
                    throw new IllegalArgumentException("");
                }
                synchronized (this.lock) {
                    this.state = STATE_DONE;
                    if (this.lock != null) {
                        this.lock.notifyAll();
                    }
                    this.m_router.broadcastCtrlMsg(-4, message);
                }
                this.saveAuths();
                break;
            }
            // In IDLE the worker starts and waits for a -20 configuration before activating. In
            // CONFIGURED the configuration has already arrived, so activation happens at once.
            case 48: {
                switch (this.state) {
                    case STATE_IDLE: {
                        this.state = STATE_STARTED;
                        this.worker.start();
                        break;
                    }
                    case STATE_CONFIGURED: {
                        this.state = STATE_READY;
                        this.activateAuths();
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("");
                    }
                }
                break;
            }
            case 20: {
                // The remaining bytes are decoded with the platform default charset.
                MVLib.log(new String(message, pos, message.length - pos));
                break;
            }
        }
        this.entropyPool.mixBytes(message);
    }
    
    /**
     * Runs only when the state flag check passes. Register 500 holds the id count and the ids
     * follow four per register from 501, so 6 ids use register 501 for ids 0 to 3 and the first
     * two bytes of 502 for ids 4 and 5. Handlers are registered, but no ready message is sent.
     */
    private boolean restoreAuths() {
        if (!MVLib.checkStateFlag(false)) {
            return false;
        }
        this.seedSeconds = MVLib.readRegister(43);
        this.seedValue = MVLib.readRegister(221);
        this.tokenValue = MVLib.readRegister(182);
        int register = 500;
        final int idCount = MVLib.readRegister(register++);
        this.authIds = new byte[idCount];
        if (idCount == 0) {
            return false;
        }
        final int fullWords = idCount / 4;
        // Allows at most 14 full words, so up to 59 ids; 60 ids give 15 + 2 > 16 and throw before
        // any id register is read.
        if (fullWords + 2 > 16) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int i;
        for (i = 0; i < fullWords; ++i) {
            MVLib.writeInt(this.authIds, i * 4, MVLib.readRegister(register++));
        }
        final int rest = idCount % 4;
        if (rest != 0) {
            final byte[] word = new byte[4];
            MVLib.writeInt(word, 0, MVLib.readRegister(register++));
            System.arraycopy(word, 0, this.authIds, i * 4, rest);
        }
        for (int j = 0; j < idCount; ++j) {
            final byte authId = this.authIds[j];
            this.m_router.registerHandler(authId, this.authFactory.allocAuth(this.xletContext, this.m_router, authId, this.seedSeconds));
        }
        return true;
    }
    
    /**
     * Writes the same register layout that restoreAuths reads, with the same 59-id limit; the
     * three scalar registers are written before that limit is checked.
     */
    private void saveAuths() {
        MVLib.setStateFlag(false);
        MVLib.writeRegister(43, this.seedSeconds);
        MVLib.writeRegister(221, this.seedValue);
        MVLib.writeRegister(182, this.tokenValue);
        final int fullWords = this.authIds.length / 4;
        if (fullWords + 2 > 16) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int register = 500;
        MVLib.writeRegister(register++, this.authIds.length);
        int i;
        for (i = 0; i < fullWords; ++i) {
            MVLib.writeRegister(register++, MVLib.readInt(this.authIds, i * 4));
        }
        final int rest = this.authIds.length % 4;
        if (rest != 0) {
            final byte[] word = new byte[4];
            System.arraycopy(this.authIds, i * 4, word, 0, rest);
            MVLib.writeRegister(register++, MVLib.readInt(word, 0));
        }
    }
    
    @Override
    public void run() {
        synchronized (this.worker) {
            try {
                if (this.state != STATE_CONFIGURED) {
                    this.worker.wait(10000L);
                }
            }
            catch (InterruptedException e) {}
        }
        this.activateAuths();
    }
    
    /**
     * An empty id array returns before anything is sent. Otherwise the ids are cached, each gets a
     * freshly allocated handler, and ready byte -62 goes to authAddress.
     */
    private void activateAuths() {
        if (this.authIds.length == 0) {
            return;
        }
        this.authFactory.cacheAuths(this.xletContext, this.authIds);
        for (int i = 0; i < this.authIds.length; ++i) {
            final byte authId = this.authIds[i];
            this.m_router.registerHandler(authId, this.authFactory.allocAuth(this.xletContext, this.m_router, authId, this.seedSeconds));
        }
        final byte[] readyMsg = { -62 };
        this.m_router.sendMsg(MVSupport.authAddress, readyMsg);
    }
    
    /**
     * SHA1PRNG is seeded with seconds and then millis; its 4 bytes are XORed with 4 bytes from the
     * pool. The result is kept as seedValue, and the inputs and the output are both mixed back
     * into the pool.
     */
    private byte[] deriveSeed(final int seconds, final int millis) {
        SecureRandom random;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (Exception e) {
            random = null;
        }
        random.setSeed(seconds);
        random.setSeed(millis);
        this.entropyPool.mixInt(seconds);
        this.entropyPool.mixInt(millis);
        final byte[] seed = new byte[4];
        random.nextBytes(seed);
        for (int i = 0; i < seed.length; ++i) {
            seed[i] ^= this.entropyPool.nextByte();
        }
        this.seedValue = MVLib.readInt(seed, 0);
        this.entropyPool.mixBytes(seed);
        return seed;
    }
    
    static {
        authAddress = new PackedHeader(1, 31, 0, 30);
    }
    
    /**
     * Both methods construct AuthLoader; cacheAuths keeps no reference, so its only effect is
     * whatever the constructor does.
     */
    class AuthFactoryImpl implements AuthFactory
    {
        @Override
        public void cacheAuths(final XletContext xletContext, final byte[] authIds) {
            new AuthLoader(xletContext, authIds);
        }
        
        @Override
        public MessageReceiver allocAuth(final XletContext xletContext, final MessageRouter messageRouter, final int authId, final int seed) {
            return new AuthLoader(xletContext, messageRouter, authId, seed);
        }
    }
}
