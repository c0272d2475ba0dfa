package launcher;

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
public final class DispatcherPeer implements Status.Peer, Runnable {
    private static final int REQUEST = 0x96FBD000;
    private static final int REPLY = 0xF037B000;
    private static final int EXTENDED = 0x800;
    private static final int ERROR_TAIL = 659177694;
    private static final int ERROR_HEAD = 0x8FD87A29;
    private final Status status = Status.getInstance();
    private final BlockingQueue calls = new LinkedBlockingQueue();
    private final BlockingQueue messages = new LinkedBlockingQueue();
    private final BlockingQueue outgoing = new LinkedBlockingQueue();
    private final Rc4 fromXlet = new Rc4(words(-1604419970, 497952191));
    private final Rc4 toXlet = new Rc4(words(-894775158, 1140583812));
    private ByteArrayOutputStream inbound;
    private int inboundLength;
    private byte[] sending;
    private int sendingOffset;

    public DispatcherPeer() {
        status.setPeer(this);
        Thread thread = new Thread(this, "security module");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] words(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)(values[i / 4] >>> (24 - 8 * (i % 4)));
        return b;
    }

    /** The module's RC4 streams, counted as the channel counts its own. */
    private static final class Rc4 {
        private final byte[] s = new byte[256];
        private int i, j, count;

        Rc4(byte[] key) {
            for (int n = 0; n < 256; n++)
                s[n] = (byte)n;
            for (int n = 0, m = 0; n < 256; n++) {
                m = (m + s[n] + (key[n % key.length] & 0xff)) & 0xff;
                byte t = s[n]; s[n] = s[m]; s[m] = t;
            }
        }

        int getCount() { return count; }

        void skip(int n) {
            while (n-- > 0)
                next();
        }

        void process(byte[] in, int off, byte[] out, int outOff, int len) {
            for (int n = 0; n < len; n++)
                out[outOff + n] = (byte)(in[off + n] ^ next());
        }

        private byte next() {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            byte t = s[i]; s[i] = s[j]; s[j] = t;
            count++;
            return s[(s[i] + s[j]) & 0xff];
        }
    }

    /** Queues a message from the module's port (address 0) to the given address and port; it goes out when the channel is idle. */
    public void send(int fromPort, int toAddress, int toPort, byte... payload) {
        byte[] message = new byte[payload.length + 2];
        message[0] = (byte)fromPort;
        message[1] = (byte)(toAddress << 5 | toPort);
        System.arraycopy(payload, 0, message, 2, payload.length);
        outgoing.add(message);
    }

    /** Moves both streams on, as BdPlusSession's 'D' does on the channel's side. */
    public synchronized void skip(int fromXletBytes, int toXletBytes) {
        fromXlet.skip(fromXletBytes);
        toXlet.skip(toXletBytes);
    }

    /** The next whole message that reached the module, its two code bytes first. */
    public byte[] next() throws InterruptedException {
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
        return (w[0] & 0xff) << 24 | (w[1] & 0xff) << 16 | (w[2] & 0xff) << 8 | w[3] & 0xff;
    }
}
