/*
 * Checks RingBuffer's bounds. skipAndRead(skip, max) on an empty buffer returns an empty array,
 * and after 3 bytes are written, skipping 2 returns only the third.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Part 004: the channel's ring buffer never passes its unread bytes. */
public class RingBufferTest {
    @Test
    public void neitherASkipNorAWriteGoesPastTheUnreadBytes() {
        RingBuffer buffer = new RingBuffer();
        assertEquals(0, buffer.skipAndRead(5, 10).length);
        assertEquals(0, buffer.available());
        buffer.write(new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 3 }, buffer.skipAndRead(2, 10));

        // With 2000 bytes unread, a 100-byte write must throw IllegalArgumentException and leave
        // all 2000 unread.
        buffer.write(new byte[2000]);
        try {
            buffer.write(new byte[100]);
            fail("100 bytes written over 48 free");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(2000, buffer.available());
    }
}
