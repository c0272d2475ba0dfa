/*
 * Copies numbered .dat entries out of the disc's jar files into a temporary folder under the
 * binding-unit root, then turns one of those files into a running object and answers queries
 * through it. An 'S' message reads the file for this session's index, decrypts it in place with
 * twelve key bytes taken from the message, checks the class-file header, and defines and
 * instantiates the class. A later 'V' message calls getValue on that object by reflection and
 * sends back an 18-byte 'v' reply. state moves from idle to ready once, at the first 'S'; 'V' is
 * ignored before then and while no instance exists.
 */
package com.sellevia.bdplus;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tv.xlet.XletContext;

import org.dvb.io.persistent.FileAccessPermissions;
import org.dvb.io.persistent.FileAttributes;

class AuthSession
 implements AuthInstance
{
	private static final int STATE_IDLE	= 0;
	private static final int STATE_READY= 1;
	private int state					= STATE_IDLE;
	private XletContext xletContext;
	private String basePath;
	private String rootPath;
	private String orgId;
	private int index;
	/**
	 * Holds the constructor's timeout in milliseconds, not a clock reading: tOut 5 gives 5000.
	 * invokeCipher subtracts it from the current time.
	 */
	private long startTime;
	/**
	 * Ids whose .dat files extractFiles writes. Each byte becomes the seid passed to buildPaths.
	 */
	private byte ids[];
	/**
	 * Has 16 bytes, but only bytes 4..15 come from the 'S' message, so bytes 0..3 stay zero and
	 * are never read.
	 */
	private byte key[];
	private Object instance;
	private BdPlusSession codec;
	/**
	 * Shared by all sessions and filled on the first invokeCipher call, so the class lookup runs
	 * only once.
	 */
	static Class cachedClass;
	
	AuthSession(XletContext pContext, BdPlusSession session, int index, int tOut)
	{
		this.index= index;
		this.xletContext= pContext;
		codec= session;
		ids= null;
		// A zero timeout is rejected before any other use of the session.
		if (tOut == 0)
		{
			throw new IllegalArgumentException();
		}
		startTime= (long)tOut * 1000;
	}
	
	AuthSession(XletContext pContext, byte data[])
	{
		index		= -1;
		this.xletContext= pContext;
		ids	= new byte[data.length];
		java.lang.System.arraycopy(data, 0, ids, 0, data.length);
		this.extractFiles();
	}
	
	public void destroy()
	{
		try
		{
			if (null != instance)
			{
				// The null arguments make this a call to a public no-argument stop(). Any failure
				// is ignored, so the fields below are always cleared.
				instance.getClass().getMethod("stop", null).invoke(instance, null);
			}
		}
		catch (Exception e)
		{
		}
		xletContext = null;
		basePath = null;
		rootPath = null;
		orgId = null;
		index = -1;
		ids = null;	
		key = null;	
		instance = null;
		codec = null;
	}

	/**
	 * Fills paths[0] with the jar path under the VFS root and paths[1] with the entry name inside
	 * it, taking two KeyTable values per seid. Minimum digits 5 with grouping every 10 digits pads
	 * without separators: a value of 77 gives "00077.jar".
	 */
	void buildPaths(int seid, String[] paths)
	{
		DecimalFormat formatter = new DecimalFormat();
		formatter.setMinimumIntegerDigits(5);
		formatter.setGroupingSize(10);
		rootPath =
				System.getProperty("bluray.vfs.root");
		String jarPath =				rootPath + File.separator + "BDMV" + File.separator +
						"JAR" + File.separator +
						formatter.format(KeyTable.values[seid*2]) + ".jar";
		String datName =				formatter.format(KeyTable.values[seid*2+1]) +
						".dat";
		paths[0] = jarPath;
		paths[1] = datName;
	}

	/**
	 * Also stores orgId and basePath as a side effect. The lower-cased org id names the folder,
	 * for example root/ab12/support_tmp.
	 */
	String getBindingDir()
	{
		orgId = (String)xletContext.getXletProperty("dvb.org.id");
		orgId = orgId.toLowerCase();
		basePath =
				System.getProperty("bluray.bindingunit.root");
		return basePath + File.separator + orgId + File.separator + "support_tmp";
	}
	
	/**
	 * Pads to five digits with no separator: id 3 gives "00003.dat".
	 */
	String formatDatName(int id)
	{
		DecimalFormat formatter =				new DecimalFormat();
		formatter.setMinimumIntegerDigits(5);
		formatter.setGroupingSize(10);
		return formatter.format(id) + ".dat";
	}
	/**
	 * For each id, replaces any old file with the entry copied from its jar. If an output file
	 * cannot be created, the loop stops and later ids are left unwritten. A read error returns at
	 * once, after the finally block has closed both streams.
	 */
	private void extractFiles()
	{
		FileOutputStream fo= null;
		String dn =
				getBindingDir();
		File dirFile =				new File(dn);
		if (!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		try
		{
			FileAttributes attr= FileAttributes.getFileAttributes(dirFile);
			// World access is denied; organisation and application get read and write.
			attr.setPermissions(new FileAccessPermissions(false, false, true, true, true, true));
			FileAttributes.setFileAttributes(attr, dirFile);
		}
		catch (Exception e)
		{
		}
		byte buf[] =			new byte[4096];
		for (int i= 0; i < ids.length; i++)
		{
			String fn =				new String(formatDatName(ids[i]));
			File f =				new File(dn, fn);
			if (f.exists())
			{
				// The old copy is removed so a short new copy cannot leave stale trailing bytes.
				f.delete();
			}
			try
			{
				fo = new FileOutputStream(f);
			}
			catch (FileNotFoundException e)
			{
				break;
			}
			InputStream in= null;
			ZipFile zipFile = null;
			int len= 0;
			String paths[] = new String[2];			buildPaths(ids[i], paths);
			try
			{
				zipFile = new ZipFile(paths[0]);
				String fileName = paths[1];
				ZipEntry zipEntry = zipFile.getEntry(fileName);
				in = zipFile.getInputStream(zipEntry);
			}
			catch (IOException e)
			{
			}
			try
			{
				// a jar that cannot be opened leaves its file empty
				while ((in != null) && ((len = in.read(buf)) > 0))
				{
					fo.write(buf, 0, len);
				}
			}
			catch (IOException e)
			{
				return;
			}
			finally
			{
				try
				{
					// closes in as well
					if (zipFile != null)
					{
						zipFile.close();
					}
				}
				catch (IOException e)
				{
				}
				try
				{
					fo.close();
				}
				catch (IOException e)
				{
				}
				try
				{
					// Extracted files last only for the life of the VM.
					f.deleteOnExit();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * params[0] is the command. For 'V', params[1] is a reply id echoed back and params[2..5] is
	 * the token.
	 */
	public void recvMsg(Packet source, byte[] params)
	{
		int offset= 0;
		byte cmd= params[offset++];
		switch (cmd)
		{
		case 'S':
			if ((state != 0))
			{
				break;
			}
			state = 1;
			loadClass(params, offset);
			break;
		case 'V':
			if ((state != 1))
			{
				break;
			}
			int aid =
					params[offset++] &
							0xff;
			if (instance == null)
			{
				break;
			}
			// The top byte is forced to 0xf1 and PSR 4 fills the rest: PSR 4 = 3 gives 0xf1000003.
			int ctl_info = (0xf1000000 |BdPlusSession.readPsr(4));
			int t =				BdPlusSession.readInt(params, offset);
			offset += 4;
			byte[] result =			this.invokeCipher(ctl_info, t);
			if (result == null)
			{
				break;
			}
			MessageBuilder rsp =				new MessageBuilder();
			rsp.writeByte('v');
			rsp.writeByte(aid);
			rsp.writeBytes(result, 0, result. length);
			byte[] rspData =				rsp.build();
			// The reply goes to source.swap(): 'v', aid, then 16 bytes.
			this.codec.sendMsg(source.swap(), rspData, true);
			break;
		default:
			break;
		}
	}

	/**
	 * The incoming array is used only for the key. After that, data is reused as the file buffer.
	 */
	private Object loadClass(byte[] data, int offset) throws ClassFormatError
	{
		int size= 0;
		FileInputStream in= null;
		key = new byte[16];
		java.lang.System.arraycopy(data, offset, key, 4, 12);
		File classFile =				new File(this.getBindingDir(), this.formatDatName(index));
		// The catch block re-extracts, takes the size again and retries the read once.
		size = (int)(classFile.length());
		data = new byte[size];
		try
		{
			in = new FileInputStream(classFile);
			int bytesRead= 0;
			while ((bytesRead < size))
			{
				bytesRead += in.read(data, bytesRead, size - bytesRead);
			}
		}
		catch (IOException e)
		{
			// a session made for one index extracts its own file
			if (ids == null)
			{
				// A session made by the first constructor has no id list, so it is given one
				// holding only its index.
				ids = new byte[] {(byte) index};
			}
			this.extractFiles();
			try
			{
				if (in != null)
				{
					in.close();
				}
				size = (int)(classFile.length());
				data = new byte[size];
				in = new FileInputStream(classFile);
				int bytesRead =
						0;
				while ((bytesRead < size))
				{
					bytesRead +=
						in.read(data, bytesRead, size -
								bytesRead);
				}
			}
			catch (IOException e2)
			{
				throw new ClassFormatError("");
			}
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e2)
			{
			}
		}
		Class loadedClass= null;
		try
		{
			// Decrypts in place, with the same array as source and destination. Any exception here
			// or in defineClass leaves loadedClass null, which becomes a ClassFormatError below.
			BlockDecryptor.decrypt(data, data, key, data. length);
			// the decrypted data must be a class file (0xCAFEBABE, major version 47)
			if (((((((((((data[0]) &0xff) !=202))
 ||(((data[1]) &0xff) !=254))) ||(((data[2]) &0xff) !=186))) ||(((data[3]) &0xff) !=190))
 ||(((data[6]) &0xff) !=0))
 ||(((data[7]) &0xff) !=47))
			{
				throw new ClassFormatError();
			}
			loadedClass = ClassDefiner.defineClass("com.sellevia.bdplus.MK", data);
		}
		catch (Exception e)
		{
		}
		if (null == loadedClass)
		{
			throw new ClassFormatError();
		}
		try
		{
			this.instance = loadedClass.newInstance();
		}
		catch (Exception e)
		{
			throw new ClassFormatError("");
		}
		return this.instance;
	}
	
	/**
	 * Packs args as control info, token, then the three key words from key bytes 4..15.
	 * currentTime is taken before the call, then XORed with args[1] as getValue left it.
	 */
	private byte[] invokeCipher(int pinfo, int token)
	{
		byte rspData[]	= new byte[16];
		int currentTime	= (int)((java.lang.System.currentTimeMillis() -
						startTime));
		// getValue fills args[5..7]. If the call fails, null is returned and no reply is sent.
		int args[]		= new int[8];
		args[0]			= pinfo;
		args[1]			= token;
		args[2]			= BdPlusSession.readInt(this.key, 4);
		args[3]			= BdPlusSession.readInt(this.key, 8);
		args[4]			= BdPlusSession.readInt(this.key, 12);
		try
		{
			// The int[] class, which getMethod needs to find getValue(XletContext, int[]).
			Class cls = Array.newInstance(Integer.TYPE, 0). getClass();
			if (null == cachedClass)
 cachedClass = loadClassByName("javax.tv.xlet.XletContext");
			Method m =
					this.instance.getClass().getMethod("getValue", cachedClass, cls);
			m.invoke(this.instance, new Object[]
					{this.xletContext, args});
		}
		catch (Exception e)
		{
			return null;
		}
		BdPlusSession.writeInt(rspData, 0, currentTime ^ args[1]);
		BdPlusSession.writeInt(rspData, 4, args[5]);
		BdPlusSession.writeInt(rspData, 8, args[6]);
		BdPlusSession.writeInt(rspData, 12, args[7]);
		return rspData;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
	 */
	static Class loadClassByName(String cls)
	{
		Class class1= null;
		try
		{
			class1 = Class.forName(cls);
		}
		catch (ClassNotFoundException e)
		{
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
		return class1;
	}	
}
