/*
 * Routes byte messages between xlets of one organisation. Each router binds itself in the IXC
 * registry as "MVControl". The router whose app id is ADDR_HOST or ADDR_LOCAL becomes the owner:
 * it holds the MessageDispatcher and an address table, and hands addresses 3 to 7 to other
 * routers, which find it by lookup. sendMsg queues messages, and a worker thread delivers them to
 * a local handler, to the dispatcher, or over IXC to another router, with the payload XOR-encoded
 * so that sendMsg(int, byte[]) decodes it on arrival.
 */
package com.sellevia.bdplus;

import java.net.SocketException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.tv.xlet.XletContext;

import org.dvb.io.ixc.IxcRegistry;

class MessageRouter implements MVControl, Runnable
{
	private MessageRouter()
	{
	}

	protected static MessageRouter create(XletContext xletcontext)
	{
		MessageRouter messagerouter = new MessageRouter();
		messagerouter.context = xletcontext;
		String orgid = (String)xletcontext.getXletProperty("dvb.org.id");
		String appid = (String)xletcontext.getXletProperty("dvb.app.id");
		orgid = orgid.toLowerCase();
		appid = appid.toLowerCase();
		// The ids are parsed as hexadecimal, and lookups rebuild the names with
		// Integer.toHexString.
		messagerouter.orgId = Integer.parseInt(orgid, 16);
		messagerouter.appId = Integer.parseInt(appid, 16);

		try
		{
			IxcRegistry.bind(xletcontext, "MVControl", messagerouter);
		}
		catch (AlreadyBoundException ex)
		{
		}

		// Only owners get a dispatcher and an address table; other routers need an address from
		// the owner.
		if(messagerouter.appId == ADDR_LOCAL || messagerouter.appId == ADDR_HOST)
		{
			messagerouter.initState();
		} else
		{
			try
			{
				MVControl mvcontrol = messagerouter.lookupControl();
				if(mvcontrol != null)
					messagerouter.xletAddr = mvcontrol.getXletAddress(messagerouter.orgId, messagerouter.appId);
			}
			catch (RemoteException remoteexception)
			{
			}
			// A non-owner without an address fails creation here, whether the owner is unbound,
			// the table is full or there is no dispatcher; its binding is taken back.
			if(messagerouter.xletAddr <= 0)
			{
				try
				{
					IxcRegistry.unbind(xletcontext, "MVControl");
				}
				catch (NotBoundException ex)
				{
				}
				throw new ArrayIndexOutOfBoundsException();
			}
		}
		// The queue and worker are made only after an address exists, so a failed creation starts
		// no thread.
		messagerouter.queue = Collections.synchronizedList(new LinkedList());
		messagerouter.worker = new Thread(messagerouter);
		messagerouter.worker.start();
		return messagerouter;
	}

	private void initState()
	{
		// Owners take the fixed addresses 1 and 2, outside the range 3 to 7 that getXletAddress
		// hands out.
		if(appId == ADDR_HOST)
			xletAddr = 1;
		else
			xletAddr = 2;
		int i = 0;
		int j = 0;
		// Saved counters are used only when both marker registers hold their expected values;
		// otherwise both counters start at 0.
		if(BdPlusSession.readScrambledRegister(0) == 0x27EC69A0 && BdPlusSession.readScrambledRegister(0x31f) == 0x5E3202CE)
		{
			i = BdPlusSession.readScrambledRegister(0x32);
			j = BdPlusSession.readScrambledRegister(0x84);
		}
		try
		{
			remote = MessageDispatcher.getOrCreate(this, "sendMsg", i, j);
		}
		catch (SocketException socketexception)
		{
		}
		catch (NoSuchMethodException nosuchmethodexception)
		{
		}
		// As a byte, -8 is 11111000 in binary, marking addresses 3 to 7 free; bit i set means
		// address i is free.
		freeMask = -8;
		addressTable = new int[8][2];
	}

	private MVControl lookupControl()
	{
		MVControl mvcontrol = null;
		try
		{
			mvcontrol = (MVControl)IxcRegistry.lookup(context, (new StringBuffer()).append("/").append(Integer.toHexString(orgId)).append("/").append(Integer.toHexString(ADDR_LOCAL)).append("/MVControl").toString());
		}
		catch (NotBoundException notboundexception)
		{
		}
		catch (RemoteException remoteexception)
		{
		}
		return mvcontrol;
	}

