package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Part 005: the channel's ring buffer reads and skips up to its unread bytes, across its end. */
public class RingBufferTest {
    @Test
    public void readsAndSkipsKeepToTheUnreadBytes() {
        RingBuffer buffer = new RingBuffer();
        assertEquals(0, buffer.skipAndRead(5, 10).length);
        assertEquals(0, buffer.available());

        buffer.write(new byte[2040]);
        buffer.read(2040);
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(i + 1);
        // 8 bytes at the end of the array and 12 at its start, read in parts
        buffer.write(data);
        assertArrayEquals(new byte[] { 1, 2, 3 }, buffer.read(3));
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 3, 20), buffer.read(17));
    }
}
