package com.sellevia.bdplus;

class ArcFourCipher {

	private byte[] sbox = new byte[256];
	private int index = 0;
	private int j;
	private int count;

	ArcFourCipher(byte[] seed) {
		for (; index < sbox.length; index++) {
			sbox[index] = (byte)index;
		}

		j = 0;
		for (index = 0; index < sbox.length; index++) {
			j = j + sbox[index] + (seed[index % seed.length] & 0xff);
			j = j & 0xff;
			byte t = sbox[index];
			sbox[index] = sbox[j];
			sbox[j] = t;
		}
		index = 0;
		j     = 0;
		count = 0;
	}

	ArcFourCipher(byte[] seed, int state) {
		this(seed);
		skip(state);
	}

	protected final int getCount() {
		return count;
	}

	protected final void skip(int n) {
		while (n-- != 0) nextKeyByte();
	}

	final void process(byte[] in, int off, byte[] out, int off2, int len) {
		for (int i = 0; i < len; i++) {
			out[off2 + i] = (byte)(in[off + i] ^ nextKeyByte());
		}
	}

	private final byte nextKeyByte() {
		index = 0xff & (index + 1);
		j = 0xff & (j + sbox[index]);
		byte temp = sbox[j];
		sbox[j] = sbox[index];
		sbox[index] = temp;
		count++;
		int ki = 0xff & (temp + sbox[j]);
		byte result = sbox[ki];
		return result;
	}

	protected final void finalize() {
		for (index = 0; index < sbox.length; index++) {
			sbox[index] = (byte)index;
		}
		j     = 0;
		index = 0;
	}
}
