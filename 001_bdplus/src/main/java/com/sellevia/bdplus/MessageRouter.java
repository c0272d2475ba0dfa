/*
 * Routes byte messages between xlets, addressed by a PackedHeader in which secondHigh selects the
 * xlet address and secondLow the handler number. The xlet with app id 32765 is the host: it takes
 * address 1, owns the StatusMonitor link, and grants addresses 2 to 7 to other xlets, which reach
 * it over IXC under the name MVControl. sendMsg only queues; one send thread delivers in queue
 * order, with urgent messages placed at the front. Data crossing IXC is XORed with a fixed pattern
 * by scramble and restored by unscramble on the receiving router.
 */
package com.sellevia.bdplus;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.tv.xlet.XletContext;

import org.dvb.io.ixc.IxcRegistry;

class MessageRouter implements MVControl, Runnable
{
    /**
     * shutdown treats this app id like the host when closing the local link, but only 32765 sets
     * up routing in create.
     */
    private static final int HOST_ADDR_LOW = 32764;
    private static final int HOST_ADDR = 32765;
    /**
     * Static lock for freeAddrMask and addrTable, because getXletAddress and freeXletAddress can
     * arrive concurrently over IXC.
     */
    private static final Object ADDRESS_LOCK;
    private XletContext xletContext;
    private int orgId;
    private int appId;
    /**
     * 1 on the host and 2 to 7 on other xlets; create rejects any value of 1 or less on a
     * non-host.
     */
    private int xletAddress;
    /**
     * Synchronized map from handler number to receiver; unregisterHandler stores null instead of
     * removing, so getHandler returns null in both cases.
     */
    private final Map handlers;
    private MVControl remoteControl;
    /**
     * Set only by initRouting, so a non-null value marks the host; several methods branch on this.
     */
    private StatusMonitor localLink;
    /**
     * Bit i set means address i is free; only the host initializes it, so on other routers it
     * stays 0.
     */
    private byte freeAddrMask;
    /**
     * Row i holds the org id and app id owning address i.
     */
    private int[][] addrTable;
    private List queue;
    private Thread sendThread;
    
    protected static void logPacket(final String text, final PackedHeader packedHeader, final byte[] data) {
    }
    
    /**
     * Parses the org and app ids as hex and binds this router over IXC. The host then initializes
     * routing, while any other xlet asks the host for an address and unbinds and throws if it gets
     * none. The send thread starts only after this setup succeeds.
     */
    protected static MessageRouter create(final XletContext xletContext) {
        final MessageRouter messageRouter = new MessageRouter();
        messageRouter.xletContext = xletContext;
        final String orgIdProperty = (String)xletContext.getXletProperty("dvb.org.id");
        final String appIdProperty = (String)xletContext.getXletProperty("dvb.app.id");
        final String orgIdHex = orgIdProperty.toLowerCase();
        final String appIdHex = appIdProperty.toLowerCase();
        messageRouter.orgId = Integer.parseInt(orgIdHex, 16);
        messageRouter.appId = Integer.parseInt(appIdHex, 16);
        try {
            IxcRegistry.bind(xletContext, "MVControl", messageRouter);
        }
        catch (AlreadyBoundException e) {}
        if (messageRouter.appId == 32765) {
            messageRouter.initRouting();
        }
        else {
            try {
                final MVControl lookupRemote = messageRouter.lookupRemote();
                if (lookupRemote != null) {
                    // If the host is missing or the call throws, xletAddress keeps its default of
                    // 0, which the check below rejects.
                    messageRouter.xletAddress = lookupRemote.getXletAddress(messageRouter.orgId, messageRouter.appId);
                }
            }
            catch (RemoteException e) {}
            // addresses 0 and 1 are reserved: no address was granted
            if (messageRouter.xletAddress <= 1) {
                try {
                    IxcRegistry.unbind(xletContext, "MVControl");
                }
                catch (NotBoundException e) {}
                throw new ArrayIndexOutOfBoundsException();
            }
        }
        messageRouter.queue = new LinkedList();
        messageRouter.sendThread = new Thread(messageRouter, "send_thread@" + messageRouter.hashCode());
        messageRouter.sendThread.start();
        return messageRouter;
    }
    
    private MessageRouter() {
        this.handlers = Collections.synchronizedMap(new HashMap());
    }
    
    /**
     * The state flag decides whether StatusMonitor starts from two saved register values or from
     * zeros.
     */
    private void initRouting() {
        this.xletAddress = 1;
        int first;
        int second;
        if (MVLib.checkStateFlag(false)) {
            first = MVLib.readRegister(163);
            second = MVLib.readRegister(90);
        }
        else {
            first = 0;
            second = 0;
        }
        this.localLink = StatusMonitor.getInstance(this, first, second);
        // addresses 0 and 1 are reserved
        this.freeAddrMask = -4;
        // Eight rows match the eight mask bits; rows 0 and 1 are never assigned.
        this.addrTable = new int[8][2];
    }
    
