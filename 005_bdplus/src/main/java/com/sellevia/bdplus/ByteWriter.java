package com.sellevia.bdplus;

class ByteWriter {
	private java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
	private java.io.DataOutputStream out = new java.io.DataOutputStream(buffer);

	void writeByte(int b) {
		try {
			out.writeByte(b);
		} catch (java.io.IOException ex) {}
	}

	void writeShort(int s) {
		try {
			out.writeShort(s);
		} catch (java.io.IOException ex) {}
	}

	void writeInt(int i) {
		try {
			out.writeInt(i);
		} catch (java.io.IOException ex) {}
	}

	void writeBytes(byte[] b, int offset, int length) {
		try {
			out.write(b, offset, length);
		} catch (java.io.IOException ex) {}
	}

	byte[] toByteArray() {
		byte[] b = buffer.toByteArray();

		try {
			out.close();
			buffer.close();
			out = null;
			buffer = null;
		} catch (java.io.IOException ex) {}
		return b;
	}
}
