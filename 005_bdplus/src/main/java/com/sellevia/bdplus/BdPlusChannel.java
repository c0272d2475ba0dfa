/*
 * Runs a framed byte exchange with a peer over the BD+ Status register, sending each frame as a
 * word written with set followed by a word passed to send. Bytes queued by queueOutput or
 * appendOutput go to writeBuffer, and swapBuffers moves them into readBuffer, from which outgoing
 * frames are taken. Each status callback enters receive and then handleStatus, a state machine
 * that sends the next frame and gathers incoming bytes in replyBuffer for processIncoming. All
 * shared fields are changed under the object lock. The constructor leaves the channel in state 6,
 * and it goes idle only when the peer acknowledges.
 */
package com.sellevia.bdplus;

import java.lang.reflect.Array;
import java.net.SocketException;

import org.bluray.bdplus.Status;
import org.bluray.bdplus.StatusListener;

abstract class BdPlusChannel implements StatusListener {


	/**
	 * Incoming payload bytes are collected here and drained by readReply into processIncoming.
	 */
	private RingBuffer replyBuffer = null;
	/**
	 * Despite the name, this holds the bytes being transmitted; sendRequest and sendCommand take
	 * words from it.
	 */
	private RingBuffer readBuffer = null;
	/**
	 * Output staged by callers; swapBuffers exchanges it with readBuffer, so the old transmit
	 * buffer becomes the next staging buffer.
	 */
	private RingBuffer writeBuffer = null;
	private Status bdPlusStatus = null;
	protected ArcFourCipher sendCipher, recvCipher;
	/**
	 * Holds an absolute time (now + 200 ms after a sync or preamble); callers subtract the current
	 * time to get the remaining pause, e.g. set at T+200 and used at T+50 gives a 150 ms sleep.
	 */
	private long deadline;
	/**
	 * writePos is the byte count announced by the last sendRequest and is echoed in the state-1
	 * acknowledgement; remainingWriteBytes is what was left in readBuffer after the last frame.
	 */
	private int writePos, remainingWriteBytes;
	private boolean commandInProgress = false;
	private int remainingReadBytes = 0;
	private boolean dataPadding = false;
	/**
	 * -1 means no prefix is pending; otherwise it is the top byte that sendCommand puts on the
	 * next word after an escaped pair.
	 */
	private int priorityCode = -1;
	private int pendingWord;
	/**
	 * The states seen below: 0 idle, 1 request sent, 2 word held, 3 sending, 4 receiving, 5 both,
	 * 6 awaiting the recovery acknowledgement, 255 closed.
	 */
	private volatile int state = 0;
	private volatile boolean busy = false;
	/**
	 * The first acknowledgement in state 6 only clears this; later ones also reset buffers and
	 * call onReset.
	 */
	private boolean startup = true;

	protected static final int OK = 0;
	protected static final int BUFFER_FULL = -1;
	protected static final int BUSY = -2;
	protected static final int ABORTED = -3;
	protected static final int NO_DATA = -4;

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Registration and the first error frame happen under the lock, so a callback arriving early
	 * blocks in receive until state is already 6.
	 */
	protected BdPlusChannel(int sendKey, int recvKey) throws SocketException {
		super();
		replyBuffer = new RingBuffer();
		readBuffer = new RingBuffer();
		writeBuffer = new RingBuffer();
		// Initialize both the send and receive ciphers
		byte keyScratch[] = new byte[8];
		// The same scratch array is refilled with the receive seed after the send cipher is built;
		// each caller key is passed alongside its seed.
		BdPlusSession.writeIntBE(keyScratch, 0, -894775158);
		BdPlusSession.writeIntBE(keyScratch, 4, 1140583812);
		sendCipher = new ArcFourCipher(keyScratch, sendKey);
		BdPlusSession.writeIntBE(keyScratch, 0, -1604419970);
		BdPlusSession.writeIntBE(keyScratch, 4, 497952191);
		recvCipher = new ArcFourCipher(keyScratch, recvKey);
		synchronized(this) {
			bdPlusStatus = Status.getInstance();
			// A null Status instance makes construction fail before any listener is added.
			if (bdPlusStatus == null) throw new SocketException();
			bdPlusStatus.addListener(this);
			sendErrorFrame();
		}
	}
	
