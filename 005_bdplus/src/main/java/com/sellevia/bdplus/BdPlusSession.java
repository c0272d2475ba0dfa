package com.sellevia.bdplus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.system.RegisterAccess;
import org.dvb.application.AppAttributes;
import org.dvb.application.AppID;
import org.dvb.application.AppProxy;
import org.dvb.application.AppStateChangeEvent;
import org.dvb.application.AppStateChangeEventListener;
import org.dvb.application.AppsDatabase;
import org.dvb.application.CurrentServiceFilter;
import org.dvb.io.persistent.FileAccessPermissions;
import org.dvb.io.persistent.FileAttributes;

class BdPlusSession implements MessageListener {

	private static final RegisterAccess registers = RegisterAccess.getInstance();

	private static final Object registryLock = new Object();

	protected static int readPsr(int id) {
		return registers.getPSR(id);
	}

	private static int readRegister(int id) {
		return registers.getGPR(id);
	}

	private static void writeRegister(int id, int value) {
		registers.setGPR(id, value);
	}

	protected static int readScrambledRegister(int slot) {
		if (slot < 0 || slot >= 800) throw new ArrayIndexOutOfBoundsException();
		int key = (0x5067dbd8 << slot) | (0x5067dbd8 >>> slot);
		return readRegister(2002 + slot) ^ key;
	}

	protected static void writeScrambledRegister(int slot, int value) {
		if (slot < 0 || slot >= 800) throw new ArrayIndexOutOfBoundsException();
		int key = (0x5067dbd8 << slot) | (0x5067dbd8 >>> slot);
		writeRegister(2002 + slot, value ^ key);
	}

	protected void onContextReady(XletContext ctx) {}

	public static FileOutputStream mv_out = null;

	protected static boolean tryStartApp(AppID id) throws XletStateChangeException {
		AppsDatabase db = AppsDatabase.getAppsDatabase();
		if (db.size() < 1) throw new XletStateChangeException();
		AppProxy proxy = db.getAppProxy(id);
		if (proxy == null) throw new XletStateChangeException();
		int st = proxy.getState();
		if (st == 2 || st == 3) {
			proxy.start();
			return false;
		}
		return true;
	}

	private static AppID findAppIdByName(String appName) throws XletStateChangeException {
		AppsDatabase db = AppsDatabase.getAppsDatabase();
		if (db.size() < 1) throw new XletStateChangeException();

		AppID result = null;
		boolean found = false;
		Enumeration attrs = db.getAppAttributes(new CurrentServiceFilter());
		while (attrs.hasMoreElements()) {
			AppAttributes attr = (org.bluray.application.AppAttributes)attrs.nextElement();
			if (attr.getName().equals(appName)) {
				result  = attr.getIdentifier();
				found   = true;
				break;
			}
		}
		if (!found) result = null;
		return result;
	}

	protected static void startAppByName(String appName) throws XletStateChangeException {
		tryStartApp(findAppIdByName(appName));
	}

	protected static void waitForAppStop(AppID id) {

		final AppProxy proxy = AppsDatabase.getAppsDatabase().getAppProxy(id);

		AppStateWaiter listener = new AppStateWaiter();
		proxy.addAppStateChangeEventListener(listener);

		// Waits until the app has started (0), is destroyed (1) by a failed start or was never
		// started, or a failure is reported; an interrupt ends the wait as well.
		synchronized (listener.lock) {
			while (proxy.getState() != 0 && proxy.getState() != 1 && !listener.failed) {
				try {
					listener.lock.wait();
				} catch (InterruptedException ex) {
					break;
				}
			}
		}
		proxy.removeAppStateChangeEventListener(listener);
	}

	protected static void startMvSupport() {
		if (readScrambledRegister(MVSUPPORT_SLOT) != MVSUPPORT_MAGIC) return;

		try {
			AppID mvSupportId = findAppIdByName("MVSupport");
			tryStartApp(mvSupportId);
			waitForAppStop(mvSupportId);
		} catch (XletStateChangeException ex) {}
	}

	protected static org.dvb.application.AppAttributes
			lookupAppAttributes(XletContext ctx) {


		try {
			String org = (String)ctx.getXletProperty("dvb.org.id");
			String app = (String)ctx.getXletProperty("dvb.app.id");
			int orgId = Integer.parseInt(org, 16);
			int appId = Integer.parseInt(app, 16);
			AppID id = new AppID(orgId, appId);
			AppsDatabase db = AppsDatabase.getAppsDatabase();
			return db.getAppAttributes(id);
		} catch (Exception ex) {
			return null;
		}
	}

	protected static boolean isUninitialized() {
		return readScrambledRegister(SLOT_INIT) != USER_MAGIC;
	}

