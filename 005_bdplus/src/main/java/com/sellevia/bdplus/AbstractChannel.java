package com.sellevia.bdplus;

abstract class AbstractChannel {

	static final int TYPE_ONE = 1;
	static final int TYPE_TWO = 2;
	static final int TYPE_THREE = 3;

	abstract int available();

	abstract int getAddress();

	abstract void write(byte[] data, int offset, int size) throws RuntimeException;

	abstract void encrypt(byte[] src, byte[] dest);

	abstract void decrypt(byte[] src, byte[] dest);

	protected abstract void finalize();

}
