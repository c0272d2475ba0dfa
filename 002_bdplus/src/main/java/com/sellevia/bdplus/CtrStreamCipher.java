/*
 * Turns a 16-byte block encryptor into a counter-mode stream cipher. setIv copies the IV into the
 * counter and encrypts it to produce the first keystream block. process XORs data with the
 * keystream, and each time a block is used up it increments the counter and encrypts the next
 * block. A partly used block carries over to the next process call. finalize zeroes the counter
 * and keystream.
 */
package com.sellevia.bdplus;

import java.util.Arrays;

public final class CtrStreamCipher {
	private CipherBase blockEncryptor;
	private int blockSize;
	private byte[] counter;
	private byte[] keystream;
	private int keystreamRemaining;

	public CtrStreamCipher(CipherBase encryptor) {
		blockEncryptor = encryptor;
		blockSize = 16;
		counter = new byte[blockSize];
		Arrays.fill(counter, (byte) 0);
		keystream = new byte[blockSize];
		Arrays.fill(keystream, (byte) 0);
		keystreamRemaining = 0;
	}


	public final void setIv(byte[] mLocalIv) {
		System.arraycopy(mLocalIv, 0, counter, 0, blockSize);
		blockEncryptor.encrypt(mLocalIv, keystream);
		keystreamRemaining = blockSize;
	}


	public final void process(byte[] input, int length, byte[] output) {
		int start = blockSize - keystreamRemaining;
		int off = 0;
		// The condition uses >= so that input ending exactly on a block boundary still moves on to
		// a fresh block. For example, 16 bytes after setIv leave keystreamRemaining at 16.
		while(length >= keystreamRemaining){
			for (int i = 0; i < keystreamRemaining; i++)
				output[off+i] = (byte) (input[off+i] ^ keystream[start+i]);
			length -= keystreamRemaining;
			off += keystreamRemaining;

			// The counter is incremented as a big-endian 128-bit number. For example, a trailing
			// 0x00 0xFF becomes 0x01 0x00.
			for (int i = blockSize - 1; i >= 0 && (++(counter[i]) & 0xff) == 0; i--);

			blockEncryptor.encrypt(counter, keystream);
			keystreamRemaining = blockSize;
			start = 0;
		}
		for(int i = 0; i < length; i++){
			output[off+i]= (byte) (input[off+i] ^ keystream[start+i]);
		}
		// What is left of the block is kept for the next call. For example, after 20 bytes the
		// next call starts at offset 4 with 12 bytes remaining.
		keystreamRemaining -= length;
	}

	public final void finalize() {
		Arrays.fill(counter, (byte) 0);
		Arrays.fill(keystream, (byte) 0);
	}
}
