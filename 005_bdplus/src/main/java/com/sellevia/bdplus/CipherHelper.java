package com.sellevia.bdplus;

class CipherHelper {

	protected static final int MODE_ENCRYPT = 1;
	protected static final int MODE_DECRYPT = 2;

	protected static byte[] transformStream(byte[] src, byte[] key, int flags) {
		byte[] dest = new byte[src.length];

		StreamCipher cipher = new StreamCipher();
		cipher.setKey(key, 16 * 8);

		if (flags == MODE_ENCRYPT) {
			cipher.encrypt(src, dest);

		} else if (flags == MODE_DECRYPT) {
			cipher.decrypt(src, dest);
		}
		return dest;
	}


	protected static void encryptBlocks(byte[] src, byte[] dest, byte[] key, int size) {

		StreamCipher cipher = new StreamCipher();
		cipher.setKey(key, 16 * 8);

		CtrCipher trans = new CtrCipher(cipher);

		trans.setCounter(new byte[16]);
		trans.process(src, 0, dest, 0, size);
	}

}
