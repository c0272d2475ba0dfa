/*
 * Checks how a negative short, 0x85E3, splits into per-byte group and value, and that it
 * round-trips, also byte-swapped.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackedCodeTest {
    @Test
    public void highBytesKeepTheirGroupAndValue() {
        PackedCode code = new PackedCode((short)0x85E3);
        // 0x85 is 100 00101 in binary, giving 4 and 5; 0xE3 gives 7 and 3.
        assertEquals(4, code.group1);
        assertEquals(5, code.value1);
        assertEquals(7, code.group2);
        assertEquals(3, code.value2);
        assertEquals((short)0x85E3, code.toShort());
        assertEquals((short)0xE385, code.swap().toShort());
    }
}