	private int lfsrState = 0x9c40fbf0;
	private SecureRandom random = null;
	{
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception ex) {}
	}
	private XletContext context;
	private MessageRouter transport;
	protected BdPlusSession(XletContext ctx, MessageRouter router) {
		context   = ctx;
		transport = router;
	}
	public void destroy() {
		for (int i = 0; i < payload.length; i++) {
			byte b = payload[i];
			MessageListener dh = transport.getHandler(b);
			if (dh != null) {
				dh.destroy();
				transport.unregisterHandler(b);
			}
		}

		context       = null;
		transport     = null;
		random        = null;
		payload       = null;
	}

	private int stage = 0;
	private boolean ready;
	private int sessionId;
	private int profile;
	private int version;
	private int keyIndex;
	private int token;
	private int seedIndex;
	private byte[] payload = new byte[0];

	static String createOrgDirectory(XletContext ctx) {
		String str = null;
		try {
			String org = (String)ctx.getXletProperty("dvb.org.id");
			org = org.toLowerCase();

			String s = java.lang.System.getProperty("bluray.bindingunit.root");
			str = new StringBuffer().append(s).append(java.io.File.separator).append(org).append(java.io.File.separator).toString();

			File dir = new File(str);

			if (!dir.exists()) dir.mkdirs();

			FileAttributes fa = FileAttributes.getFileAttributes(dir);
			fa.setPermissions(new FileAccessPermissions(
				false, false, true, true, true, true));
			FileAttributes.setFileAttributes(fa, dir);

		} catch (Throwable ex) {
			if (java.lang.System.out != null) {
				java.lang.System.out.println(new StringBuffer().append("69").append(ex).toString());
			}
		}
		return str;
	}

	byte[] generateToken(int a, int b) {
		seedIndex = a;
		random.setSeed(a);
		random.setSeed(b);
		mixInt(a);
		mixInt(b);
		byte[] bytes = new byte[4];
		random.nextBytes(bytes);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= nextByte();
		}

		keyIndex = readIntBE(bytes, 0);
		mixBytes(bytes);
		return bytes;
	}

	public void sendMsg(PackedCode code, byte[] data) {
		transport.sendMsg(code, data);
	}

	public void sendMsg(PackedCode code, byte[] data, boolean flag) {
		transport.sendMsg(code, data, flag);
	}

	protected int getXletAddr() {
		return transport.getXletAddr();
	}

	public void recvMsg(PackedCode code, byte[] data) {
		parseMessage(code, data);
	}

	protected Object[] parseMessage(PackedCode code, byte[] data) {
		Object[] result = null;
		int offset = 0;

		char msgId = (char)data[offset++];
		switch (msgId) {
			case 'A':
				if (stage != 0) break;
				sessionId = readShortBE(data, offset);
				offset += 2;
				profile = data[offset++];
				version = data[offset++];
				token = readIntBE(data, offset);
				offset += 4;
				int numRem = data.length - offset;
				payload = new byte[numRem];
				System.arraycopy(data, offset, payload, 0, numRem);
				offset += numRem;
				// taken only once its fields are read
				stage = 1;

				if (payload.length != 0) {
					new JarLoader(context, payload);
				}
				byte[] temp = new byte[payload.length];
				System.arraycopy(payload, 0, temp, 0, payload.length);
				ready = true;
				result = new Object[] {
					new Integer(msgId),
					new Integer(sessionId),
					new Integer(profile),
					new Integer(version),
					new Integer(token),
					temp
				};
				break;
			case 'D':
				if (stage != 1) break;
				stage = 2;
				int numHandlers = data[offset++] & 0xff;
				transport.skipOutgoing(token & 0xff);
				transport.skipIncoming(keyIndex & 0xff);

				String message = null;
				try {
					message = new String(data, offset, data.length - offset, "UTF-8");
					offset += data.length;
				} catch (UnsupportedEncodingException ex) {
					message = "";
				}
				result = new Object[] {
					new Integer(msgId),
					new Integer(numHandlers),
					message
				};
				saveState();
				break;
		}

		mixBytes(data);
		return result;
	}

	protected int[] getIds() {
		if (!ready) return null;
		return new int[] { sessionId, profile, version };
	}

	private void saveState() {
		// A payload too long for the registers is refused before anything is written.
		int numRegs = payload.length / 4;
		if (numRegs + 2 > 0x10) throw new ArrayIndexOutOfBoundsException();

		BdPlusSession.writeScrambledRegister(0, 0x27ec69a0);

		BdPlusSession.writeScrambledRegister(0x31f, 0x5e3202ce);

		writeScrambledRegister(0xcc, sessionId);
		writeScrambledRegister(0x31, profile);
		writeScrambledRegister(0xfe, version);
		writeScrambledRegister(0x3e, keyIndex);
		writeScrambledRegister(0x9e, token);
		writeScrambledRegister(0xb5, seedIndex);

		int index = 0x1f4;
		writeScrambledRegister(index++, payload.length);

		int i = 0;
		for (; i < numRegs; i++) {
			writeScrambledRegister(index++, readIntBE(payload, i * 4));
		}

		int numRem = payload.length % 4;
		if (numRem != 0) {
			byte[] temp = new byte[4];
			System.arraycopy(payload, i * 4, temp, 0, numRem);
			writeScrambledRegister(index++, readIntBE(temp, 0));
		}

		if (payload.length != 0) writeScrambledRegister(SLOT_INIT, MVSUPPORT_MAGIC);
		else writeScrambledRegister(SLOT_INIT, USER_MAGIC);
	}

	protected void loadState() {
		if (BdPlusSession.readScrambledRegister(0) != 0x27ec69a0 ||
			BdPlusSession.readScrambledRegister(0x31f) != 0x5e3202ce)
				throw new IllegalStateException();

		sessionId = readScrambledRegister(0xcc);
		profile = readScrambledRegister(0x31);
		version = readScrambledRegister(0xfe);
		keyIndex = readScrambledRegister(0x3e);
		token = readScrambledRegister(0x9e);
		seedIndex = readScrambledRegister(0xb5);

		int index = 0x1f4;
		int len = readScrambledRegister(index++);
		payload = new byte[len];
		if (len == 0) return;

		int numRegs = len / 4;
		if (numRegs + 2 > 0x10) throw new ArrayIndexOutOfBoundsException();

		int i = 0;
		for (; i < numRegs; i++) {
			writeIntBE(payload, i * 4, readScrambledRegister(index++));
		}

		int numRem = len % 4;
		if (numRem != 0) {
			byte[] temp = new byte[4];
			writeIntBE(temp, 0, readScrambledRegister(index++));
			System.arraycopy(temp, 0, payload, i * 4, numRem);
		}

		for (int j = 0; j < len; j++) {
			byte b = payload[j];
			transport.registerHandler(b, new JarLoader(context, this, b, seedIndex));
		}
	}



	private static final int USER_MAGIC     = 0x94e0998d;
	private static final int SLOT_INIT      = 0x041;

	private static final int MVSUPPORT_MAGIC = 0x134941db;
	private static final int MVSUPPORT_SLOT  = 0x041;

	private static class AppStateWaiter implements AppStateChangeEventListener {
		final Object lock = new Object();
		boolean failed;
		public void stateChange(AppStateChangeEvent event) {
			synchronized (lock) {
				failed = event.hasFailed();
				if (!failed) {
					event.getAppID();
				}
				lock.notifyAll();
			}
		}
	}

	synchronized void mixBytes(byte[] b) {
		int i = 0;
		while (i < b.length) {
			mixInt(b[i++]);
		}
	}

	synchronized void mixInts(int[] i) {
		int j = 0;
		while (j < i.length) {
			mixInt(i[j++]);
		}
	}

	synchronized void mixInt(int i) {
		int t = (lfsrState ^ i) ^ 0x3210ccbf;
		lfsrState = (t << 31) | (t >>> 1);
	}

	synchronized byte nextByte() {
		byte b;

		int bit = lfsrState & 0x00000001;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b = (byte)(bit & 0x1);

		bit = lfsrState & 0x00000001;
		b <<= 1;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b |= (byte)(bit & 0x1);

		bit = lfsrState & 0x00000001;
		b <<= 1;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b |= (byte)(bit & 0x1);

		bit = lfsrState & 0x00000001;
		b <<= 1;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b |= (byte)(bit & 0x1);

		bit = lfsrState & 0x00000001;
		b <<= 1;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b |= (byte)(bit & 0x1);

		bit = lfsrState & 0x00000001;
		b <<= 1;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b |= (byte)(bit & 0x1);

		bit = lfsrState & 0x00000001;
		b <<= 1;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b |= (byte)(bit & 0x1);

		bit = lfsrState & 0x00000001;
		b <<= 1;
		lfsrState = (lfsrState >> 1 ) ^ (-(lfsrState & 0x00000001) & 0x80000acd );
		b |= (byte)(bit & 0x1);

		return b;
	}

	synchronized void fillRandom(byte[] b) {
		for (int i = 0; i < b.length; i++) b[i] = nextByte();
	}

	synchronized int nextInt() {
		return (nextByte() & 0xff) << 24 |
			   (nextByte() & 0xff) << 16 |
			   (nextByte() & 0xff) << 8  |
			   (nextByte() & 0xff);
	}

	protected static void writeIntBE(byte[] out, int pos, int val) {
		out[pos + 0] = (byte)((val >> 24) & 0xff);
		out[pos + 1] = (byte)((val >> 16) & 0xff);
		out[pos + 2] = (byte)((val  >> 8) & 0xff);
		out[pos + 3] = (byte)((val) & 0xff);
	}

	protected static int readIntBE(byte[] in, int pos) {
		int v = (in[pos + 0] & 0xff) << 24 |
				(in[pos + 1] & 0xff) << 16 |
				(in[pos + 2] & 0xff) << 8  |
				(in[pos + 3] & 0xff);
		return v;
	}

	protected static void writeShortBE(byte[] out, int pos, int val) {
		out[pos + 0] = (byte)((val  >> 8) & 0xff);
		out[pos + 1] = (byte)((val) & 0xff);
	}

	protected static int readShortBE(byte[] in, int pos) {
		int v = (in[pos + 0] & 0xff) << 8 |
				(in[pos + 1] & 0xff);
		return v;
	}

}
