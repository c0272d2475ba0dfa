package com.sellevia.bdplus;

import java.lang.reflect.Array;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

class MessageDispatcher extends BdPlusChannel {

	private static MessageDispatcher instance = null;

	private MessageDispatcher(Object handler, String handlerName, int tx, int rx)
			throws SocketException, NoSuchMethodException {
		super(tx, rx);
		if (handler == null) handler = this;
		setGlobalHandler(handler, handlerName);
	}

	protected static synchronized MessageDispatcher getOrCreate(
			Object handler, String handlerName, int tx, int rx)
				throws SocketException, NoSuchMethodException {
		if (instance == null) {
			instance = new MessageDispatcher(handler, handlerName, tx, rx);
		}
		return instance;
	}

	protected static synchronized MessageDispatcher getInstance()
			throws SocketException {
		try {
			return getOrCreate(null, "globalHandler", 0, 0);
		} catch (NoSuchMethodException ex) {
		}
		throw new SocketException();
	}

	protected void shutdown() throws SocketException {
		super.shutdown();
		handlers.clear();
		globalEntry = null;
		// a later getOrCreate starts a new dispatcher
		synchronized (MessageDispatcher.class) {
			instance = null;
		}
	}

	protected void setGlobalHandler(Object target, String methodName)
			throws NoSuchMethodException {
		HandlerEntry entry = new HandlerEntry();
		entry.target       = target;
		Class clazz = Array.newInstance(java.lang.Byte.TYPE, 0).getClass();
		entry.method = target.getClass().getMethod(methodName,
			new Class[] {
				new PackedCode(0, 0, 0, 0).getClass(),
				clazz
			});
		globalEntry = entry;
	}

	protected void registerHandler(int instanceId, Object target, String methodName)
			throws NoSuchMethodException {

		if (instanceId >= 256) return;
		HandlerEntry entry = new HandlerEntry();
		entry.target       = target;

		Class clazz = Array.newInstance(java.lang.Byte.TYPE, 0).getClass();
		entry.method = target.getClass().getMethod(methodName,
			new Class[] { clazz });

		handlers.put(new Integer(instanceId), entry);
		globalEntry = null;
	}

	protected int outgoingCount() {
		return recvCipher.getCount();
	}

	protected int incomingCount() {
		return sendCipher.getCount();
	}

	protected void skipOutgoing(int count) {
		recvCipher.skip(count);
	}

	protected void skipIncoming(int count) {
		sendCipher.skip(count);
	}

	protected int appendOutput(byte[] data) throws SocketException {
		throw new SocketException();
	}

	protected int receiveData(byte[] in) throws SocketException {
		throw new SocketException();
	}

	protected boolean processIncoming(byte[] msg) {
		boolean result = false;

		sendCipher.process(msg, 0, msg, 0, msg.length);
		PackedCode code = new PackedCode(msg);

		if (code.group2 == 0) throw new IllegalArgumentException();

		byte[] trunc = new byte[msg.length - 2];
		System.arraycopy(msg, 2, trunc, 0, msg.length - 2);
		try {
			invokeHandler(code, trunc);
			result = true;
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

		return result;
	}

	private class HandlerEntry {
		protected java.lang.Object target;
		protected java.lang.reflect.Method method;
	}

	private HandlerEntry globalEntry = null;
	private static final Map handlers = Collections.synchronizedMap(new HashMap());
	private static final Vector queue = new Vector();
	private static final Vector pending = new Vector();
	private static byte[] lastFrame = null;


	protected synchronized boolean isReady() {
		lastFrame = null;
		if (pending.size() == 0) {
			return true;
		}
		try {
			byte[] r = (byte[])pending.remove(0);

			lastFrame = r;
			byte[] encrypted = new byte[r.length];
			recvCipher.process(r, 0, encrypted, 0, r.length);
			if (r.length > 2) {
			}
			int queued = super.queueOutput(encrypted);
			if (queued != 0) {
			}
			super.swapBuffers();
		} catch (SocketException ioe) {
		}
		return true;
	}

	protected boolean onReset() {
		try {
			if (lastFrame != null) {
				byte[] encrypted = new byte[lastFrame.length];
				recvCipher.process(lastFrame, 0, encrypted, 0, lastFrame.length);
				if (lastFrame.length > 2) {
				}
				int queued = super.queueOutput(encrypted);
				if (queued != 0) {
				}
				super.swapBuffers();
			}
		} catch (SocketException ioe) {
		}
		return true;
	}

	protected synchronized int sendFrame(PackedCode code, byte[] r, boolean front)
			throws SocketException {
		byte[] data = new byte[2 + r.length];
		System.arraycopy(code.toBytes(), 0, data, 0, 2);
		System.arraycopy(r, 0, data, 2, r.length);

		if (lastFrame != null || pending.size() > 0) {
			if (front) pending.add(0, data);
			else      pending.add(data);
			return 0;
		}

		byte[] encrypted = new byte[data.length];
		recvCipher.process(data, 0, encrypted, 0, data.length);
		if (r.length > 0) {
		}

		int queued = super.queueOutput(encrypted);
		if (queued != 0) {
		}

		lastFrame = data;
		return super.swapBuffers();
	}

	private void invokeHandler(PackedCode code, byte[] packed)
			throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
		int instanceId = code.value2;
		if (globalEntry != null) {
			Object[] args = new Object[] { code, packed };
			globalEntry.method.invoke(globalEntry.target, args);
		} else if (instanceId < 256 && handlers.containsKey(new Integer(instanceId))) {
			Object[] args = new Object[] { packed };
			HandlerEntry entry = (HandlerEntry)handlers.get(new Integer(instanceId));
			entry.method.invoke(entry.target, args);
		}
	}

	public void globalHandler(PackedCode code, byte[] r) {
		synchronized (queue) {
			byte[] data = new byte[r.length];
			System.arraycopy(r, 0, data, 0, r.length);
			Object[] args = new Object[] { code, data };
			queue.add(args);
			queue.notifyAll();
		}
	}

	protected Object[] readMessage(int timeout) throws IllegalArgumentException {
		if (timeout < 0) throw new IllegalArgumentException();
		if (globalEntry == null) throw new IllegalArgumentException();

		synchronized (queue) {
			try {
				if (timeout > 0 && queue.size() == 0) {
					queue.wait(timeout);
				}
			} catch (InterruptedException ex) {}
			if (queue.size() > 0) {
				return (Object[])queue.remove(0);
			}
			return null;
		}
	}

}