	public synchronized void receive(int bdPlusStatus) {
		if (state == 255) return;
		handleStatus(bdPlusStatus);
	}
	
	protected synchronized boolean isIdle() {
		return (state == 0);
	}
	
	/**
	 * Returns NO_DATA when nothing is staged. When idle, it waits out the deadline, enters state 1
	 * and sends the first request itself; otherwise the running exchange finds the new readBuffer
	 * contents at the end of handleStatus.
	 */
	protected synchronized int swapBuffers() throws SocketException {
		if (state == 255) throw new SocketException();
		if (writeBuffer.available() == 0) return NO_DATA;
		RingBuffer tmp = readBuffer;
		readBuffer = writeBuffer;
		writeBuffer = tmp;
		tmp = null;
		if (!busy && state == 0) {
			deadline -= System.currentTimeMillis();
			deadline = sleepUntilChange(deadline);
			state = 1;
			sendRequest(false);
		}
		return OK;
	}
	
	/**
	 * Callable at any time to force state 6 and wait for the peer's acknowledgement; returns
	 * ABORTED.
	 */
	protected int pollRecovery() throws SocketException {
		if (state == 255) throw new SocketException();
		return sendErrorFrame();
	}
	
	protected synchronized int queueOutput(byte[] input) throws SocketException {
		if (state == 255) throw new SocketException();
		// Rejected while a command is unfinished, or while recovery is pending after startup.
		if (commandInProgress || ((state == 6) && !startup)) return BUSY;
		if (input.length > writeBuffer.getCapacity()) return BUFFER_FULL;
		writeBuffer.clear();
		try { writeBuffer.writeCount(input, input.length); commandInProgress = true; } catch (Exception e) { }
		return OK;
	}
	
	/**
	 * Adds to the staged bytes without clearing them; the size check comes before the BUSY check.
	 */
	protected synchronized int appendOutput(byte[] input) throws SocketException {
		if (state == 255) throw new SocketException();
		if (input.length + writeBuffer.available() > writeBuffer.getCapacity()) return BUFFER_FULL;
		if (remainingWriteBytes > 0) return BUSY;
		try { writeBuffer.write(input); } catch (Exception e) { }
		return OK;
	}
	
	/**
	 * Hooks for subclasses. isReady is called when a cycle finishes, processIncoming gets each
	 * drained reply, and onReset follows a sync or recovery; all their return values are ignored.
	 */
	protected abstract boolean isReady();
	protected abstract boolean processIncoming(byte[] data);
	protected abstract boolean onReset();
	
	protected void shutdown() throws SocketException {
		// This waits up to 150 × 100 ms, which is 15 s, for the channel to go idle; the state is
		// read under the lock, so the 0 that a status step sets before it sends the next frame
		// does not count.
		int ticks = 150;
		while (!isIdle()) {
			if (ticks == 0) break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			--ticks;
		}
		bdPlusStatus.removeListener(this);
		synchronized(this) {
			// Marked closed under the lock that receive holds, so a callback still on its way
			// either ends first or does nothing.
			state = 255;
			if (busy) throw new SocketException();
		}
	}
	
	public String toString() {
		return "";
	}

