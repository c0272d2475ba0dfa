/*
 * Strips the two-byte packed header from each reassembled message and forwards both parts to the
 * router.
 */
package com.sellevia.bdplus;

class MessageDispatcher {

	private MessageRouter sink;

	protected MessageDispatcher(final MessageRouter sink) {
		this.sink = sink;
	}

	protected boolean handleMessage(final byte[] buffer) {
		final PackedHeader header = new PackedHeader(buffer);
		// assumes all messages are larger than 2 bytes
		final byte[] msg = new byte[buffer.length - 2];
		System.arraycopy(buffer, 2, msg, 0, buffer.length - 2);
		try {
			forwardMessage(header, msg);
		} catch (Exception e) {
			// Router exceptions are swallowed and reported only as false.
			return false;
		}
		return true;
	}

	private void forwardMessage(final PackedHeader header, final byte[] msg) {
		sink.sendMsg(header, msg);
	}
}
