package com.sellevia.bdplus;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * The security module's side of BdPlusChannel: each status word carries up to 4 bytes under a
 * header of count, bytes received and bytes sent. The module speaks only when spoken to, and a
 * header without bytes tells the channel that nothing more follows.
 */
final class ChannelPeer extends ModulePeer {
    private final LinkedList outgoing = new LinkedList();
    private final LinkedList script = new LinkedList();
    private Object[] nextScript = new Object[0];
    /** The bytes that the channel sent since its start command. */
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int receivedCount;
    private int sentCount;

    /** On the next start command: sends the replies in turn, each once the channel has sent that many bytes. */
    synchronized void script(Object... afterBytesAndReply) {
        nextScript = afterBytesAndReply;
    }

    synchronized void handle(int header, int word) {
        int count = header >>> 24;
        if (count > 4) {
            received.reset();
            script.clear();
            for (int i = 0; i < nextScript.length; i++)
                script.add(nextScript[i]);
        } else if (count > 0) {
            receivedCount += count;
            byte[] bytes = new byte[4];
            MVLib.writeInt(bytes, 0, word);
            received.write(bytes, 0, count);
        }
        if (!script.isEmpty() && ((Integer)script.getFirst()).intValue() <= received.size()) {
            script.removeFirst();
            byte[] reply = (byte[])script.removeFirst();
            for (int i = 0; i < reply.length; i++)
                outgoing.add(new Byte(reply[i]));
        }
        int n = Math.min(4, outgoing.size());
        byte[] chunk = new byte[4];
        for (int i = 0; i < n; i++)
            chunk[i] = ((Byte)outgoing.removeFirst()).byteValue();
        send(n, MVLib.readInt(chunk, 0), 0);
    }

    /** One chunk whose counters are off by far more than the channel allows. */
    synchronized void sendOutOfStep() {
        send(4, 0, 0x100);
    }

    private void send(int n, int word, int skew) {
        sentCount += n;
        if (n > 0)
            status.set(word);
        status.answer(n << 24 | (receivedCount + skew & 0xFFF) << 12 | (sentCount + skew & 0xFFF));
    }
}
