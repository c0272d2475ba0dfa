/*
 * Keeps up to 2048 bytes in a circular array. write appends at writePos, while read, readAll and
 * skipAndRead consume from readPos, and both positions wrap at the end.
 */
package com.sellevia.bdplus;

class RingBuffer
{
	RingBuffer()
	{
		readPos = 0;
		writePos = 0;
	}
	
	RingBuffer(byte[] bytes)
	{
		this();
		try
		{
			// Input longer than the buffer throws before any copying, which leaves the buffer
			// empty.
			write(bytes);
		}
		catch (IllegalArgumentException e)
		{
		}
	}
	
	protected int getCapacity()
	{
		return BUFFER_SIZE;
	}
	
	protected void write(byte[] bytes) throws IllegalArgumentException
	{
		writeCount(bytes, bytes.length);
	}
	
	protected void writeCount(byte[] bytes, int i) throws IllegalArgumentException
	{
		if(i > 0)
		{
			if(i > BUFFER_SIZE)
				throw new IllegalArgumentException();
			int j = 0;
			if(writePos + i > BUFFER_SIZE)
			{
				/* fill up to the end, then wrap to the start */
				j = BUFFER_SIZE - writePos;
				System.arraycopy(bytes, 0, buffer, writePos, j);
				writePos = 0;
				i -= j;
			}
			System.arraycopy(bytes, j, buffer, writePos, i);
			writePos += i;
		}
	}
	
	protected byte[] readAll()
	{
		return read(available());
	}
	
	protected byte[] read(int i)
	{
		int j = 0;
		byte[] bytes = new byte[0];
		int k = available();
		if(k == 0)
			return bytes;
		// The result holds min(available, i) bytes, and an empty buffer gives a zero-length array.
		byte[] bytes1 = new byte[Math.min(k, i)];
		if(readPos > writePos)
		{
			// Wrapped data is copied up to the end first. With readPos 2040 and writePos 12,
			// read(20) copies 8, wraps readPos to 0, then copies 12.
			int l = Math.min(i, BUFFER_SIZE - readPos);
			System.arraycopy(buffer, readPos, bytes1, j, l);
			j += l;
			i -= l;
			readPos += l;
			if(readPos == BUFFER_SIZE)
				readPos = 0;
		}
		if(readPos <= writePos && i > 0)
		{
			int i1 = Math.min(i, writePos - readPos);
			System.arraycopy(buffer, readPos, bytes1, j, i1);
			readPos += i1;
			j += i1;
		}
		return bytes1;
	}
	
	/**
	 * Skips up to i bytes, stopping at writePos, then reads at most j.
	 */
	protected byte[] skipAndRead(int i, int j)
	{
		int k = readPos;
		do
		{
			if(i <= 0 || k == writePos)
				break;
			i--;
			k++;
			if(k == BUFFER_SIZE)
				k = 0;
		} while(true);
		readPos = k;
		return read(j);
	}
	
	protected int available()
	{
		if(readPos <= writePos)
			return writePos - readPos;
		else
			return (BUFFER_SIZE - readPos) + writePos;
	}
	
	protected void clear()
	{
		// Only the positions reset; old bytes stay in the array.
		readPos = 0;
		writePos = 0;
	}
	
	public String toString()
	{
		return "";
	}
	
	private static final int BUFFER_SIZE = 2048;
	private byte buffer[] = new byte[BUFFER_SIZE];
	private int readPos;
	private int writePos;
}
