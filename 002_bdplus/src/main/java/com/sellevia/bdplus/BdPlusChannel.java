package com.sellevia.bdplus;

import org.bluray.bdplus.Status;
import org.bluray.bdplus.StatusListener;

/**
 * All buffers, counters and flags are static, so every instance shares one channel state. The most
 * recently constructed instance supplies the locks used by read, write and the wake-ups.
 */
public class BdPlusChannel 
{

	private static BdPlusChannel instance = null;
    private static Status status = null;
    private static StatusListener statusListener = null;

    /**
     * These sizes hold only until a channel is constructed. The constructor replaces both buffers
     * with empty 1024-byte arrays but does not reset the counts or indexes.
     */
    private static int recvCapacity = 0xffff;
    private static int sendCapacity = 0x400;
    private static byte[] recvBuffer = new byte[recvCapacity];
    private static byte[] sendBuffer = new byte[sendCapacity];
    private static int recvCount = 0;
    private static int sendCount = 0;
    private static int recvWriteIndex = 0;
    private static int recvReadIndex = 0;
    private static int sendReadIndex = 0;
    private static int sendWriteIndex = 0;
    private static int sequence = 0;
    private static int ackSequence = 0;
    /**
     * A value of 0 makes read non-blocking, and positive values bound each read and write wait in
     * milliseconds.
     */
    private static int timeoutMillis = 22000;
    private static int sendPending = 0;
    private static int waitThreshold = 0;

	private static int initValue1 = -749894849;
	private static int initValue2 = -749894849;
	private static int initValue5 = 860234599;
	private static int initValue3 = -749894849;
	private static int initValue4 = -2023529149;
	private static int initValue6 = -2023529149;

    private static boolean waitFlag = false;	
 	private static boolean pendingReaderNotify = false;    
    private static boolean bufferFull = false;
    private static boolean readerWaiting = false;
    private static boolean waitingForData = false;
	
    /**
     * Readers wait on writeLock and writers wait on readLock, and processStatus notifies each one
     * accordingly.
     */
    private Object readLock = null;
 	private Object writeLock = null;
    private static boolean constructed = false;

   
    public BdPlusChannel(StatusListener statusListener) {
        this(statusListener, 0x400, 0x400);
    }