    /**
     * Caches the host reference after the first successful lookup; a failure leaves it null so the
     * next call tries again.
     */
    private MVControl lookupRemote() {
        if (this.remoteControl == null) {
            try {
                this.remoteControl = (MVControl)IxcRegistry.lookup(this.xletContext, "/" + Integer.toHexString(this.orgId) + "/" + Integer.toHexString(32765) + "/MVControl");
            }
            catch (NotBoundException e) {}
            catch (RemoteException e) {}
            catch (IllegalStateException e) {
                this.remoteControl = null;
            }
        }
        return this.remoteControl;
    }
    
    protected void attachEntropy(final RandomMixer randomMixer) {
        this.localLink.registerEntropySink(randomMixer);
    }
    
    /**
     * Unbinds, then stops the send thread by clearing sendThread and queueing a null marker under
     * the queue lock. Messages queued earlier are delivered first; the thread gets 1 s to finish
     * before it is interrupted. The host then closes its link, and any other xlet returns its
     * address to the host.
     */
    protected void shutdown() {
        try {
            IxcRegistry.unbind(this.xletContext, "MVControl");
        }
        catch (NotBoundException e) {}
        if (this.sendThread != null) {
            final Thread sendThread = this.sendThread;
            synchronized (this.queue) {
                this.sendThread = null;
                this.queue.add(null);
                this.queue.notifyAll();
            }
            try {
                sendThread.join(1000L);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared, so callers can still see it.
                Thread.currentThread().interrupt();
            }
            if (sendThread.isAlive()) {
                sendThread.interrupt();
            }
        }
        if (this.appId == 32765 || this.appId == 32764) {
            if (this.localLink != null) {
                this.localLink.close();
            }
        }
        else if (this.xletAddress != -1) {
            try {
                final MVControl lookupRemote = this.lookupRemote();
                if (lookupRemote != null) {
                    lookupRemote.freeXletAddress(this.xletAddress);
                }
            }
            catch (RemoteException e) {}
        }
    }
    
    @Override
    public int getXletAddress(final int orgId, final int appId) throws RemoteException {
        if (this.localLink == null) {
            return -1;
        }
        synchronized (MessageRouter.ADDRESS_LOCK) {
            // Starting at 2 keeps the reserved rows from ever matching.
            for (int i = 2; i < 8; ++i) {
                if (this.addrTable[i][0] == orgId && this.addrTable[i][1] == appId) {
                    return i;
                }
            }
            // x & -x isolates the lowest set bit; the byte mask widens to int first, so bit 7
            // (byte -128) still yields 128.
            final int lowestFree = this.freeAddrMask & -this.freeAddrMask;
            if (lowestFree == 0) {
                return -1;
            }
            this.freeAddrMask &= ~lowestFree;
            // turn the single free bit into its index: fill the bits below it, count them, minus one
            final int filled1 = lowestFree | lowestFree >> 1;
            final int filled2 = filled1 | filled1 >> 2;
            final int filled3 = filled2 | filled2 >> 4;
            final int pairCounts = filled3 - (filled3 >> 1 & 0x55);
            final int nibbleCounts = (pairCounts >> 2 & 0x33) + (pairCounts & 0x33);
            int address = (nibbleCounts >> 4) + nibbleCounts & 0xF;
            address--;
            this.addrTable[address][0] = orgId;
            this.addrTable[address][1] = appId;
            return address;
        }
    }
    
    @Override
    public void freeXletAddress(final int address) throws RemoteException {
        synchronized (MessageRouter.ADDRESS_LOCK) {
            this.freeAddrMask |= (byte)(1 << address);
            this.addrTable[address][0] = 0;
            this.addrTable[address][1] = 0;
        }
    }
    
    @Override
    public void sendMsg(final int packedHeader, final byte[] data) throws RemoteException {
        this.sendMsg(new PackedHeader((short)packedHeader), this.unscramble(data));
    }
    
    public void sendMsg(final PackedHeader packedHeader, final byte[] data) {
        this.sendMsg(packedHeader, data, false);
    }
    
    /**
     * An urgent message goes to the head of the queue, so a later urgent message is sent before an
     * earlier one that is still waiting.
     */
    public void sendMsg(final PackedHeader packedHeader, final byte[] data, final boolean urgent) {
        final QueuedMessage queuedMessage = new QueuedMessage(packedHeader, data, urgent);
        synchronized (this.queue) {
            if (urgent) {
                this.queue.add(0, queuedMessage);
            }
            else {
                this.queue.add(queuedMessage);
            }
            this.queue.notifyAll();
            if (this.sendThread == null) {}
        }
    }
    
