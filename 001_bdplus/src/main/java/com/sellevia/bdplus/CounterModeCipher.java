/*
 * Encrypts a counter block with the wrapped cipher to make a keystream and XORs it into data, so
 * one method serves both encryption and decryption. initCounter must be called before process.
 * After that, counter, keystream and keyPos carry over between process calls, so a stream can be
 * fed in pieces of any size.
 */
package com.sellevia.bdplus;

import java.util.Arrays;

final class CounterModeCipher
{
    private CipherBase cipher;
    private int blockSize;
    private byte[] counter;
    private byte[] keystream;
    /**
     * Number of keystream bytes still unused at the end of the current block.
     */
    private int keyPos;
    
    protected CounterModeCipher(final CipherBase cipher) {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        Arrays.fill(this.counter = new byte[this.blockSize], (byte)0);
        Arrays.fill(this.keystream = new byte[this.blockSize], (byte)0);
        this.keyPos = 0;
    }
    
    protected void initCounter(final byte[] initialCounter) {
        System.arraycopy(initialCounter, 0, this.counter, 0, this.blockSize);
        this.cipher.encrypt(initialCounter, this.keystream);
        // The whole first encrypted block is marked unused; the counter itself is advanced only
        // once that block runs out.
        this.keyPos = this.blockSize;
    }
    
    /**
     * Worked example with a 16-byte block, keyPos 16 and length 20: the loop XORs 16 bytes,
     * advances and re-encrypts the counter, then the tail XORs 4 bytes from keystream offset 0 and
     * leaves keyPos 12 for the next call.
     */
    protected void process(final byte[] input, final int inOff, final byte[] output, final int outOff, int length) {
        // Offset of the first unused keystream byte; after the first refill the loop resets it to
        // 0.
        int keyOffset = this.blockSize - this.keyPos;
        int done = 0;
        while (length >= this.keyPos) {
            for (int j = 0; j < this.keyPos; ++j) {
                output[outOff + done + j] = (byte)(input[inOff + done + j] ^ this.keystream[keyOffset + j]);
            }
            length -= this.keyPos;
            done += this.keyPos;
            // big-endian increment of the counter block
            for (int k = this.blockSize - 1; k >= 0 && (++this.counter[k] & 0xFF) == 0; --k) {
            }
            this.cipher.encrypt(this.counter, this.keystream);
            this.keyPos = this.blockSize;
            keyOffset = 0;
        }
        for (int j = 0; j < length; ++j) {
            output[outOff + done + j] = (byte)(input[inOff + done + j] ^ this.keystream[keyOffset + j]);
        }
        this.keyPos -= length;
    }
    
    protected byte[] getKeystream() {
        return null;
    }
    
    protected void finalize() {
        Arrays.fill(this.counter, (byte)0);
        Arrays.fill(this.keystream, (byte)0);
    }
}
