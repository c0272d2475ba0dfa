/*
 * Loads an auth module class and answers messages from a MessageRouter on its behalf. A short
 * table name means the class bytes are copied from a jar on the disc's virtual file system into a
 * support_tmp file, decrypted in CTR mode and defined as class MK; a long name means the class is
 * loaded by name. The payload constructor caches those files at once, while the other leaves
 * caching to loadAuth if the file cannot be read. recvMsg moves the loader from idle to active on
 * the first LoadAuth, after which GetValue calls the instance's getValue by reflection and replies
 * with SetValue. payload is static, so constructing or destroying any loader replaces or clears it
 * for all of them.
 */
package com.sellevia.bdplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.zip.ZipFile;

import javax.tv.xlet.XletContext;

import org.dvb.io.persistent.FileAccessPermissions;
import org.dvb.io.persistent.FileAttributes;

class AuthLoader implements MessageReceiver {
	/**
	 * Selects the pair at AUTH_TABLE[2*authIndex] and [2*authIndex+1]; -1 for a caching-only
	 * loader.
	 */
	private int authIndex;

	private MessageRouter sink;

	private Object authInstance = null;

	private static final int STATE_IDLE = 0;
	private static final int STATE_ACTIVE = 1;

	private static byte[] payload;
	/**
	 * Milliseconds subtracted from the wall clock in computeResponse to get the time mixed into
	 * replies.
	 */
	private long startTime;
	/**
	 * 16 bytes: the first four stay zero and the last twelve come from the LoadAuth message.
	 */
	private byte[] nonce;

	private XletContext xletContext;

	/**
	 * Filled lazily with the XletContext class and reused for every getValue lookup.
	 */
	static Class/* <XletContext> */cachedAuthClass;

	/**
	 * Only ever set from idle to active, so a loader acts on a single LoadAuth.
	 */
	private int state = STATE_IDLE;

	private String bindingUnitRoot;
	private String vfsRoot;
	private String orgId;

	/**
	 * The constructor for {@link AuthLoader} class.
	 */
	AuthLoader(final XletContext xletContext, final MessageRouter sink,
			final int authIndex, final int time) {
		this.authIndex = authIndex;
		this.xletContext = xletContext;
		this.sink = sink;
		payload = null;
		// Long arithmetic keeps large values exact, e.g. 3,000,000 s becomes 3,000,000,000 ms,
		// beyond the int range.
		startTime = time * 1000L;
	}

	/**
	 * The constructor for {@link AuthLoader} class.
	 */
	AuthLoader(final XletContext xletContext, final byte[] payload) {
		this.authIndex = -1;
		this.xletContext = xletContext;
		this.payload = new byte[payload.length];
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
		cacheAuthFiles();
	}

	public void destroy() {
		if (authInstance != null) {
			try {
				// stop is called reflectively with no arguments, and any failure is ignored so the
				// fields below are still cleared.
				authInstance.getClass().getMethod("stop", null).invoke(
						authInstance, null);
			} catch (Exception e) {
			}
		}
		xletContext = null;
		bindingUnitRoot = null;
		vfsRoot = null;
		orgId = null;
		authIndex = -1;
		payload = null;
		nonce = null;
		authInstance = null;
		sink = null;
	}

	/**
	 * Writes the jar path to filePaths[0] and the entry name to filePaths[1]; e.g. index 2 uses
	 * AUTH_TABLE[4] "77007" and [5] "00001", giving <vfs root>/BDMV/JAR/77007.jar and entry
	 * 00001.dat.
	 */
	void computeFilePaths(final int fileIndex, final String[] filePaths) {
		final DecimalFormat dec = new DecimalFormat();

		dec.setMinimumIntegerDigits(5);
		dec.setGroupingSize(10);

		vfsRoot = System.getProperty("bluray.vfs.root");
		final String filePath = vfsRoot + File.separator + "BDMV"
				+ File.separator + "JAR" + File.separator
				+ AuthTable.AUTH_TABLE[2 * fileIndex + 0] + ".jar";
		final String zipName = AuthTable.AUTH_TABLE[2 * fileIndex + 1] + ".dat";
		filePaths[0] = filePath;
		filePaths[1] = zipName;
	}

	/**
	 * Requires the dvb.org.id property to be set; the org id is lowercased before it becomes a
	 * directory name.
	 */
	String getSupportTmpDir() {
		orgId = (String) xletContext.getXletProperty("dvb.org.id");
		orgId = orgId.toLowerCase();
		bindingUnitRoot = System.getProperty("bluray.bindingunit.root");
		return bindingUnitRoot + File.separator + orgId + File.separator
				+ "support_tmp";
	}

	/**
	 * Pads to five digits, and a grouping size of 10 keeps separators out, so index 2 becomes
	 * 00002.dat; the cache file is named after the auth index, not the entry name.
	 */
	String getDatFileName(final int fileIndex) {
		final DecimalFormat dec = new DecimalFormat();
		dec.setMinimumIntegerDigits(5);
		dec.setGroupingSize(10);
		return dec.format(fileIndex) + ".dat";
	}

