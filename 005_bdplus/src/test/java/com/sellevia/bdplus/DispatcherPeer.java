package com.sellevia.bdplus;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bluray.bdplus.Status;

/**
 * The security module's side of BdPlusChannel: a message goes as a request word pair (code and
 * length, first four bytes) and then word pairs of eight bytes, each answered by the other side,
 * under RC4 each way. The module answers every word of the channel, and starts a message of its
 * own only while the channel is quiet.
 */
final class DispatcherPeer implements Status.Peer, Runnable {
    private static final int REQUEST = 0x96FBD000;
    private static final int REPLY = 0xF037B000;
    private static final int EXTENDED = 0x800;
    private static final int ERROR_TAIL = 659177694;
    private static final int ERROR_HEAD = 0x8FD87A29;
    private final Status status = Status.getInstance();
    private final BlockingQueue calls = new LinkedBlockingQueue();
    private final BlockingQueue messages = new LinkedBlockingQueue();
    private final BlockingQueue outgoing = new LinkedBlockingQueue();
    private final ArcFourCipher fromXlet = new ArcFourCipher(words(-1604419970, 497952191), 0);
    private final ArcFourCipher toXlet = new ArcFourCipher(words(-894775158, 1140583812), 0);
    private ByteArrayOutputStream inbound;
    private int inboundLength;
    private byte[] sending;
    private int sendingOffset;

    DispatcherPeer() {
        status.setPeer(this);
        Thread thread = new Thread(this, "security module");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] words(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++)
            BdPlusSession.writeIntBE(b, i * 4, values[i]);
        return b;
    }

    /** Queues a message from the module's port to the given address and port; it goes out when the channel is idle. */
    void send(int fromPort, int toAddress, int toPort, byte... payload) {
        byte[] message = new byte[payload.length + 2];
        System.arraycopy(new PackedCode(0, fromPort, toAddress, toPort).toBytes(), 0, message, 0, 2);
        System.arraycopy(payload, 0, message, 2, payload.length);
        outgoing.add(message);
    }

    /** Moves both streams on, as BdPlusSession's 'D' does on the channel's side. */
    synchronized void skip(int fromXletBytes, int toXletBytes) {
        fromXlet.skip(fromXletBytes);
        toXlet.skip(toXletBytes);
    }

    /** The next whole message that reached the module, its two code bytes first. */
    byte[] next() throws InterruptedException {
        return (byte[])messages.poll(15, TimeUnit.SECONDS);
    }

    public void received(Status s, int tail) {
        calls.add(new int[] { s.get(), tail });
    }

    public void run() {
        try {
            while (true) {
                int[] call = (int[])calls.poll(20, TimeUnit.MILLISECONDS);
                if (call != null)
                    handle(call[0], call[1]);
                else if (sending == null && inbound == null && !outgoing.isEmpty())
                    sendNext();
            }
        } catch (InterruptedException e) {
        }
    }

    private synchronized void handle(int head, int tail) {
        if (tail == ERROR_TAIL && (head & ~0xff) == (ERROR_HEAD & ~0xff)) {
            // the channel restarts: it tells its sending count, the module answers with its own
            int behind = ((head ^ ERROR_HEAD) & 0xff) - (fromXlet.getCount() & 0xff);
            fromXlet.skip(behind < 0 ? behind + 256 : behind);
            answer(ERROR_HEAD ^ (toXlet.getCount() & 0xff), ERROR_TAIL);
        } else if (inbound != null) {
            take(head);
            take(tail);
            answer(REPLY | EXTENDED, 0);
        } else if ((head & 0xFFFFF000) == REQUEST && (head & 0x7ff) > 0) {
            inbound = new ByteArrayOutputStream();
            inboundLength = head & 0x7ff;
            take(tail);
            answer(REPLY | EXTENDED, 0);
        } else if (sending != null) {
            // the channel took the last words
            if (sendingOffset >= sending.length)
                sending = null;
            sendNext();
        }
    }

    /** Takes the channel's next word; the padding after the message's end is dropped. */
    private void take(int word) {
        if (inbound == null)
            return;
        inbound.write(word >>> 24);
        inbound.write(word >>> 16);
        inbound.write(word >>> 8);
        inbound.write(word);
        if (inbound.size() >= inboundLength) {
            byte[] message = java.util.Arrays.copyOf(inbound.toByteArray(), inboundLength);
            fromXlet.process(message, 0, message, 0, message.length);
            messages.add(message);
            inbound = null;
        }
    }

    private void answer(int head, int tail) {
        status.set(head);
        status.answer(tail);
    }

    private synchronized void sendNext() {
        if (sending == null) {
            if (outgoing.isEmpty())
                return;
            sending = (byte[])outgoing.poll();
            toXlet.process(sending, 0, sending, 0, sending.length);
            sendingOffset = 4;
            answer(REPLY | sending.length, word(0));
            return;
        }
        int head = word(sendingOffset);
        int tail = word(sendingOffset + 4);
        sendingOffset += 8;
        answer(head, tail);
    }

    private int word(int offset) {
        byte[] w = new byte[4];
        for (int i = 0; i < 4 && offset + i < sending.length; i++)
            w[i] = sending[offset + i];
        return BdPlusSession.readIntBE(w, 0);
    }
}