	/**
	 * bdPlusData is the word from the callback and localBdPlusData is the register read back with
	 * get(). It returns OK, or ABORTED through sendErrorFrame on an unexpected pair.
	 */
	private synchronized int handleStatus(int bdPlusData) {
		try {
			boolean commandSucceeded = false, skipCipherUpdate = false;
			busy = true;
			int localBdPlusData = bdPlusStatus.get();
			// A sync pair is honoured in every state. The low callback byte is the peer's count,
			// and the send cipher is advanced to match modulo 256: peer 5 against own 250 gives
			// -245 + 256, so 11 bytes are skipped.
			if (((bdPlusData & ~0xff) == -1109023232) && (localBdPlusData == -1042419609)) {
				int recvVal = (bdPlusData&0xff)-(sendCipher.getCount()&0xff);
				if (recvVal != 0) {
					if (recvVal < 0) recvVal += 256;
					sendCipher.skip(recvVal);
				}
				deadline -= System.currentTimeMillis();
				deadline = sleepUntilChange(deadline);
				sendSync();
				replyBuffer.clear();
				readBuffer.clear();
				remainingWriteBytes = 0;
				dataPadding = false;
				commandInProgress = false;
				state = 0;
				onReset();
				return OK;
			}
			switch (state) {
			case 0:
				// A non-extended header in idle starts unsolicited incoming data. Its low 11 bits
				// give the total length, and the callback word carries the first 4 bytes.
				switch (extractCode(localBdPlusData)) {
				case -264785920:
					if (hasExtendedBit(localBdPlusData)) return sendErrorFrame();
					beginChunk(localBdPlusData, bdPlusData);
					if (remainingReadBytes != 0) { state = 4; commandSucceeded = true; break; }
					commandSucceeded = true;
					readReply();
					break;
				default:
					// A stray recovery acknowledgement is ignored while idle.
					if ((bdPlusData == 659177694) && ((localBdPlusData & ~0xff) == -1881638400)) {
						return OK;
					}
					return sendErrorFrame();
				}
				break;
			case 1:
				switch (extractCode(localBdPlusData)) {
				case -1761882112:
					pendingWord = bdPlusData;
					state = 2;
					break;
				case -264785920:
					// The peer answered our request with data. It is acknowledged with writePos in
					// the low bits, with 200 ms pauses around that frame.
					if ((extractLength(localBdPlusData)>0) && !hasExtendedBit(localBdPlusData)) {
						beginChunk(localBdPlusData, bdPlusData);
						sleepUntilChange(200);
						if (remainingReadBytes != 0) { state = 5; }
						else { state = 3; readReply(); }
						bdPlusStatus.send(0x96fbd800|writePos);
						sleepUntilChange(200);
						return OK;
					}
					if (!hasExtendedBit(localBdPlusData)) { sendErrorFrame(); break; }
					if ((extractLength(localBdPlusData) == 0) && (readBuffer.available() != 0)) { state = 3; sendCommand(); break; }
					if ((extractLength(localBdPlusData) == 0) && (readBuffer.available() == 0))
					{ state = 0; notifyAll(); finishCycle(); skipCipherUpdate = true; break; }
					beginChunk(localBdPlusData, bdPlusData);
					// Data to read and data to write
					if ((remainingReadBytes != 0) && (readBuffer.available() != 0)) { state = 5; sendCommand(); break; }
					// Nothing to read but data to write
					if ((remainingReadBytes == 0) && (readBuffer.available() != 0)) { state = 3; sendCommand(); readReply(); break; }
					// Data to read but no data to write
					if ((remainingReadBytes != 0) && (readBuffer.available() == 0)) { state = 4; finishCycle(); commandSucceeded = true; break; }
					// No data to read or write
					if ((remainingReadBytes == 0) && (readBuffer.available() == 0))
					{ state = 0; notifyAll(); finishCycle(); readReply(); commandSucceeded = true; }
					break;
				default:
					return sendErrorFrame();
				}
				break;
			case 2:
				// Here the header is taken from the callback word, not the register. The held word
				// becomes the first 4 payload bytes.
				if ((extractCode(bdPlusData) == -264785920) && hasExtendedBit(bdPlusData)) {
					remainingReadBytes = extractLength(bdPlusData);
					appendInt(pendingWord);
					if ((remainingWriteBytes != 0) && (remainingReadBytes != 0)) { state = 5; sendCommand(); break; }
					if (remainingWriteBytes != 0) { state = 3; readReply(); sendCommand(); break; }
					if (remainingReadBytes != 0) { state = 4; finishCycle(); commandSucceeded = true; break; }
					state = 0; notifyAll(); readReply(); finishCycle(); commandSucceeded = true; break;
				}
				return sendErrorFrame();
			case 3:
				if ((extractCode(localBdPlusData) == -264785920) && !hasExtendedBit(localBdPlusData))
				{ state = 0; notifyAll(); finishCycle(); return OK; }
				if ((extractCode(localBdPlusData) == -264785920) && hasExtendedBit(localBdPlusData)) {
					if (extractLength(localBdPlusData) > 0) {
						beginChunk(localBdPlusData, bdPlusData);
						if (remainingReadBytes != 0) {
							if (remainingWriteBytes == 0) { finishCycle(); state = 4; commandSucceeded = true; break; }
							state = 5;
						}
						else {
							if (remainingWriteBytes == 0) { finishCycle(); state = 0; notifyAll(); commandSucceeded = true; readReply(); break; }
							state = 3; readReply();
						}
					}
					else if (remainingWriteBytes == 0)
					{ state = 0; notifyAll(); finishCycle(); skipCipherUpdate = true; break; }
					sendCommand();
					break;
				}
				return sendErrorFrame();
			case 4:
				processWordPair(localBdPlusData, bdPlusData);
				// We have more data left to read
				if (remainingReadBytes != 0) {
					if (readBuffer.available() != 0) {
						state = 5;
						sendRequest(true);
						break;
					}
					commandSucceeded = true;
					break;
				}
				// No more data left to read, see if we have more data to write
				if (readBuffer.available() != 0) {
					state = 3;
					sendRequest(true);
				}
				else {
					commandSucceeded = true;
					state = 0;
					notifyAll();
				}
				readReply();
				break;
			case 5:
				processWordPair(localBdPlusData, bdPlusData);
				if (remainingReadBytes == 0) {
					if (remainingWriteBytes == 0) {
						finishCycle();
						readReply();
						commandSucceeded = true;
						state = 0;
						notifyAll();
						break;
					}
					readReply();
					state = 3;
					sendCommand();
					break;
				}
				if (remainingWriteBytes == 0) {
					state = 4;
					commandSucceeded = true;
					finishCycle();
					break;
				}
				sendCommand();
				break;
			case 6:
				if ((bdPlusData == 659177694) && ((localBdPlusData & ~0xff) == -1881638400)) {
					// The register's low byte, XORed with the constant, is compared with the send
					// cipher's count and skipped forward modulo 256. For example, 3 against 5
					// gives -2 + 256, so 254 bytes are skipped.
					int recvVal = ((localBdPlusData^0x8fd87a29)&0xff)-(sendCipher.getCount()&0xff);
					if (recvVal < 0) recvVal += 256;
					if (recvVal > 0) {
						sendCipher.skip(recvVal);
					}
					state = 0;
					notifyAll();
					if (!startup) {
						replyBuffer.clear();
						remainingWriteBytes = 0;
						commandInProgress = false;
						dataPadding = false;
						onReset();
					} else startup = false;
					skipCipherUpdate = true;
					break;
				}
				return sendErrorFrame();
			default:
				// Nothing to do
                break;
			}
			// With neither flag set, nothing more is sent. A finished command with nothing staged
			// sends a preamble. If a flag is set and bytes are staged, the next request starts,
			// extended only when the command succeeded, and the state moves 0→3, 4→5, or else to
			// 1.
			if ((!commandSucceeded && !skipCipherUpdate) || readBuffer.available() == 0) {
				if (commandSucceeded) {
					sendPreamble();
					if (state == 0) deadline = System.currentTimeMillis() + 200;
				}
			} else {
				sendRequest(commandSucceeded);
				if (commandSucceeded) {
					if (state == 0) state = 3;
					else if (state == 4) state = 5;
				} else state = 1;
			}
			return OK;
		} finally {
			busy = false;
		}
	}

