/*
 * Builds a byte array by writing big-endian values through a DataOutputStream that sits on an
 * in-memory buffer, and each write method discards any IOException. toByteArray must be the final
 * call, because it closes both streams and sets them to null.
 */
package com.sellevia.bdplus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ByteBufferWriter {
  void writeByte(final int value) {
    try {
      out.writeByte(value);
    }
    catch (IOException e) {
    }
  }

  /**
   * Writes the low 16 bits of value, high byte first.
   */
  void writeShort(final int value) {
    try {
      out.writeShort(value);
    }
    catch (IOException e) {
    }
  }

  void writeInt(final int value) {
    try {
      out.writeInt(value);
    }
    catch (IOException e) {
    }
  }

  void writeBytes(final byte[] bytes, final int pos, final int len) {
    try {
      out.write(bytes, pos, len);
    }
    catch (IOException e) {
    }
  }

  byte[] toByteArray() {
    byte[] bytes = bf.toByteArray();
    try {
      out.close();
      bf.close();
      out = null; bf = null;
    }
    catch (IOException e) {
    }
    return bytes;
  }

  private ByteArrayOutputStream bf = new ByteArrayOutputStream();
  private DataOutputStream out = new DataOutputStream(bf);

}
