/*
 * Runs one 16-byte cipher pass over a buffer in either direction, or runs counter mode with a new
 * cipher and a new 16-byte counter on every call.
 */
package com.sellevia.bdplus;

class CipherUtil
{
    protected static final int MODE_ENCRYPT = 1;
    protected static final int MODE_DECRYPT = 2;
    
    /**
     * A mode value other than the two constants skips both branches and returns a zero-filled
     * array as long as data.
     */
    protected static byte[] crypt(final byte[] data, final byte[] key, final int mode) {
        final byte[] result = new byte[data.length];
        final BlockCipher cipher = new BlockCipher();
        cipher.setKey(key, 128);
        if (mode == MODE_ENCRYPT) {
            cipher.encrypt(data, result);
        }
        else if (mode == MODE_DECRYPT) {
            cipher.decrypt(data, result);
        }
        return result;
    }
    
    /**
     * A new cipher and counter are built on each call, so two calls with the same key produce the
     * same keystream from its first byte rather than continuing it; only input[0..length) is
     * processed.
     */
    protected static void cryptCtr(final byte[] input, final byte[] output, final byte[] key, final int length) {
        final BlockCipher cipher = new BlockCipher();
        cipher.setKey(key, 128);
        final CounterModeCipher counterModeCipher = new CounterModeCipher(cipher);
        counterModeCipher.initCounter(new byte[16]);
        counterModeCipher.process(input, 0, output, 0, length);
    }
}