    @Override
    public void run() {
        while (true) {
            QueuedMessage queuedMessage;
            synchronized (this.queue) {
                if (this.queue.isEmpty()) {
                    try {
                        this.queue.wait();
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    // Rechecks the queue after every wake-up, since a wake-up does not guarantee
                    // an entry.
                    continue;
                }
                queuedMessage = (QueuedMessage)this.queue.remove(0);
                // a null entry is the shutdown marker
                if (queuedMessage == null) {
                    return;
                }
            }
            try {
                this.deliver(queuedMessage.address, queuedMessage.data, queuedMessage.urgent);
            }
            catch (Throwable t) {}
        }
    }
    
    /**
     * Chooses by secondHigh. 0 goes to the platform link on the host, or scrambled to the host
     * from elsewhere. The router's own address goes to the secondLow handler, or is dropped if
     * there is none. 1 goes scrambled to the host. Any other address is resolved through
     * addrTable, but only on the host. On the host, address 1 matches the own-address branch
     * first, so the branch for 1 runs only on other xlets.
     */
    private void deliver(final PackedHeader packedHeader, final byte[] data, final boolean urgent) throws InterruptedException {
        if (packedHeader.secondHigh == 0) {
            if (this.localLink != null) {
                this.localLink.sendData(packedHeader, data);
            }
            else {
                final byte[] scrambled = this.scramble(data);
                try {
                    final MVControl lookupRemote = this.lookupRemote();
                    if (lookupRemote != null) {
                        lookupRemote.sendMsg(packedHeader.packShort(), scrambled);
                    }
                }
                catch (RemoteException e) {}
            }
        }
        else if (packedHeader.secondHigh == this.xletAddress) {
            final MessageReceiver handler = this.getHandler(packedHeader.secondLow);
            if (handler == null) {
                return;
            }
            handler.recvMsg(packedHeader, data);
        }
        else if (packedHeader.secondHigh == 1) {
            try {
                final byte[] scrambled = this.scramble(data);
                final MVControl lookupRemote = this.lookupRemote();
                if (lookupRemote != null) {
                    lookupRemote.sendMsg(packedHeader.packShort(), scrambled);
                }
            }
            catch (RemoteException e) {}
        }
        else if (this.localLink != null) {
            MVControl lookup = null;
            final int[] target = this.addrTable[packedHeader.secondHigh];
            try {
                // The owner's org and app ids form the IXC path of that xlet's router.
                lookup = (MVControl)IxcRegistry.lookup(this.xletContext, "/" + Integer.toHexString(target[0]) + "/" + Integer.toHexString(target[1]) + "/MVControl");
            }
            catch (NotBoundException e) {
                e.printStackTrace();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
            if (lookup == null) {
                return;
            }
            final byte[] scrambled = this.scramble(data);
            try {
                lookup.sendMsg(packedHeader.packShort(), scrambled);
            }
            catch (RemoteException e) {}
        }
    }
    
    /**
     * Sends to handler 30 at each address that is in addressMask and not marked free, skipping
     * this router's own address. On a non-host freeAddrMask is 0, so every masked address counts
     * as allocated. Failures are ignored per address.
     */
    public void broadcastCtrlMsg(final int addressMask, final byte[] data) {
        for (int i = 0; i < 8; ++i) {
            try {
                if ((addressMask & 1 << i) != 0x0) {
                    if ((this.freeAddrMask & 1 << i) == 0x0) {
                        if (i != this.xletAddress) {
                            this.sendMsg(new PackedHeader(this.xletAddress, 30, i, 30), data);
                        }
                    }
                }
            }
            catch (Exception e) {}
        }
    }
    
    // XOR with a fixed 64-bit pattern, one byte per position
    private byte[] scramble(final byte[] data) {
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; ++i) {
            // The shift is i*8 mod 64, so the pattern repeats every 8 bytes; XOR undoes itself,
            // which is why unscramble is the same loop.
            result[i] = (byte)(data[i] ^ -5611248722042156741L >> (i * 8 & 0x3f));
        }
        return result;
    }
    
    private byte[] unscramble(final byte[] data) {
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; ++i) {
            result[i] = (byte)(data[i] ^ -5611248722042156741L >> (i * 8 & 0x3f));
        }
        return result;
    }
    
    /**
     * Replaces any receiver already stored under the same number.
     */
    protected void registerHandler(final int i, final MessageReceiver messageReceiver) {
        this.handlers.put(new Integer(i), messageReceiver);
    }
    
    protected void unregisterHandler(final int i) {
        this.handlers.put(new Integer(i), null);
    }
    
    protected MessageReceiver getHandler(final int i) {
        return (MessageReceiver)this.handlers.get(new Integer(i));
    }
    
    public int getXletAddr() {
        return this.xletAddress;
    }
    
    static {
        ADDRESS_LOCK = new Object();
    }
    
    /**
     * Clones data when the message is queued, so a caller changing its array afterwards does not
     * change what is delivered.
     */
    class QueuedMessage
    {
        PackedHeader address;
        byte[] data;
        boolean urgent;
        
        QueuedMessage(final PackedHeader address, final byte[] data, final boolean urgent) {
            this.address = address;
            this.data = (byte[])data.clone();
            this.urgent = urgent;
        }
    }
}
