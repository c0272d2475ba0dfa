package com.sellevia.bdplus;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The security module's side of StatusMonitor: up to 7 bytes a frame in the status word pair, each
 * direction under its own RC4 stream. The module answers every frame of the monitor, with a frame
 * of its own queued messages or an empty one.
 */
final class FramePeer extends ModulePeer {
    private static final byte[] KEY_TO_XLET = words(0x059f7417, 0x7d2741ac);
    private static final byte[] KEY_FROM_XLET = words(0xf8a55a88, 0x13dcd5e9);
    private final BlockingQueue messages = new LinkedBlockingQueue();
    private final LinkedList outgoing = new LinkedList();
    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    private final Rc4Cipher toXlet = new Rc4Cipher(KEY_TO_XLET, 0);
    private Rc4Cipher fromXlet;
    private int phase;

    private static byte[] words(int a, int b) {
        byte[] key = new byte[8];
        MVLib.writeInt(key, 0, a);
        MVLib.writeInt(key, 4, b);
        return key;
    }

    /** Queues a message from the module's port to the given address and port. */
    synchronized void send(int fromPort, int toAddress, int toPort, byte... payload) {
        byte[] message = new byte[payload.length + 2];
        System.arraycopy(new PackedHeader(0, fromPort, toAddress, toPort).pack(), 0, message, 0, 2);
        System.arraycopy(payload, 0, message, 2, payload.length);
        outgoing.add(message);
    }

    /** The next whole message that reached the module, its two header bytes first. */
    byte[] next() throws InterruptedException {
        return (byte[])messages.poll(15, TimeUnit.SECONDS);
    }

    synchronized void handle(int cmd, int word) {
        if ((cmd & 0x40) != 0) {
            // the monitor tells its sending count; the module answers with its own
            fromXlet = new Rc4Cipher(KEY_FROM_XLET, (word >>> 16) & 0xff00 | word & 0xff);
            int count = toXlet.getCount();
            frame(0x60, (count & 0xff00) << 16 | count & 0xff);
            return;
        }
        int length = cmd & 7;
        if ((cmd & 0x08) == 0 && length > 0) {
            long raw = cmd & 0xFFFFFFFFL | (word & 0xFFFFFFFFL) << 32;
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++)
                bytes[i] = (byte)(raw >>> (8 * (i + 1)));
            fromXlet.processInPlace(bytes);
            inbound.write(bytes, 0, length);
            if ((cmd & 0x20) != 0) {
                messages.add(inbound.toByteArray());
                inbound.reset();
            }
        }
        phase ^= 0x10;
        if (outgoing.isEmpty()) {
            frame(phase, 0);
            return;
        }
        byte[] message = (byte[])outgoing.getFirst();
        int n = Math.min(7, message.length);
        byte[] chunk = new byte[n];
        System.arraycopy(message, 0, chunk, 0, n);
        if (n == message.length)
            outgoing.removeFirst();
        else
            outgoing.set(0, java.util.Arrays.copyOfRange(message, n, message.length));
        toXlet.processInPlace(chunk);
        long raw = 0;
        for (int i = 0; i < n; i++)
            raw |= (chunk[i] & 0xFFL) << (8 * (i + 1));
        frame((int)raw | n | phase | (n == message.length ? 0x20 : 0), (int)(raw >>> 32));
    }

    private void frame(int cmd, int word) {
        status.set(word);
        status.answer(cmd);
    }
}
