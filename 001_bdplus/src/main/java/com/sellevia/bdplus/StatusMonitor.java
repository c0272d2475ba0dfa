package com.sellevia.bdplus;

import org.bluray.bdplus.Status;
import org.bluray.bdplus.StatusListener;

/**
 * This is the main monitor that handles incoming and outgoing status messages.
 * There is only one instance of this class, and it is used by all xlets to
 * support communication with the BDPlus MVM.
 */
class StatusMonitor implements Runnable, StatusListener {
	private static final boolean DEBUG = false;

	private static StatusMonitor instance;

	// inbound, outbound ring buffer queues
	private final RingBuffer inbound = new RingBuffer(200);
	private final RingBuffer statusQueue = new RingBuffer(16);
	private final RingBuffer outbound = new RingBuffer(200);
	private int pendingLength = 0;

	private final Status status;
	private Thread thread;
	private int phase = 0; // 0x00 or 0x10
	private boolean awaitingAck = false; // waiting for command acknowledge
											// from
	// other end
	private boolean started = false; // true until the first status register
										// write has been sent
	private boolean resetRequested = false; // received reset from MVM
	private final Object lock = new Object();

	private Rc4Cipher sessionA;
	private final Rc4Cipher sessionB;

	private MessageDispatcher messageSink;
	private RandomMixer entropySink;
	private RandomMixer entropySource;

	private int lastFlags = 0;
	private int lastValue = 0;
	private int lastHeader = 0;
	private int lastPayloadWord = 0;

	private void reinitSession(final int keyId) {
		final byte[] key = new byte[8];
		MVLib.writeInt(key, 0, 0x059f7417);
		MVLib.writeInt(key, 4, 0x7d2741ac);
		sessionA = new Rc4Cipher(key, keyId);
	}

	private StatusMonitor(final MessageDispatcher messageSink,
			final int sessionAKey, final int sessionBKey) {
		status = Status.getInstance();
		thread = new Thread(this);
		this.messageSink = messageSink;
		entropySource = new RandomMixer();

		final byte[] key = new byte[8];

		reinitSession(sessionAKey);

		MVLib.writeInt(key, 0, 0xf8a55a88);
		MVLib.writeInt(key, 4, 0x13dcd5e9);
		sessionB = new Rc4Cipher(key, sessionBKey);
	}

	private void startListening() {
		status.addListener(this);
		thread.start();
	}

	static synchronized StatusMonitor getInstance(
			final MessageRouter vmMessageSink, final int statusReadNonce,
			final int statusWriteNonce) {
		if (instance == null) {
			instance = new StatusMonitor(new MessageDispatcher(vmMessageSink),
					statusReadNonce, statusWriteNonce);
			instance.startListening();
		}
		return instance;
	}

	public void close() {
		final Thread thread;
		synchronized (lock) {
			thread = this.thread;

			if (thread == null) {
				return;
			}
			if (!outbound.isEmpty()) {
				// clear out the outbound buffer, non-nicely-ish
				outbound.clear();
			}

			// signal the thread to close (synchronously) down
			this.thread = null;
			lock.notifyAll();
		}
		status.removeListener(this);
		try {
			thread.join(100);
			if (thread.isAlive()) {
				thread.interrupt();
				thread.join(500);
			}
			if (thread.isAlive()) {
			}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// save the session counters in registers
		MVLib.writeRegister(0xA3, sessionA.getCount());
		MVLib.writeRegister(0x5A, sessionB.getCount());

		messageSink = null;
		entropySink = null;
		entropySource = null;
		// a later getInstance starts a new monitor on the counters saved above
		synchronized (StatusMonitor.class) {
			instance = null;
		}
	}

	protected void finalize() throws Throwable {
		if (thread != null) {
		}
	}

	/**
	 * Registers the mixer that receives entropy from the status traffic.
	 */
	public void registerEntropySink(final RandomMixer rm) {
		synchronized (lock) {
			if (thread == null) {
				throw new RuntimeException("");
			}
			entropySink = rm;
		}
	}

	public void sendData(final PackedHeader header, final byte buf[])
			throws InterruptedException {
		final byte header_buf[] = header.pack();
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		synchronized (lock) {
			if (thread == null) {
				throw new RuntimeException("");
			}
			final int length = header_buf.length + buf.length;
			outbound.writeInt(length);
			outbound.write(header.pack());
			outbound.write(buf);
			lock.notifyAll();
		}
	}

	/**
	 * Runs the status exchange loop until the monitor is closed or the thread
	 * is interrupted.
	 */
	public void run() {
		started = true; // tell monitor that it's a new session (write to
		// MVM)
		try {
			runLoop();
		} catch (InterruptedException ie) {
		}
	}

	private void runLoop() throws InterruptedException {
		boolean doTimeout;
		boolean doResend;
		long now;
		long lastUpdateConfirm = System.currentTimeMillis();

		sendNextFrame();
		while (true) {
			doTimeout = false;
			doResend = false;
			synchronized (lock) {
				while (true) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					if (thread == null) {
						return; // closed
					}
					now = System.currentTimeMillis();

					if (!statusQueue.isEmpty()) {
						doTimeout = true;
						break;
					} else if (!awaitingAck
							&& (started || resetRequested || !outbound
									.isEmpty())) {
						// if there is a status change or we haven't gotten a
						// reply in a certain amount of time, then resend; if
						// we didn't send at all
						break;
					} else if ((now < lastUpdateConfirm + 1000L)
							&& (now >= lastUpdateConfirm)) {
						// wait out the rest of the second unless the clock
						// went backward
						lock.wait(lastUpdateConfirm + 1000L - now);
					} else {
						if (awaitingAck) {
							doResend = true;
							break;
						} else {
							break;
						}
					}
				}
			}
			if (doTimeout) {
				// new status received
				if (processStatus()) {
					lastUpdateConfirm = now;
					sendNextFrame();
				}
			} else if (doResend) {
				// reset timer and send status message , but don't pop
				// anything
				lastUpdateConfirm = now;
				resendStatus();
			} else {
				// reset timer and send status message
				lastUpdateConfirm = now;
				sendNextFrame();
			}
		}
	}