	protected void skipOutgoing(int count)
	{
		remote.skipOutgoing(count);
	}

	protected void skipIncoming(int count)
	{
		remote.skipIncoming(count);
	}

	protected void shutdown()
	{
		try
		{
			IxcRegistry.unbind(context, "MVControl");
		}
		catch (NotBoundException notboundexception)
		{
		}

		if (null != worker)
		{
			Thread targetWorker = worker;
			// Clearing worker and queueing null under the lock makes the worker exit at the null,
			// after messages already ahead of it; join waits for that.
			synchronized (queue)
			{
				worker = null;
				queue.add(null);
				queue.notify();
			}

			try
			{
				targetWorker.join();
			}
			catch (Throwable ex)
			{
			}
		}
		
		if(appId == ADDR_LOCAL || appId == ADDR_HOST)
		{
			try
			{
				if(remote != null)
				{
					try
					{
						remote.shutdown();
					}
					finally
					{
						// Dispatcher counters go back into the registers initState reads, for the
						// next owner, once the frames still pending have gone out.
						BdPlusSession.writeScrambledRegister(0x32, remote.incomingCount());
						BdPlusSession.writeScrambledRegister(0x84, remote.outgoingCount());
					}
				}
			}
			catch (SocketException socketexception)
			{
			}
		} else
		if(xletAddr != -1)
		{
			try
			{
				MVControl mvcontrol = lookupControl();
				if(mvcontrol != null)
					mvcontrol.freeXletAddress(xletAddr);
			}
			catch (RemoteException remoteexception)
			{
			}
		}
	}

	public int getXletAddress(int orgid, int appid) throws RemoteException
	{
		// Routers without a dispatcher, which includes every non-owner, answer -1.
		if(remote == null)
			return -1;
		synchronized (addressLock)
		{
			// A pair that already holds an address gets it back, so a repeated request uses no new
			// slot.
			for(int i = 3; i < 8; i++)
				if(addressTable[i][0] == orgid && addressTable[i][1] == appid)
					return i;

			// freeMask is widened to int, so x & -x isolates its lowest set bit; 0 means all five
			// addresses are taken.
			int j = freeMask & -freeMask;
			if(j == 0)
			{
				return -1;
			} else
			{
				freeMask &= ~j;
				/* index of the lowest free bit: smear it down, then count bits */
				j |= j >> 1;
				j |= j >> 2;
				j |= j >> 4;
				j -= j >> 1 & 0x55;
				j = (j & 0x33) + (j >> 2 & 0x33);
				j = (j + (j >> 4)) & 0xf;
				// For example, j = 8 smears to 15, which has four set bits, giving index 3; j =
				// 128 smears to 255, giving 7.
				j--;
				addressTable[j][0] = orgid;
				addressTable[j][1] = appid;
				return j;
			}
		}
	}

	public void freeXletAddress(int i) throws RemoteException
	{
		synchronized (addressLock)
		{
			freeMask |= 1 << i;
			addressTable[i][0] = 0;
			addressTable[i][1] = 0;
		}
	}

	public void sendMsg(int target, byte msg[]) throws RemoteException
	{
		// This is the entry other routers call over IXC: the payload arrives encoded, and the
		// short target is rebuilt into a PackedCode.
		sendMsg(new PackedCode((short)target), decodeBytes(msg));
	}

	public void sendMsg(PackedCode target, byte data[])
	{
		sendMsg(target, data, false);
	}

	public void sendMsg(PackedCode target, byte data[], boolean front)
	{
		QueuedMessage qm = new QueuedMessage(target, data, front);
		synchronized (queue)
		{
			// A front message goes ahead of everything queued, including a pending shutdown null.
			if(front)
				queue.add(0, qm);
			else
				queue.add(qm);
			queue.notify();
			if(worker == null)
			{
			}
		}
	}

