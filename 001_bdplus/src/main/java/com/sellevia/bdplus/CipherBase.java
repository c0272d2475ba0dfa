/*
 * Declares a cipher with fixed block and key sizes that transforms a byte range in place or
 * between two arrays, and subclasses supply every step.
 */
package com.sellevia.bdplus;

abstract class CipherBase {

  static final int MODE_ONE = 1;
  static final int MODE_TWO = 2;
  static final int MODE_THREE = 3;

  abstract int getBlockSize();
  abstract int getKeySize();

  abstract void processRange(byte[] m, int pos, int len)
    throws java.lang.RuntimeException;

  abstract void encrypt(byte[] c, byte[] p);
  abstract void decrypt(byte[] c, byte[] p);

  protected abstract void finalize();

}
