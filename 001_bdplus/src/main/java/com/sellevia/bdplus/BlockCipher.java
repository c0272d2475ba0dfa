package com.sellevia.bdplus;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 128-bit block cipher (16-byte blocks) that the disc's code and messages
 * are encrypted with; the block work is done by the JDK's AES.
 */
final class BlockCipher extends CipherBase {

  private static final int BLOCK_SIZE = 16;

  private SecretKeySpec key;

  /**
   * @param key  the key bytes
   * @param bits the key length in bits, 128
   */
  void setKey(byte[] key, int bits) {
    this.key = new SecretKeySpec(key, 0, bits / 8, "AES");
  }

  int getBlockSize() {
    return BLOCK_SIZE;
  }

  int getKeySize() {
    return BLOCK_SIZE;
  }

  /** Encrypts the whole blocks of the range in place. */
  void processRange(byte[] m, int pos, int len) {
    run(Cipher.ENCRYPT_MODE, m, pos, len, m, pos);
  }

  /** Encrypts the whole blocks of c into p. */
  void encrypt(byte[] c, byte[] p) {
    run(Cipher.ENCRYPT_MODE, c, 0, c.length, p, 0);
  }

  /** Decrypts the whole blocks of c into p. */
  void decrypt(byte[] c, byte[] p) {
    run(Cipher.DECRYPT_MODE, c, 0, c.length, p, 0);
  }

  private void run(int mode, byte[] in, int pos, int len, byte[] out, int outPos) {
    try {
      Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
      aes.init(mode, key);
      aes.doFinal(in, pos, len - len % BLOCK_SIZE, out, outPos);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  protected void finalize() {
    key = null;
  }
}
