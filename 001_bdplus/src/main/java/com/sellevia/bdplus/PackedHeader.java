/*
 * Holds two bytes, each split into a 3-bit high part and a 5-bit low part, and rebuilds them with
 * pack or packShort.
 */
package com.sellevia.bdplus;

class PackedHeader {
  protected final int firstHigh;
  protected final int firstLow;
  protected final int secondHigh;
  protected final int secondLow;
  protected static final int KIND = 2;

  protected PackedHeader(final byte[] v) {
    // For example, 0x4A gives a high part of 2 and a low part of 10.
    firstHigh = (v[0] & 0xFF) >>> 5;
    firstLow = (v[0]) & 0x1F;
    secondHigh = (v[1] & 0xFF) >>> 5;
    secondLow = (v[1]) & 0x1F;
  }

  protected PackedHeader(final int firstHigh, final int firstLow,
    final int secondHigh, final int secondLow) {
    this.firstHigh = firstHigh; this.firstLow = firstLow;
    this.secondHigh = secondHigh; this.secondLow = secondLow;
  }

  protected PackedHeader(final short v) {
    this(new byte[] {
      (byte) (v >>> 8),
      (byte) v
    });
  }

  protected byte[] pack() {
    byte[] v = new byte[2];
    // Callers must keep each high part below 8 and each low part below 32, or the parts overlap or
    // get cut by the byte cast.
    v[0] = (byte) ((firstHigh << 5) | firstLow);
    v[1] = (byte) ((secondHigh << 5) | secondLow);
    return v;
  }

  protected short packShort() {
    final byte[] v = pack();
    return (short) ((v[0] << 8) | (v[1] & 0xFF));
  }

  /**
   * Exchanges the two halves, so a header packed as 0x4A,0x21 becomes 0x21,0x4A.
   */
  protected PackedHeader swap() {
    return new PackedHeader(secondHigh, secondLow, firstHigh, firstLow);
  }

  public String toString() {
    return "";
  }

}
