/*
 * Turns a block transform into a counter-mode keystream. setCounter loads a counter and its
 * encrypted block, and process XORs input with that keystream, encrypting the next counter value
 * whenever a block is used up, so one call serves for both encryption and decryption.
 */
package com.sellevia.bdplus;

import java.util.Arrays;

/* counter-mode keystream over a block transform */
final class CtrCipher
{
	protected CtrCipher(AbstractChannel cipher)
	{
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.counter = new byte[blockSize];
		Arrays.fill(counter, (byte)0x00);
		this.keystream = new byte[blockSize];
		Arrays.fill(keystream, (byte)0x00);		
		this.keystreamPos = 0;
	}
	
	protected void setCounter(byte counterValue[])
	{
		System.arraycopy(counterValue, 0, counter, 0, blockSize); 
		cipher.encrypt(counterValue, keystream);
		// keystreamPos counts the unused keystream bytes, so the block made from the given counter
		// value is used before any increment.
		keystreamPos = blockSize;
	}
	
	protected void process(byte[] input, int inpos, byte[] output, int outpos, int length)
	{
		// available is the offset of the first unused keystream byte. With blockSize 16,
		// keystreamPos 16 and length 20, the loop XORs 16 bytes and makes a new block, then the
		// tail XORs 4 more, leaving keystreamPos 12 so the next call starts at offset 4.
		int available = blockSize - keystreamPos;
		int processed = 0;
		
		while(length >= keystreamPos)
		{
			for(int i=0; i<keystreamPos; i++)
			{
				output[outpos+processed+i] = (byte)(input[inpos+processed+i] ^ keystream[available+i]);
			}
			
			length -= keystreamPos;
			processed += keystreamPos;

			/* big-endian counter increment */
			for(int i=blockSize-1; i>=0; i--)
			{
				// A byte that wraps to zero carries into the byte before it, so ...00 FF becomes
				// ...01 00.
				counter[i] = (byte)(counter[i]+1);
				if((counter[i] & 0x00ff) != 0)
					break;
			}
			cipher.encrypt(counter, keystream);
			keystreamPos = blockSize;
			available = 0;
		}
		
		for(int i=0; i<length; i++)
		{
			output[outpos+processed+i] = (byte)(input[inpos+processed+i] ^ keystream[available+i]);
		}
		keystreamPos -= length;
	}
	
	protected byte[] getState()
	{
		return null;
	}
	
	protected void finalize()
	{
		Arrays.fill(counter, (byte)0x00);
		Arrays.fill(keystream, (byte)0x00);		
	}

	private AbstractChannel cipher;
	private int blockSize;
	private byte counter[];
	private byte keystream[];
	private int keystreamPos;
}
