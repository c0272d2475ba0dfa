/*
 * Checks CipherUtil against fixed bytes: crypt must turn the known plaintext into the known
 * ciphertext and back under KEY, and cryptCtr must XOR its input with encrypted successive counter
 * blocks, so a second pass restores the input.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CipherUtilTest {
    private static final byte[] KEY = bytes("000102030405060708090a0b0c0d0e0f");

    /**
     * Turns each pair of hex digits into one byte ("0a" gives 10); an odd trailing digit is
     * dropped because the length is halved downward.
     */
    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void cryptMatchesTheKnownVector() {
        byte[] plain = bytes("00112233445566778899aabbccddeeff");
        byte[] cipher = bytes("69c4e0d86a7b0430d8cdb78070b4c55a");
        assertArrayEquals(cipher, CipherUtil.crypt(plain, KEY, CipherUtil.MODE_ENCRYPT));
        assertArrayEquals(plain, CipherUtil.crypt(cipher, KEY, CipherUtil.MODE_DECRYPT));
    }

    @Test
    public void cryptCtrUsesSuccessiveCounterBlocks() {
        byte[] zeros = new byte[20];
        byte[] out = new byte[20];
        CipherUtil.cryptCtr(zeros, out, KEY, 20);
        // Two 16-byte counter blocks, 0 and 1, encrypted in one call; only the first 20 keystream
        // bytes are compared, since the input is 20 bytes long.
        byte[] counters = new byte[32];
        counters[31] = 1;
        byte[] keystream = CipherUtil.crypt(counters, KEY, CipherUtil.MODE_ENCRYPT);
        assertArrayEquals(java.util.Arrays.copyOf(keystream, 20), out);
        byte[] back = new byte[20];
        CipherUtil.cryptCtr(out, back, KEY, 20);
        assertArrayEquals(zeros, back);
    }
}