	public void run()
	{
		do
		{
			QueuedMessage qm = null;
			do
			{
				if(qm != null)
					break;
				synchronized (queue)
				{
					// wait can return with the queue still empty, which the loop checks again; an
					// interrupt ends the thread.
					if(queue.isEmpty())
					{
						try
						{
							queue.wait();
						}
						catch (InterruptedException irex)
						{
							return;
						}						
					}
					else
					{
						qm = (QueuedMessage)queue.remove(0);
						if(qm == null)
							return;
					}
				}
			} while(true);
			try
			{
				// Exceptions from one message are swallowed so the worker keeps serving the queue.
				dispatch(qm.target, qm.payload, qm.atFront);
			}
			catch (Throwable throwable)
			{
			}
		} while(true);
	}

	private void dispatch(PackedCode target, byte payload[], boolean front)
	{
		// group2 0 goes to the dispatcher. The owner sends the frame itself, and other routers
		// pass it, encoded, to the owner.
		if(target.group2 == 0)
		{
			if(remote != null)
			{
				try
				{
					remote.sendFrame(target, payload, front);
				}
				catch (SocketException socketexception)
				{
				}
				return;
			}
			byte payload2[] = encodeBytes(payload);
			try
			{
				MVControl mvcontrol = lookupControl();
				if(mvcontrol != null)
					mvcontrol.sendMsg(target.toShort(), payload2);
			}
			catch (RemoteException remoteexception)
			{
			}
			return;
		}
		if(target.group2 == xletAddr)
		{
			MessageListener messagelistener = getHandler(target.value2);
			if(messagelistener != null)
				messagelistener.recvMsg(target, payload);
			return;
		}
		// Other addresses are served only by the owner, which finds the target router by the ids
		// stored for that address; elsewhere the message is dropped.
		if(remote != null)
		{
			MVControl mvcontrol1 = null;
			int[] addrList = addressTable[target.group2];
			try
			{
				mvcontrol1 = (MVControl)IxcRegistry.lookup(context, (new StringBuffer()).append("/").append(Integer.toHexString(addrList[0])).append("/").append(Integer.toHexString(addrList[1])).append("/MVControl").toString());
			}
			catch (NotBoundException notboundex)
			{
				notboundex.printStackTrace();
			}
			catch (RemoteException remoteexception)
			{
				remoteexception.printStackTrace();
			}
			if(mvcontrol1 == null)
				return;
			byte payload3[] = encodeBytes(payload);
			try
			{
				mvcontrol1.sendMsg(target.toShort(), payload3);
			}
			catch (RemoteException remoteexception1)
			{
			}
		}
	}

	/* XOR each byte with the matching byte of a fixed 64-bit key */
	private byte[] encodeBytes(byte[] bytes)
	{
		byte[] b = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++)
			b[i] = (byte)(bytes[i] ^ -5960078907450223280L >> ((i << 3) & 0x3f));
		return b;
	}

	private byte[] decodeBytes(byte[] bytes)
	{
		byte[] b = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++)
			b[i] = (byte)(bytes[i] ^ -5960078907450223280L >> ((i << 3) & 0x3f));
		return b;
	}

	protected void registerHandler(int id, MessageListener handler)
	{
		handlers.put(new Integer(id), handler);
	}

	protected void unregisterHandler(int id)
	{
		// The null entry makes getHandler return null, so dispatch drops messages for this id.
		handlers.put(new Integer(id), null);
	}

	protected MessageListener getHandler(int id)
	{
		return (MessageListener)handlers.get(new Integer(id));
	}

	public int getXletAddr()
	{
		return xletAddr;
	}

	private static final int ADDR_HOST = 32764;
	private static final int ADDR_LOCAL = 32765;
	private static final Object addressLock = new Object();
	private XletContext context;
	private int orgId;
	private int appId;
	private int xletAddr;
	private final Map handlers = Collections.synchronizedMap(new HashMap());
	private MessageDispatcher remote;
	private byte freeMask;
	private int[][] addressTable;
	private List queue;
	private Thread worker;

	class QueuedMessage
	{
		PackedCode target;
		byte payload[];
		boolean atFront;
		
		QueuedMessage(PackedCode t, byte data[], boolean front)
		{
			target = t;
			// The clone lets the caller reuse its array once sendMsg returns.
			payload = (byte[])data.clone();
			atFront = front;
		}
	}
}
