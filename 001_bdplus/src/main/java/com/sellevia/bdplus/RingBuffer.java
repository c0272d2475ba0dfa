/*
 * A synchronized byte FIFO over a power-of-two array, with readPos and writePos wrapped by mask.
 * Writes grow the array as needed, and reads shrink it back toward the starting capacity. One slot
 * is kept free, so equal positions mean empty.
 */
package com.sellevia.bdplus;

final class RingBuffer
{
    private static final int BUFFER_BASE = 256;
    /**
     * Minimum array size; ensureCapacity never shrinks the array below it.
     */
    private int capacity;
    private int readPos;
    private int writePos;
    private byte[] buffer;
    private int mask;
    
    RingBuffer() {
        this(255);
    }
    
    /**
     * The extra byte is the free slot, so the default 255 gives roundUpPow2(256) = 256.
     */
    RingBuffer(final int size) {
        this.readPos = 0;
        this.writePos = 0;
        this.capacity = roundUpPow2(size + 1);
        this.buffer = new byte[this.capacity];
        this.mask = this.buffer.length - 1;
    }
    
    /**
     * Counts the bits of value-1, then shifts 1 left that many times: 256 gives 256, 257 gives
     * 512, and any value of 1 or less gives 1.
     */
    private static int roundUpPow2(int value) {
        int bits = 0;
        --value;
        while (value > 0) {
            ++bits;
            value >>= 1;
        }
        int result = 1;
        for (int j = 0; j < bits; ++j) {
            result <<= 1;
        }
        return result;
    }
    
    /**
     * Adds one byte for the free slot, never goes below capacity, and reallocates only when the
     * rounded size differs, copying the live bytes to the front. Example: 10 bytes left in a 512
     * array with capacity 256 need 11, which rises to 256, so the array shrinks to 256.
     */
    private void ensureCapacity(int needed) {
        ++needed;
        if (needed < this.capacity) {
            needed = this.capacity;
        }
        if (needed == this.buffer.length) {
            return;
        }
        final int newSize = roundUpPow2(needed);
        if (newSize == this.buffer.length) {
            return;
        }
        final byte[] buffer = new byte[newSize];
        int count = 0;
        for (int i = this.readPos; i != this.writePos; i = (i + 1 & this.mask)) {
            buffer[count] = this.buffer[i];
            ++count;
        }
        this.readPos = 0;
        this.writePos = count;
        this.buffer = buffer;
        this.mask = this.buffer.length - 1;
    }
    
    public synchronized void clear() {
        this.readPos = 0;
        this.writePos = 0;
        this.ensureCapacity(0);
    }
    
    public synchronized int length() {
        // The masked difference handles wrap-around: with mask 255, readPos 250 and writePos 4, (4
        // - 250) & 255 = 10.
        return this.writePos - this.readPos & this.mask;
    }
    
    public synchronized boolean isEmpty() {
        return this.writePos == this.readPos;
    }
    
    public synchronized byte[] read() {
        return this.read(this.length());
    }
    
    public synchronized byte[] read(final int count) {
        final int min = Math.min(this.length(), count);
        if (min <= 0) {
            return new byte[0];
        }
        final byte[] result = new byte[min];
        for (int i = 0; i != min; ++i) {
            result[i] = this.buffer[this.readPos];
            this.readPos = (this.readPos + 1 & this.mask);
        }
        this.ensureCapacity(this.length());
        return result;
    }
    
    public synchronized int readInt() {
        // Big-endian, the same byte order writeInt uses.
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value = (value << 8 | (0xFF & this.buffer[this.readPos]));
            this.readPos = (this.readPos + 1 & this.mask);
        }
        this.ensureCapacity(this.length());
        return value;
    }
    
    public synchronized void writeInt(final int value) {
        this.ensureCapacity(this.length() + 4);
        for (int i = 3; i >= 0; --i) {
            this.buffer[this.writePos] = (byte)(0xFF & value >> 8 * i);
            this.writePos = (this.writePos + 1 & this.mask);
        }
    }
    
    public void write(final byte[] data) {
        this.write(data, data.length);
    }
    
    /**
     * Writes only data[0..count) and grows the array first, so the loop never overruns unread
     * bytes.
     */
    public synchronized void write(final byte[] data, final int count) {
        if (count == 0) {
            return;
        }
        this.ensureCapacity(this.length() + count);
        for (int i = 0; i < count; ++i) {
            this.buffer[this.writePos] = data[i];
            this.writePos = (this.writePos + 1 & this.mask);
        }
    }
    
    public synchronized String toString() {
        return super.toString();
    }
}