	private void sendStatusFrame(final int statusValue, final int data) {
		final boolean rewrite = (statusValue & 8) != 0;
		awaitingAck = true;
		if (!rewrite) {
			status.set(data);
		} else {
			if (data != lastValue) {
			}
		}
		lastFlags = statusValue;
		lastValue = data;
		status.send(statusValue);
	}

	public void receive(final int statusRegister) {
		final int statusValue = status.get();
		synchronized (lock) {
			statusQueue.writeInt(statusRegister);
			statusQueue.writeInt(statusValue);
			lock.notifyAll();
		}
	}

	private boolean processStatus() {
		final int cmd = statusQueue.readInt();
		final int secval = statusQueue.readInt();

		awaitingAck = false;
		if (entropySource != null) {
			entropySource.mixInt(cmd ^ 0xB01DFACE);
			entropySource.mixInt(secval ^ 0x0BAD5EED);
		}
		if (entropySink != null) {
			entropySink.mixInt(-secval ^ 0xCA11AB1E);
			entropySink.mixInt(-cmd ^ 0x0DEC0DED);
		}

		if ((cmd & 0x40) == 0x40) { // status register write
			final int keyId = (secval >>> 16) & 0xff00 | (secval & 0xff);
			if ((sessionA.getCount() & 0xffff) != keyId) {
				// if the counter doesn't match, session A is restarted
				reinitSession(keyId);
			}
			if ((cmd & 0x60) != 0x60) { // MVM response to a status
				// register read
				// send will send a new
				// status write
				resetRequested = true;
			}
			return true; // on timeout, send reply
		} else {
			if (((cmd & 0x10) == (lastHeader & 0x10)) && ((cmd & 0x08) != 0)) {
				// retransmit of the current frame is ignored
				if (((cmd & ~0xff) == (lastHeader & ~0xff))
						&& (secval != lastPayloadWord)) {
				}
				return true;
			}
		}

		// new frame
		lastHeader = cmd;
		lastPayloadWord = secval;

		final int length = cmd & 7;
		if (length == 0) {
			return false;
		}
		final byte[] transformed = new byte[length];
		long rawInputLong = 0; // cmd in low 32 bits, secval in high 32
		rawInputLong = cmd & 0xFFFFFFFFL
				| (secval & 0xFFFFFFFFL) << 32;

		for (int i = 0; i < length; i++) {
			rawInputLong = rawInputLong >>> 8;
			transformed[i] = (byte) rawInputLong;
		}

		// decrypt incoming register value
		sessionA.processInPlace(transformed);

		inbound.write(transformed);
		if ((cmd & 0x20) != 0) { // final chunk
			final byte[] data = inbound.read();

			messageSink.handleMessage(data); // deliver to local receiver
		}
		return true;
	}

	private void sendNextFrame() {
		if (started || resetRequested) {
			final int statusValue = (started ? 0x40 : 0x60)
					| (entropySource.nextInt() & 0xFFFFFF00);
			int data = sessionB.getCount() & 0xff
					| ((sessionB.getCount() & 0xff00) << 16);
			data |= entropySource.nextInt() & 0xffff00;
			started = false;
			resetRequested = false;
			sendStatusFrame(statusValue, data);
		} else {
			phase ^= 0x10;
			if (outbound.isEmpty()) {
				sendStatusFrame(phase | (entropySource.nextInt() & 0xFFFFFF00),
						entropySource.nextInt());
				return;
			}
			synchronized (lock) {
				if (pendingLength == 0) {
					pendingLength = outbound.readInt();
				}
			}
			final int flags;
			final int length;

			if (pendingLength <= 7) {
				flags = 0x20;
				length = pendingLength;
			} else {
				flags = 0;
				length = 7;
			}
			pendingLength -= length;
			final byte[] data = outbound.read(length);
			// encrypt outgoing register value
			sessionB.processInPlace(data); // in-place encryption
			if (entropySink != null) {
				entropySink.mixBytes(data);
			}

			long cipherText = 0; // data[0..2] in bits 8..31, data[3..6] in
			// the high 32 bits

			for (int i = length - 1; i >= 0; i--) {
				cipherText |= data[i] & 0xff;

				cipherText = cipherText << 8;
			}
			sendStatusFrame(length | phase | flags | (int) cipherText,
					(int) (cipherText >>> 32));
		}
	}

	private void resendStatus() {
		sendStatusFrame(lastFlags | 0x08, lastValue);
	}
}
