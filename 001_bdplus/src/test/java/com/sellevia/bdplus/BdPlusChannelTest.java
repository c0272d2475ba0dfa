package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;

import org.bluray.bdplus.Status;
import org.junit.Test;

/** Part 002: what the channel reads and writes, past the wrap of its counters. */
public class BdPlusChannelTest {
    private static final Status status = Status.getInstance();

    /** A channel as the Handshake makes it, its forwarder passing the status on. */
    private static BdPlusChannel channel() {
        StatusForwarder forwarder = new StatusForwarder();
        BdPlusChannel channel = new BdPlusChannel(forwarder);
        forwarder.runtime = channel;
        return channel;
    }

    @Test
    public void readsAllItHoldsAndWritesReturnWhatWentOutPastTheCountersWrap() throws Exception {
        status.setPeer((s, data) -> {});
        channel();
        // a second channel: only its listener takes the module's words
        BdPlusChannel channel = channel();
        // 42 times 799 bytes (3, then 4 a word) take the count of bytes received past its 12 bits
        // and twice past 0x3FFF
        int received = 0;
        byte[] read = new byte[799];
        for (int batch = 0; batch < 42; batch++) {
            for (int i = 0; i < 200; i++) {
                int n = i == 0 ? 3 : 4;
                received += n;
                status.set(received);
                status.answer(n << 24 | (received & 0xFFF));
            }
            assertEquals(799, channel.read(read, 0, 799));
            assertEquals(received, MVLib.readInt(read, 795));
        }

        // 18 writes of 961 bytes, each taken by the module, take the count of bytes sent past 0x3FFF
        new ChannelPeer();
        for (int i = 0; i < 18; i++)
            assertEquals("write " + i, 961, channel.write(new byte[961], 0, 961));
        // a write larger than the free space returns what it took
        status.setPeer((s, data) -> {});
        assertEquals(1024, channel.write(new byte[2000], 0, 2000));
    }
}
