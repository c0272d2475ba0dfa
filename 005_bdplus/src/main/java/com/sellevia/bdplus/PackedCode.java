/*
 * Holds a two-byte address as two halves, each a 3-bit group and a 5-bit value, and converts
 * between that form, the byte pair and a short; swap exchanges the halves to address a reply. For
 * example, bytes 0xA3 0x1E give group 5, value 3 and group 0, value 30, and toShort returns
 * 0xA31E.
 */
package com.sellevia.bdplus;

class PackedCode {
  protected PackedCode( byte[] code ) {
    this.group1 = (code[0] & 0xFF) >>> 5;
    this.value1 = code[0] & 0x1F;
    this.group2 = (code[1] & 0xFF) >>> 5;
    this.value2 = code[1] & 0x1F;
  }

  /**
   * Values are not masked, so groups must be 0 to 7 and values 0 to 31 for toBytes to round-trip.
   */
  protected PackedCode( int g1, int v1, int g2, int v2 ) {
    this.group1 = g1;
    this.value1 = v1;
    this.group2 = g2;
    this.value2 = v2;
  }

  protected PackedCode( short code ) {
    this( new byte[] { (byte)(code >>> 8), (byte)code } );
  }

  protected byte[] toBytes() {
    byte[] bytes = new byte[LENGTH];
    bytes[0] = (byte)((group1 << 5) | value1);
    bytes[1] = (byte)((group2 << 5) | value2);
    return bytes;
  }

  protected short toShort() {
    byte[] bytes = this.toBytes();
    return (short)((bytes[0] << 8) | (bytes[1] & 0xFF));
  }

  protected PackedCode swap() {
    return new PackedCode( this.group2, this.value2, this.group1, this.value1);
  }

  public String toString() {
    return "";
  }

  protected final int group1, value1, group2, value2;
  protected static final int LENGTH = 2;
} // PackedCode
