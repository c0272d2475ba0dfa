/*
 * RC4 stream cipher: the constructor runs the key schedule, and every process method XORs data
 * with the next keystream bytes. Encrypting and decrypting are therefore the same call, and the
 * stream position carries across calls, with count holding the number of keystream bytes used.
 */
package com.sellevia.bdplus;

class Rc4Cipher {

  private byte[] sbox = new byte[256];
  private int index = 0;
  private int swapIndex;
  private int count;

  Rc4Cipher(final byte[] key) {
    for (index = 0; index < 256; index++) {
      sbox[index] = (byte) index;
    }
    swapIndex = 0;
    for (index = 0; index < 256; index++) {
      // The signed sbox byte still gives the right sum, because the & 0xFF keeps only its value
      // modulo 256.
      swapIndex =
        (swapIndex + sbox[index] +
        (key[index % key.length] & 0xFF))
        & 0xFF;
      byte tmp = sbox[index];
      sbox[index] = sbox[swapIndex];
      sbox[swapIndex] = tmp;
    }
    index = 0;
    swapIndex = 0;
    count = 0;
  }

  Rc4Cipher(final byte[] key, final int skip) {
    this(key);
    // Only the low 16 bits of skip are used, so at most 65535 keystream bytes are discarded.
    skip(skip & 0xFFFF);
  }

  protected final int getCount() {
    return count;
  }

  protected final void skip(int skip) {
    while (skip-- != 0) getByte();
  }

  final void processRange
    (final byte[] in, final int ip, final byte[] out, final int op, final int l) {
    for (int x = 0; x < l; x++) {
      out[op + x] = (byte) (in[ip + x] ^ getByte());
    }
  }

  final void process(final byte[] in, final byte[] out) {
    for (int x = 0; x < in.length; x++) {
      out[x] = (byte) (in[x] ^ getByte());
    }
  }

  final void processInPlace(final byte[] data) {
    for (int x = 0; x < data.length; x++) {
      data[x] = (byte) (data[x] ^ getByte());
    }
  }

  private final byte getByte() {
    index = (index + 1) & 0xFF;
    swapIndex = (swapIndex + sbox[index]) & 0xFF;
    byte tmp = sbox[swapIndex];
    sbox[swapIndex] = sbox[index];
    sbox[index] = tmp;
    count += 1;
    // The signed sum is masked back into 0-255 before it is used as an index.
    return sbox[(sbox[swapIndex] + tmp) & 0xFF];
  }

  /**
   * Resets the table to the identity and both indices to zero, but leaves count unchanged.
   */
  protected final void finalize() {
    for (index = 0; index < 256; index++) {
      sbox[index] = (byte) index;
    }
    swapIndex = 0; index = 0;
  }
}
