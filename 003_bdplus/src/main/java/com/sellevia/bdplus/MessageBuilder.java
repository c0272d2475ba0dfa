/*
 * Collects bytes in a growing buffer and returns them as one array, with each int written most
 * significant byte first.
 */
package com.sellevia.bdplus;

import java.io.ByteArrayOutputStream;

/**
 * Builds a message payload, numbers big-endian.
 */
class MessageBuilder {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  void writeByte(int b) {
    out.write(b);
  }

  void writeInt(int v) {
    // ByteArrayOutputStream.write keeps only the low eight bits, so each shift picks one byte:
    // 0x01020304 is written as 01 02 03 04.
    writeByte(v >>> 24);
    writeByte(v >>> 16);
    writeByte(v >>> 8);
    writeByte(v);
  }

  void writeBytes(byte[] b, int offset, int length) {
    out.write(b, offset, length);
  }

  byte[] build() {
    return out.toByteArray();
  }
}