	private synchronized void sendPreamble() {
		bdPlusStatus.set(-1761880064);
		bdPlusStatus.send(0);
	}

	/**
	 * Advances recvCipher until its count's low byte is nonzero, unless the count is 0. For
	 * example, 256 becomes 257 with low byte 1. That byte is XORed into the register word.
	 */
	private synchronized int sendErrorFrame() {
		int errCode = 659177694;
		int errMessage = -1881638359;
		int cipherResidual = recvCipher.getCount();
		while ((cipherResidual != 0) && ((cipherResidual & 0x0ff) == 0)) {
			recvCipher.skip(1); cipherResidual = recvCipher.getCount();
		}
		bdPlusStatus.set(errMessage ^ (cipherResidual & 0xff));
		bdPlusStatus.send(errCode);
		state = 6;
		return ABORTED;
	}

	private synchronized void sendSync() {
		// Carries the low byte of the receive count and starts a new 200 ms deadline.
		int sync = 0xbde5a600 ^ (recvCipher.getCount() & 0xff);
		bdPlusStatus.set(-1042419609);
		bdPlusStatus.send(sync);
		deadline = System.currentTimeMillis() + 200;
	}

	/**
	 * Big-endian: 0x01020304 becomes {1,2,3,4}.
	 */
	protected static byte[] intToBytes(int input) {
		byte[] output = new byte[4];
		output[0] = (byte)(0xff&(input>>24));
		output[1] = (byte)(0xff&(input>>16));
		output[2] = (byte)(0xff&(input>>8));
		output[3] = (byte)(input & 0xff);
		return output;
    }