 	private BdPlusChannel(StatusListener statusListener, int i1, int i2) {
        try 
        {
        	// the listener of an earlier channel goes, so only this one hears the status
        	if (status != null)
        	{
        		status.removeListener(BdPlusChannel.statusListener);
        	}
        	BdPlusChannel.statusListener = statusListener;
            readLock = new Object();
            writeLock = new Object();

            status = Status.getInstance();
            if (status != null) 
            {
                status.addListener(BdPlusChannel.statusListener);
                instance = this;
                constructed = false;

                recvCapacity = 0x400;
                sendCapacity = 0x400;
                recvBuffer = new byte[recvCapacity];
                sendBuffer = new byte[sendCapacity];
            } 
            else {
                throw new BDPlusSocketException();
            }
        } catch (Throwable throwable) {
            // Rethrows checked exceptions such as BDPlusSocketException unchanged, although the
            // constructor declares none.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Set the constant values.
     * 
     * @param initValue1  initial value 1
     * @param initValue2  initial value 2
     * @param initValue3  initial value 3
     * @param initValue4  initial value 4
     * @param initValue5  initial value 5
     * @param initValue6  initial value 6
     * 
     */
    public static void setConstants(int initValue1, int initValue2, int initValue3, int initValue4, int initValue5, int initValue6) {
        BdPlusChannel.initValue1 = initValue1;
        BdPlusChannel.initValue2 = initValue2;
        BdPlusChannel.initValue3 = initValue3;
        BdPlusChannel.initValue4 = initValue4;
        BdPlusChannel.initValue5 = initValue5;
        BdPlusChannel.initValue6 = initValue6;
    }

    public static void sendCommand(int i) {
        status.send(i);
    }
    public static void resetStatus(int i) {
		status.set(0);
    }
    public static int getSequence() {
        return sequence;
    }
    public static int getAckSequence() {
        return ackSequence;
    }
    
    /**
     * Detaches the listener so Status delivers no further updates here, then tries to wake every
     * waiter.
     */
    public static void releaseWaiters() 
    {
        status.removeListener(statusListener);
        try {synchronized (instance.readLock) {instance.readLock.notifyAll();}} 
        catch (Exception exception) {}
        try {synchronized (instance.writeLock) {instance.writeLock.notifyAll();}} 
        catch (Exception exception) {}
    }
	

    /**
     * Returns the bytes actually copied, which may be fewer than requested after a timeout. It
     * returns -1 when timeoutMillis is negative. Data lands at index i of byteArr.
     */
    public final int read(byte[] byteArr, int i, int bufferSize) {
    	int retValue = -1;
        if (timeoutMillis == 0) {
            retValue = copyFromRecvBuffer(0, byteArr, i, bufferSize);
        } else if (timeoutMillis > 0) {
            synchronized (instance.writeLock) {
                try {
                    if (bufferSize > recvCount && timeoutMillis > 0) {
                        // waitThreshold tells fillRecvBuffer how many buffered bytes are enough to
                        // end this wait.
                        waitThreshold = bufferSize;
                        instance.writeLock.wait(timeoutMillis);
                    }
            	} catch (InterruptedException interruptedException) {}
            	retValue = copyFromRecvBuffer(0, byteArr, i, bufferSize);
            }
        }
        return retValue;
    }

    // Copies into the send ring buffer, flushes it and waits for the acknowledgement
    public final int write(byte[] byteArr, int i, int bufferSize) {
        int savedAckSequence = BdPlusChannel.ackSequence;
        
        waitingForData = false;
        
        // With fewer than 16 free bytes, the request is cut down to the free space.
        int capacity = sendCapacity - sendCount;
        if (16 > capacity) {
            bufferSize = capacity;
        }
        int cappedSize = bufferSize;

        int offset = 0;
        int remaining = 0;
        int index = 0;
        byte[] targetBuf = null;
        int numBytesToCopy = cappedSize;
        int fillLevel = sendCount;
        int writeIndex = sendWriteIndex;
        targetBuf = sendBuffer;
        int remainingCapacity = sendCapacity - fillLevel;
        if (numBytesToCopy > remainingCapacity) {
            numBytesToCopy = remainingCapacity;
        }
        index = writeIndex;
        int newWriteIndex;
        // Wrap example: capacity 1024, write index 1020 and 16 bytes give 4 bytes at the end, 12
        // at the start, and a new write index of 12.
        if (index + numBytesToCopy > sendCapacity) {
            remaining = sendCapacity - index;
            System.arraycopy(byteArr, offset, targetBuf, index, remaining);
            System.arraycopy(byteArr, offset + remaining, targetBuf, 0, numBytesToCopy - remaining);
            newWriteIndex = numBytesToCopy - remaining;
            numBytesToCopy = remaining + (numBytesToCopy - remaining);
        } else {
            System.arraycopy(byteArr, offset, targetBuf, index, numBytesToCopy);
            newWriteIndex = index + numBytesToCopy;
        }
        // under the lock of flushSendBuffer, which takes bytes out meanwhile
        synchronized (this) {
            sendCount += numBytesToCopy;
        }
        sendWriteIndex = newWriteIndex;
        // the bytes actually taken, which may be fewer than asked for
        int retValue = numBytesToCopy;
        if (timeoutMillis > 0) {
            sendPending = sendCount;
        }
        // Only a write into an empty buffer starts a flush. The remaining 4-byte chunks go out
        // from later processStatus calls.
        if (sendCount == cappedSize) {
            if (timeoutMillis > 0 && sendPending > 0) {
                waitingForData = true;
            }
            flushSendBuffer();
        }
        if (waitingForData) {
            try {
                synchronized (instance.readLock) {
                    // The flag is set under readLock before waiting, so fillRecvBuffer can see
                    // that the writer is parked before it asks for a notify.
                    updateWaitFlag(1);
                    instance.readLock.wait(timeoutMillis);
                }
            } catch (InterruptedException unused1) {
            } catch (Exception e) {
            }
            waitingForData = false;
            // The result is how far ackSequence advanced during the wait, i.e. bytes flushed, also
            // across its wrap. For example, it is 16 when four 4-byte chunks went out.
            retValue = (ackSequence - savedAckSequence) & 0x3FFF;
        }
        return retValue;
    }




    /**
     * Copies at most the buffered bytes, wrapping past the end of the buffer. It holds the class
     * lock, as fillRecvBuffer does while it stores bytes.
     */
    private static synchronized int copyFromRecvBuffer(int unused, byte[] dest, int destOffset, int length) 
    {
        int numBytesToCopy = length;
        int firstExtent = 0;
        int fullExtent = 0;
        int readIndex = 0;
        byte[] targetBuf = null;
        int fillLevel = recvCount;
        
        int capacity = recvCapacity;
        int startIndex = recvReadIndex;
        targetBuf = recvBuffer;
		if (numBytesToCopy > fillLevel) {
			numBytesToCopy = fillLevel;
		}
		if (numBytesToCopy > capacity) {
			numBytesToCopy = capacity;
		}
		// Wrap example: capacity 1024, read index 1020 and 8 bytes give 4 bytes from the end, 4
		// from the start, and a new read index of 4.
		if (startIndex + numBytesToCopy > capacity)
		{
			firstExtent = capacity - startIndex;
			System.arraycopy(targetBuf, startIndex, dest, destOffset, firstExtent);
			System.arraycopy(targetBuf, 0, dest, destOffset + firstExtent, numBytesToCopy - firstExtent);
			readIndex = numBytesToCopy - firstExtent;
			fullExtent = firstExtent + (numBytesToCopy - firstExtent);
		} else {
			System.arraycopy(targetBuf, startIndex, dest, destOffset, numBytesToCopy);
			readIndex = startIndex + numBytesToCopy;
			fullExtent = numBytesToCopy;
		}
		recvCount = fillLevel - fullExtent;
		recvReadIndex = readIndex;
        return numBytesToCopy;
    }
    
    
    /**
     * Handles one status update: store the incoming bytes and push one chunk. If neither happened,
     * it sends a bare header so the peer still sees the current counters.
     */
    public final void processStatus(int i) {
		boolean flushed = false;
		int result = 0;
    	
		result = fillRecvBuffer(i);
        
		flushed = flushSendBuffer();
		if(!flushed && result == 0)
		{
		    result = encodeHeader(sequence, ackSequence, 0);
			status.send(result);
		}
		
		if(readerWaiting)
		{
			try
			{
		    	synchronized(readLock)
		    	{
					updateWaitFlag(2);
					instance.readLock.notify();
		    	}
			}catch(IllegalMonitorStateException illegalMonitorStateException) {}
			catch(Exception exception){}

			readerWaiting = false;
		}
		if(pendingReaderNotify)
		{
			try
			{
		    	synchronized(instance.writeLock)
		    	{
					instance.writeLock.notify();
		    	}
			}catch(IllegalMonitorStateException illegalMonitorStateException) {}
			catch(Exception exception){}
			pendingReaderNotify = false; 
		}
	}
    

	/**
	 * Decodes the received status header and stores the incoming data bytes.
	 * Returns 0 when data was stored, -3 for an empty header, -2 when the buffer is full, else -1.
	 */
    private int fillRecvBuffer(int i) {
		int result = -1; 
		int senderAckSequence = 0;
        byte[] data = new byte[4];

        int[] headerInfo = new int[3];
    	// Header layout: bits 24-31 are the byte count, bits 12-23 are checked against
    	// ackSequence, and bits 0-11 against sequence. For example, 0x04012003 gives 4 bytes, 18
    	// and 3.
    	int topByte = (i >> 0x18) & 0xff;
        headerInfo[2] = topByte;
        int lowerBits = (i >> 0xc);
    	lowerBits = lowerBits & 0xFFF;
        headerInfo[0] = lowerBits;
        int bottomBits = i & 0xfff;
        headerInfo[1] = bottomBits;
        
        if (headerInfo[2] > 0 && recvCount + headerInfo[2] < recvCapacity) {
            int currentStatus = status.get();
            senderAckSequence = headerInfo[2];
        	// sequence counts bytes received and wraps past 0x3FFF, keeping the overflow.
        	sequence += senderAckSequence;

    		if (sequence > 0x3FFF) {
                sequence -= 0x4000;
            }

		    // The header carries the low 12 bits of each counter, so each difference is taken
		    // as a signed 12-bit value.
		    int ackDiff = Math.abs((ackSequence - headerInfo[0]) << 20 >> 20);
			int seqDiff = Math.abs((sequence - headerInfo[1]) << 20 >> 20);
			// A drift of more than 4 in either counter detaches the listener and wakes the
			// waiters.
			if (ackDiff > 4 || seqDiff > 4) {
				releaseWaiters();
			}

            MVLib.writeInt(data, 0, currentStatus);

            // The payload is the current status value, at most 4 bytes per header even if the
            // count is higher.
            // under the class lock, which a read holds while it copies out
            synchronized (BdPlusChannel.class)
            {
                for(int n = 0;n < 4 && n < senderAckSequence;n++)
                {
                    if(recvWriteIndex == recvCapacity)
                    {
                        recvWriteIndex = 0;
                    }
                    recvBuffer[recvWriteIndex] = data[n];
                    recvWriteIndex++;
                    recvCount++;
                }
            }
            
            // Once a waiting read has enough bytes, bufferFull makes a later empty header wake
            // that read.
            if(timeoutMillis > 0 && waitThreshold > 0 && recvCount >= waitThreshold)
        	{
        		waitThreshold = 0;
				bufferFull = true;
	        }
            result = 0;
		} else if (headerInfo[2] == 0 && sendCount == 0) {
			senderAckSequence = status.get();
			status.set(++senderAckSequence);

			if (bufferFull) {
				pendingReaderNotify = true;
				bufferFull = false;
            }
            result = -3;
        } else if (recvCount + headerInfo[2] >= recvCapacity) {
            waitThreshold = 0;
			bufferFull = true;
			result = -2;
		}

        if (timeoutMillis > 0 && sendPending <= 0) {
            // Spin until the writer has set the wait flag
            while (waitingForData)
			{
				try {				
                    synchronized (instance.readLock) {
                        // readerWaiting is set only after the writer's flag is seen, so
                        // processStatus cannot notify before the writer is waiting.
                        if (updateWaitFlag(3)) {
                            readerWaiting = true;
                            return result;
                        }
                    }
                
				}catch(Exception exception){}
			}
            return result;
		}
        return result;
    }







    /**
     * Sends at most 4 bytes per call. A short final chunk is zero-padded, and the header count
     * says how many bytes are real.
     */
    private synchronized boolean flushSendBuffer() {
        boolean result = false;
		int sendStatus = 0;
		int sentBytes = 0;
        byte[] data = {0, 0, 0, 0};

        int[] is = new int[2];
    	
        if (sendCount != 0) {
			for (sentBytes = 0; sentBytes < 4 && sentBytes < 4 && sendCount > 0; sentBytes++) {
				if (sendReadIndex == sendCapacity) {
					sendReadIndex = 0;
				}
				data[sentBytes] = sendBuffer[sendReadIndex];
				sendReadIndex++;

				sendCount--;
			}
			sendStatus = MVLib.readInt(data, 0);
            is[0] = sendStatus;
        	is[1] = sentBytes;
            int ackSequenceDelta = is[1];

			// ack sequence update
			sendPending -= ackSequenceDelta;
			// ackSequence counts bytes sent and wraps past 0x3FFF, keeping the overflow.
			ackSequence += ackSequenceDelta;
			if (ackSequence > 0x3FFF) {
            	ackSequence -= 0x4000;
        	}
			int header = encodeHeader(sequence, ackSequence, ackSequenceDelta);

        	status.set(is[0]);
        	status.send(header);
			result = true;
        }
        return result;
     }


	/**
	 * Only the low 12 bits of each sequence survive. For example, dataNum 4, seq 0x012 and ackSeq
	 * 0x003 give 0x04012003.
	 */
	private static int encodeHeader(int seq, int ackSeq, int dataNum) {
		int header = ((dataNum << 0x18) & 0xFF000000) + ((seq << 0xc) & 0xfff000) + (ackSeq & 0xfff);
		return header;
	}
    
	
    /**
     * 1 sets the flag, 2 clears it and 3 reads it, all under the class lock.
     */
    private static synchronized boolean updateWaitFlag(int ii) 
    {
    	boolean result = false;
        if (ii == 1) {
            waitFlag = true;
        } else if (ii == 2) {
            waitFlag = false;
        } else if (ii == 3) {
            result = waitFlag;
        }
        return result;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