	private void cacheAuthFiles() {
		int num;
		InputStream in = null;
		FileOutputStream out;
		byte[] buf = null;

		final String supportTmpDir = getSupportTmpDir();
		for (int i = 0; i < payload.length; i++) {
			// Long names are class names loaded with Class.forName, so they need no cached file.
			if (hasLongName(payload[i]))
				continue;

			// buf stays null until the first cacheable index, so the directory is created and its
			// permissions set once per call.
			if (buf == null) {
				final File tmpDir = new File(supportTmpDir);
				if (!tmpDir.exists()) {
					tmpDir.mkdirs();
				}
				try {
					final FileAttributes fileAttributes = FileAttributes
							.getFileAttributes(tmpDir);
					// Arguments are world read and write, organisation read and write, application
					// read and write: access for the organisation and application only; failures
					// are ignored.
					final FileAccessPermissions permObj = new FileAccessPermissions(
							false, false, true, true, true, true);
					fileAttributes.setPermissions(permObj);
					FileAttributes.setFileAttributes(fileAttributes, tmpDir);
				} catch (Exception e) {
				}
			}
			buf = new byte[4096];
			final String datFileName = new String(getDatFileName(payload[i]));
			final File datFile = new File(supportTmpDir, datFileName);
			// Any stale copy is removed so the file holds only this extraction.
			if (datFile.exists())
				datFile.delete();
			try {
				out = new FileOutputStream(datFile);
			} catch (FileNotFoundException fnfe) {
				// Failing to open one output file abandons all remaining indices.
				return;
			}

			in = null;
			ZipFile zipFile = null;
			final String[] filePaths = new String[2];
			computeFilePaths(payload[i], filePaths);
			try {
				zipFile = new ZipFile(filePaths[0]);
				in = zipFile.getInputStream(zipFile
						.getEntry(filePaths[1]));
			} catch (IOException e) {
			}

			try {
				try {
					// a jar that cannot be opened leaves its file empty
					while (in != null && (num = in.read(buf)) > 0) {
						out.write(buf, 0, num);
					}
				} catch (IOException ioe) {
					// A read error also abandons the remaining indices; the finally block still
					// closes both streams.
					return;
				}
			} finally {
				try {
					// closes in as well
					if (zipFile != null)
						zipFile.close();
				} catch (IOException e) {
				}
				try {
					out.close();
				} catch (IOException e) {
				}
				try {
					// Cached files are scheduled for removal when the VM exits.
					datFile.deleteOnExit();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Index 0 maps to "00000" (five characters, false); index 11 maps to an MK_ class name (true).
	 */
	boolean hasLongName(final int auth_index) {
		final String datFileName = AuthTable.AUTH_TABLE[2 * auth_index + 1];
		return (datFileName.length() > 5);
	}

	public void recvMsg(final PackedHeader header, final byte[] buf) {
		int offset = 0;
		// Java bytes are signed, so message ids of 0x80 and above appear as negative case labels.
		final int msgId = buf[offset++];
		switch (msgId) {
		case -79: { // LoadAuth
			if (state == STATE_IDLE) {
				state = STATE_ACTIVE;
				// A ClassFormatError from loadAuth escapes recvMsg with the state already active,
				// so later LoadAuth messages are ignored.
				loadAuth(buf, offset);
			}
		}
			break;
		case 0x70: { // GetValue
			if (state != STATE_ACTIVE)
				return;

			// The request id is echoed back in SetValue so the sender can match the reply.
			final int id = buf[offset++] & 0xff;

			// if null, then there was an exception during loadAuth
			if (authInstance == null)
				return;
			// The request word sets the high byte to 0xf1 over the value of PSR 4.
			final int request = 0xf1000000 | MVLib.getPsr(4);
			final int inValue = MVLib.readInt(buf, offset);
			offset += 4;
			final byte[] rv = computeResponse(request, inValue);
			// null if the auth failed to give its values: no SetValue then
			if (rv == null)
				return;
			final ByteBufferWriter writer = new ByteBufferWriter();
			writer.writeByte(0x57); // SetValue
			writer.writeByte(id);
			writer.writeBytes(rv, 0, rv.length);
			final byte[] outBuf = writer.toByteArray();
			// forward SetValue

			sink.sendMsg(header.swap(), outBuf);
		}
			break;
		case 0x14: { // DebugMessage
			// The remaining bytes are decoded with the platform default charset.
			System.out.println(new String(buf, offset, buf.length - offset));
		}
			break;
		case -9: { // SystemCall
			// Handled in any state: the id is echoed, type selects the handler and the remaining
			// bytes are its parameters.
			final int id = buf[offset++] & 0xff;
			final byte type = buf[offset++];
			/* rest of buf is serialized param block */
			final byte[] byte_params = new byte[buf.length - offset];
			System.arraycopy(buf, offset, byte_params, 0, buf.length - offset);

			/* Set up response buffer */
			final byte[] resptr = SystemCallHandler.dispatch(type, byte_params);
			final ByteBufferWriter writer = new ByteBufferWriter();
			writer.writeByte((byte) 0xc0); // SystemCallResponse
			writer.writeByte(id);
			writer.writeBytes(resptr, 0, resptr.length);

			final byte[] outBuf = writer.toByteArray();
			// forward SystemCallResponse
			sink.sendMsg(header.swap(), outBuf);
		}
			break;
		default:
			break;
		}
	}

	private Object loadAuth(final byte[] buf, int offset)
			throws ClassFormatError {
		/* Copy 12 bytes from the buffer into the upper part of the nonce */
		nonce = new byte[16];
		// The message must hold at least twelve bytes after the id.
		System.arraycopy(buf, offset, nonce, 4, 12);

		Class/* <MK> */authClass = null;
		final String prefix = "com.sellevia.bdplus.";
		if (!hasLongName(authIndex)) {
			byte[] cryptedArray;
			byte[] decryptedArray;
			FileInputStream bin = null;
			boolean done = false;
			boolean isRetry = false;
			do {
				final File datFile = new File(getSupportTmpDir(),
						getDatFileName(authIndex));
				// A missing file has length 0, and opening it throws, which leads to the
				// recache-and-retry path.
				final int length = (int) datFile.length();
				cryptedArray = new byte[length];
				try {
					bin = new FileInputStream(datFile);
					for (offset = 0; offset < length; offset += bin.read(
							cryptedArray, offset, length - offset));
				} catch (IOException ioe) {
					// Only one retry is allowed; a second read failure ends in ClassFormatError.
					if (isRetry) {
						throw new ClassFormatError();
					}
					isRetry = true;
					// The shared payload is recached, seeded with just this index when no list is
					// present.
					if (payload == null) {
						payload = new byte[] { (byte) authIndex };
					}
					cacheAuthFiles();
					continue;
				} finally {
					try {
						if (bin != null) {
							bin.close();
						}
					} catch (IOException e) {
					}
				}
				try {
					// Decrypts in place, using the nonce as the counter block.
					CipherUtil.cryptCtr(cryptedArray, cryptedArray, nonce,
							cryptedArray.length);
					int byte0 = cryptedArray[0] & 0xff;
					int byte1 = cryptedArray[1] & 0xff;
					int byte2 = cryptedArray[2] & 0xff;
					int byte3 = cryptedArray[3] & 0xff;
					int byte4 = cryptedArray[6] & 0xff;
					int byte5 = cryptedArray[7] & 0xff;

					if ((((byte0 == 0xca) && (byte1 == 0xfe)) && (byte2 == 0xba))
							&& (byte3 == 0xbe) && (byte4 == 0) && (byte5 != 47)) {
					}
					authClass = ClassLoaderHelper.defineClassFromBytes(prefix
							+ "MK", cryptedArray);
					done = true;
				} catch (Exception e) {
					// On failure authClass stays null, so the newInstance call below fails and
					// becomes a ClassFormatError.
					break;
				}
			} while (!done);
		} else {
			try {
				// A name that cannot be loaded likewise leaves authClass null and ends in
				// ClassFormatError.
				authClass = Class.forName(prefix
						+ AuthTable.AUTH_TABLE[2 * authIndex + 1]);
			} catch (Exception e) {
			}
		}
		try {
			authInstance = authClass.newInstance();
		} catch (Exception e) {
			throw new ClassFormatError("");
		}
		return authInstance;
	}

	private byte[] computeResponse(final int pssr, final int aValue) {
		// Cast to int, so only the low 32 bits of the elapsed milliseconds are used.
		final int time = (int) (System.currentTimeMillis() - startTime);
		final int[] values = new int[8];
		values[0] = pssr;
		values[1] = aValue;
		values[2] = MVLib.readInt(nonce, 4);
		values[3] = MVLib.readInt(nonce, 8);
		values[4] = MVLib.readInt(nonce, 12);
		try {
			final Class intArrayClass = Array.newInstance(Integer.TYPE, 0)
					.getClass();
			// Looks up getValue(XletContext, int[]); slots 0-4 are inputs and the auth fills slots
			// 5-7.
			final Class noparams[] = {
					cachedAuthClass == null ? (cachedAuthClass = classForNameOrFail("javax.tv.xlet.XletContext"))
							: cachedAuthClass, intArrayClass };
			authInstance.getClass().getMethod("getValue", noparams).invoke(
					authInstance, new Object[] { xletContext, values });
		} catch (Exception e) {
			// Any reflection or auth failure yields null, and recvMsg then sends no reply.
			return null;
		}
		final byte rv[] = new byte[16];
		// E.g. values[1] = 0x10 and time = 0x03 give 0x13 in the first word.
		MVLib.writeInt(rv, 0, values[1] ^ time);
		MVLib.writeInt(rv, 4, values[5]);
		MVLib.writeInt(rv, 8, values[6]);
		MVLib.writeInt(rv, 12, values[7]);
		return rv;
	}

	static Class classForNameOrFail(final String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error so the call can sit inside the
			// field-assigning expression in computeResponse.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