	/**
	 * Keeps only the low 8 bits of each int, so 0x1FF becomes (byte)0xFF.
	 */
	protected static byte[] intsToBytes(int[] input) {
		byte[] output = new byte[input.length];
		for (int i=0;i<input.length;i++) {
			output[i] = (byte)(0xff&input[i]);
		}
		return output;
    }

	/**
	 * Writes no more than the bytes still expected, so the last word of a message is cut short.
	 * With 6 bytes expected, one word writes 4, the next writes 2 and the count reaches 0.
	 */
	private synchronized void appendChunk(int word, int length) {
		byte[] buffer = intToBytes(word);
		try {
			replyBuffer.writeCount(buffer, Math.min(length, remainingReadBytes));
		} catch (Exception e) {
			/*************************************
			 This should never happen, but just in case....
			*************************************/
			sendErrorFrame(); state = 0; notifyAll(); return;
		}
		if (remainingReadBytes <= length) remainingReadBytes = 0;
		else remainingReadBytes -= length;
	}

	private synchronized void appendInt(int word) {
		appendChunk(word, Integer.SIZE/Byte.SIZE);	}

	/**
	 * A plain pair yields 8 bytes. The marker pair yields none and sets dataPadding. The next
	 * pair's top byte (234, 122 or 210) then picks the control pair to restore, followed by the
	 * head's lower 3 bytes and the tail. Any other top byte drops the pair and returns NO_DATA.
	 */
	private synchronized int processWordPair(int head, int tail) {
		if (dataPadding) {
			dataPadding = false;
			switch (head>>>24) {
			case 234:
				appendInt(-1042419609); appendInt(-1109023075);
				break;
			case 122:
				appendInt(-1881638359); appendInt(659177694);
				break;
			case 210:
				appendInt(-1754738535); appendInt(-1431339768);
				break;
			default: return NO_DATA;
			}
			// Shifting left by 8 drops the selector byte, so only the head's lower 3 bytes are
			// appended.
			appendChunk(head<<8,(Integer.SIZE/Byte.SIZE)-1);
			appendInt(tail);
			return OK;
		}
		if ((head == -1754738535) && (tail == -1431339768)) { dataPadding = true; return OK; }
		appendInt(head); appendInt(tail); return OK;
	}

