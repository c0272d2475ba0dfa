package com.sellevia.bdplus;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 128-bit block cipher (16-byte blocks) that CtrCipher runs in counter
 * mode; the block work is done by the JDK's AES.
 */
final class BlockCipher {

  private static final int BLOCK_SIZE = 16;

  private SecretKeySpec key;

  /**
   * @param key  the key bytes
   * @param bits the key length in bits, 128
   */
  void setKey(byte[] key, int bits) {
    this.key = new SecretKeySpec(key, 0, bits / 8, "AES");
  }

  int blockSize() {
    return BLOCK_SIZE;
  }

  /** Encrypts the whole blocks of in into out. */
  void encrypt(byte[] in, byte[] out) {
    try {
      Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, key);
      aes.doFinal(in, 0, in.length - in.length % BLOCK_SIZE, out, 0);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
