package com.sellevia.bdplus;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 128-bit block cipher (16-byte blocks) that the disc's code and messages
 * are encrypted with; the block work is done by the JDK's AES.
 */
final class StreamCipher extends AbstractChannel {

	private static final int BLOCK_SIZE = 16;

	private SecretKeySpec key;

	/**
	 * @param key  the key bytes
	 * @param bits the key length in bits, 128
	 */
	void setKey(byte[] key, int bits) {
		this.key = new SecretKeySpec(key, 0, bits / 8, "AES");
	}

	/** The block size, as CtrCipher reads it. */
	int getBlockSize() {
		return BLOCK_SIZE;
	}

	/** The key size in bytes. */
	int getKeySize() {
		return BLOCK_SIZE;
	}

	/** Encrypts the whole blocks of the range in place. */
	void processRange(byte[] data, int offset, int size) {
		run(Cipher.ENCRYPT_MODE, data, offset, size, data, offset);
	}

	/** Encrypts the whole blocks of src into dest. */
	void encrypt(byte[] src, byte[] dest) {
		run(Cipher.ENCRYPT_MODE, src, 0, src.length, dest, 0);
	}

	/** Decrypts the whole blocks of src into dest. */
	void decrypt(byte[] src, byte[] dest) {
		run(Cipher.DECRYPT_MODE, src, 0, src.length, dest, 0);
	}

	private void run(int mode, byte[] in, int pos, int len, byte[] out, int outPos) {
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(mode, key);
			aes.doFinal(in, pos, len - len % BLOCK_SIZE, out, outPos);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	protected void finalize() {
		key = null;
	}
}