	/**
	 * The header's 11-bit length (0–2047) counts the whole message, including the 4 bytes in tail.
	 */
	private synchronized void beginChunk(int head, int tail) {
		remainingReadBytes = extractLength(head);
		appendInt(tail);
	}

	private synchronized int readWord() {
		return readBigEndian(Integer.SIZE/Byte.SIZE);
	}

	/**
	 * Fall-through packs the bytes into the high end. Reading 3 bytes 0x0A,0x0B,0x0C gives
	 * 0x0A0B0C00, and reading nothing gives 0.
	 */
	private synchronized int readBigEndian(int span) {
		int returnVal = 0;
		byte[] buffer = readBuffer.read(span);
		switch (Array.getLength(buffer)) {
		case 4: returnVal |= (buffer[3]<<0) & 0xff;
		case 3: returnVal |= (buffer[2]<<8) & 0xff00;
		case 2: returnVal |= (buffer[1]<<16) & 0xff0000;
		case 1: returnVal |= (buffer[0]<<24) & 0xff000000;
		}
		return returnVal;
	}

	/**
	 * The low bits of the packet id carry the byte count before the first word is removed.
	 * remainingWriteBytes is what stays after it.
	 */
	private synchronized void sendRequest(boolean extended) {
		priorityCode = -1;
		int packetId = 0x96fbd000;
		packetId |= readBuffer.available();
		if (extended) packetId |= 0x800;
		writePos = readBuffer.available();
		int packetData = readWord();
		bdPlusStatus.set(packetId);
		bdPlusStatus.send(packetData);
		remainingWriteBytes = readBuffer.available();
	}

	private synchronized void sendCommand() {
		int packetId;
		int packetData;
		int delta = 0;
		// A pending prefix takes the top byte, and the next 3 buffer bytes, moved down by >>> 8,
		// fill the rest.
		if (priorityCode != -1) { packetId = (readBigEndian(Integer.SIZE/Byte.SIZE-1) >>> 8) | (priorityCode << 24); priorityCode = -1; }
		else { packetId = readWord(); }
		packetData = readWord();
		// A word pair that collides with a control pair is replaced by a marker pair and resent with a prefix byte
		if ((packetData == -1181239947) && (packetId == 1395736494)) priorityCode = 13;
		else if ((packetData == 659177694) && (packetId == -1881638359)) priorityCode = 95;
		else if ((packetData == -1109023075) && (packetId == -1042419609)) priorityCode = 97;
		// delta keeps remainingWriteBytes above zero even when the buffer is now empty, so the
		// word carrying the prefix still gets sent.
		if (priorityCode != -1) { delta = 1; packetData = -1181239947; packetId = 1395736494; }
		bdPlusStatus.set(packetId);
		bdPlusStatus.send(packetData);
		remainingWriteBytes = readBuffer.available() + delta;
	}

	/**
	 * Low 11 bits, so lengths range from 0 to 2047.
	 */
	private static int extractLength(int source) {
		return (source & 0x000007ff);
	}

	/**
	 * Top 20 bits; bit 11 is the extended flag and is kept separate from the length.
	 */
	private static int extractCode(int source) {
		return (source & 0xfffff000);
	}

	private static boolean hasExtendedBit(int source) {
		return ((source & 0x800) == 0x800);
	}

	/**
	 * Lets queueOutput accept a new command again.
	 */
	private void finishCycle() {
		commandInProgress = false;
		isReady();
	}

	private void readReply() {
		processIncoming(replyBuffer.readAll());
	}

	/**
	 * Sleeps the full period once, then repeats only if the clock reading has not changed. A zero
	 * or negative period returns the current time at once, and an interrupt returns the start
	 * time.
	 */
	private long sleepUntilChange(long milliseconds) {
		long start;
		long current = start = System.currentTimeMillis();
		long delta = start+milliseconds;
		while ((delta > current) && (current == start)) {
			try { Thread.sleep(milliseconds); } catch (InterruptedException e) { return current; }
			current = System.currentTimeMillis();
		}
		return current;
	}

}
