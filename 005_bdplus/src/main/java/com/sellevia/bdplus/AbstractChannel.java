package com.sellevia.bdplus;

abstract class AbstractChannel {

	static final int MODE_ONE = 1;
	static final int MODE_TWO = 2;
	static final int MODE_THREE = 3;

	abstract int getBlockSize();

	abstract int getKeySize();

	abstract void processRange(byte[] data, int offset, int size) throws RuntimeException;

	abstract void encrypt(byte[] src, byte[] dest);

	abstract void decrypt(byte[] src, byte[] dest);

	protected abstract void finalize();

}
