package com.sellevia.bdplus;

import java.util.Arrays;

/**
 * The CtrCipher class is an implementation of counter (CTR) mode, it
 * XORs data with the encrypted counter produced by the block cipher
 * passed into it.
 *
 */
final class CtrCipher {

  /** Underlying blockcipher for actual encryption */
  private BlockCipher cipher;
  /** Size/block-size of cipher */
  private int blockSize;
  /** 'Counter' component of scheme */
  private byte[] counter;
  /** encrypted form of above counter */
  private byte[] keystream;
  /** number of keystream bytes not used yet */
  private int remaining;

  /**
   * Constructor that attaches the underlying cipher for block
   * encryption and sizes the buffers to its block size.
   * @param cipher <code>BlockCipher</code> implementation
   */
  protected CtrCipher (BlockCipher cipher) {
    this.cipher = cipher;
    // All working buffers are sized to the cipher's block size.
    this.blockSize = cipher.blockSize();  
    counter = new byte[blockSize];
    Arrays.fill(counter, (byte)0x00);
    keystream = new byte[blockSize];
    Arrays.fill(keystream, (byte)0x00);
    // remaining 0 makes the first process call build a keystream block before using any bytes,
    // even without initCounter.
    remaining = 0;
  }

  /**
   * Initialize after the instance has been created, this sets the IV. 
   * <pre>keystream = E(IV), counter = IV</pre>
   * @param iv Initialization vector to set initial counter to, must be at least
   *           the block size of the cipher (not checked).
   */
  protected void initCounter(byte[] iv) {
    // copy the IV into the counter
    System.arraycopy(iv, 0, counter, 0, blockSize);
    // encrypt it into the keystream
    cipher.encrypt(iv, keystream);
    // The first keystream block is E(IV) while counter stays IV, so the next block uses IV + 1.
    remaining = blockSize;
  }

  /**
   * Process <sizeParm> number of bytes from the input array at <inOffset> and write the result
   * to the output array at <outOffset>. Does not check for any valid values.
   * @param in Input array to take input from
   * @param inOffset Start offset of the array to process data from
   * @param out Output array to copy the processed content to.
   * @param outOffset Start offset to copy de/encrypted data to.
   * @param sizeParm Size of the portion of <code>in</code> array to process and store in the output
   *        array just past <code>outOffset</code>.
   *        
   */
  protected void process(byte in[], int inOffset, byte out[], int outOffset, int sizeParm) {
    int count = sizeParm;
    int used = blockSize - remaining;
    int iOffset = 0;
    // The >= test builds a new block as soon as the current one is used up, so remaining stays
    // between 1 and blockSize. Example: block 16, remaining 16, 20 bytes: 16 from this block, 4
    // from the next, 12 left.
    while (count >= remaining) {
      // Phase 1 - use up the remaining keystream bytes
      for (int i = 0; i < remaining; ++i) {
        out[outOffset + iOffset + i] = (byte)(in[inOffset + iOffset + i] ^ keystream[used + i]);
      }
      count -= remaining;
      iOffset += remaining;
      // Phase 2 - increment the counter as a big endian integer
      for (int i = blockSize - 1; i >= 0; --i) {
        // Carry toward the front. Example: last two bytes 0x00 0xFF become 0x01 0x00.
        if ((++counter[i] & 0xFF) != 0) {
          break;
        }
      }
      // encrypt the counter and reset our position in the keystream
      cipher.encrypt(counter, keystream);
      remaining = blockSize;
      used = 0;
    }
    // phase 3 - XOR the rest of the data with the keystream
    for (int i = 0; i < count; ++i) {
      // Each byte is read before it is written, so in and out may be the same array at the same
      // offset.
      out[outOffset + iOffset + i] = (byte)(in[inOffset + iOffset + i] ^ keystream[used + i]);
    }
    // record the amount used
    remaining -= count;
  }

  /**
   * Return the checksum. For CTR mode, there is none.
   * @return Always returns null
   */
  protected byte[] getChecksum() {
    return null;
  }

  /**
   * Wipe the counter and keystream.
   */
  protected void finalize() {
    Arrays.fill(counter, (byte)0x00);
    Arrays.fill(keystream, (byte)0x00);
  } 

}
