package com.sellevia.bdplus;

/**
 * Decrypts the disc's class: the block cipher in counter mode from a zero counter.
 */
class BlockDecryptor {
  static void decrypt(byte[] in, byte[] out, byte[] key, int length) {
    BlockCipher cipher = new BlockCipher();
    cipher.setKey(key, 128);
    CtrCipher ctr = new CtrCipher(cipher);
    ctr.initCounter(new byte[16]);
    ctr.process(in, 0, out, 0, length);
  }
}
