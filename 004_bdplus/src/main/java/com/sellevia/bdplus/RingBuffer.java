package com.sellevia.bdplus;

/**
 * RingBuffer class is a simple fixed size circular byte buffer.
 */
class RingBuffer {
  /**
   * Both positions only move forward and wrap to 0; equal positions mean there is no unread data.
   */
  private int readPos;
  private int writePos;
  /** The max capacity of this ring buffer. */
  private static final int CAPACITY = 2048;
  /** Actual data buffer */
  private byte[] buffer = new byte[CAPACITY];

  /**
   * Constructor.
   */
  RingBuffer() {
    readPos = 0;
    writePos = 0;
  }

  /**
   * Constructor with initial byte array
   * @param initial Byte array to start the buffer
   */
  RingBuffer(byte[] initial) {
    this();
    try {
      // The size check runs before any copy, so an initial array longer than 2048 bytes leaves the
      // buffer empty instead of failing the constructor.
      write(initial);
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * Get the capacity in bytes of this ring buffer.
   * @return Capacity in byte array length that the ring buffer can handle.
   */
  protected int capacity() {
    return CAPACITY;
  }

  /**
   * Write the given byte array to the buffer
   * @param data byte array to write
   * @throws IllegalArgumentException If the length of <code>data</code> exceeds the free space.
   */
  protected void write(byte[] data) throws IllegalArgumentException {
    writeCount(data, data.length);
  }

  /**
   * Write a given sized portion of the given data to the ring buffer.
   * @param data Byte array to write.
   * @param len Size of portion of <code>data</code> to actually write.
   * @throws IllegalArgumentException If the size of this sized <code>byte[]</code> operation
   *         will exceed the free space of the <code>RingBuffer</code>
   */
  protected void writeCount(byte[] data, int len) throws IllegalArgumentException {
    int src = 0;
    if (0 < len) {
      // Equal positions read as empty, so once readPos has moved one byte must stay free.
      if (len > CAPACITY - available() - (readPos > 0 ? 1 : 0)) {
        // Thrown before anything is copied, so a rejected write leaves the buffer and writePos
        // unchanged.
        throw new IllegalArgumentException();
      }
      if (writePos + len > CAPACITY) {
        // If we cannot write the entire buffer in the remaining
        // space, then break the buffer into two copy operations.
        int chunk = (CAPACITY - writePos);
        // Example: writePos 2000 and len 100 put 48 bytes at the end, then 52 bytes from index 0,
        // leaving writePos at 52.
        System.arraycopy(data, src, buffer, writePos, chunk);
        writePos = 0;
        len -= chunk;
        src += chunk;
      }
      // do the actual copy operation, this will copy the entire
      // buffer or the remaining portion of the buffer after wrapping
      System.arraycopy(data, src, buffer, writePos, len);
      writePos += len;
    }
  }

  /**
   * Read all of the bytes in the buffer
   * @return Byte array of entire RingBuffer.
   */
  protected byte[] readAll() {
    // Consumes everything unread, leaving readPos at writePos.
    return read(available());
  }

  /**
   * Read the given length of the buffer into the a byte array
   * and return it.
   * @param len Size to read.
   * @return byte array of requested size of the buffer.
   */
  protected byte[] read(int len) {
    int dst = 0;
    // by default, we return an empty byte array (if no data is in stream)
    byte[] bytes = new byte[0];
    // how much actual data do we have? return it all
    int a = available();
    if (a == 0) {
      return bytes;
    }
    // return the smallest chunk of len and available data
    bytes = new byte[Math.min(a, len)];
    // if the read position is right of write position, then wrap around
    // is implied (safe)
    if (readPos > writePos) {
      // Wrapped case: first take the bytes from readPos to the end of the array, then wrap readPos
      // to 0 so the second step can continue from the start.
      int chunk = Math.min(len, CAPACITY - readPos);
      System.arraycopy(buffer, readPos, bytes, dst, chunk);
      dst += chunk;
      len -= chunk;
      readPos += chunk;
      if (readPos == CAPACITY) {
        readPos = 0;
      }
    }
    // we know the read position must be left of the write position at this
    // point, so copying up to the write position is ok
    if (readPos <= writePos) {
      // len was reduced by the first copy; chunk is also bounded by writePos, so the total never
      // exceeds the min(a, len) array allocated above.
      if (len > 0) {
        // get only as much as we have left in the stream
        int chunk = Math.min(len, writePos - readPos);
        System.arraycopy(buffer, readPos, bytes, dst, chunk);
        readPos += chunk;
        dst += chunk;
      }
    }
    return bytes;
  }

  /**
   * Skip an amount, then read a given length from the buffer.
   * @param skip Amount to skip along buffer.
   * @param len Size of buffer segment from current position to also return.
   */
  protected byte[] skipAndRead(int skip, int len) {
    int pos = readPos;
    // Advances one byte at a time, wrapping at CAPACITY, and stops once it reaches writePos.
    for (; skip > 0; --skip) {
      if (pos == writePos) {
        break;
      }
      pos++;
      if (pos == CAPACITY) {
        pos = 0;
      }
    }
    readPos = pos;
    return read(len);
  }

  /**
   * Calcuate the amount of available bytes in the buffer.
   * @return Size in bytes of available content in the ring buffer.
   */
  protected int available() {
    if (readPos <= writePos) {
      return (writePos - readPos);
    } else {
      // Wrapped count. Example: readPos 2000 and writePos 52 give 2048 - 2000 + 52 = 100 bytes.
      return (CAPACITY - readPos + writePos);
    }
  }

  /**
   * Reset the read and write pointers back to zero, effectively
   * clearing out the buffer.
   */
  protected void reset() {
    readPos = 0;
    writePos = 0;
  }

  /**
   * Basic toString method, always returns an empty string.
   */
  public String toString() {
    return "";
  }
}
