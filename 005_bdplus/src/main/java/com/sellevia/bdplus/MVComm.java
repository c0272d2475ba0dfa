/*
 * Holds one shared object through which an xlet creates and destroys media players, either through
 * the message routing or through plain Manager calls, depending on the session state BdPlusSession
 * reports. initXlet must run first. When the session is uninitialized, it sets up a MessageRouter,
 * a BdPlusSession registered as handler 30 and a message target, and the lifecycle and player
 * methods then go through them. Otherwise the player methods fall back to Manager, and only status
 * callbacks to receive are handled, once a listener was added.
 */
package com.sellevia.bdplus;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.protocol.DataSource;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.bdplus.Status;
import org.bluray.bdplus.StatusListener;
import org.dvb.application.AppAttributes;

public class MVComm implements StatusListener
{
	private MVComm()
	{
		
	}
	
	public static MVComm initXlet(Xlet xlet, XletContext xletContext) throws XletStateChangeException
	{
		MVComm mvcomm = instance;
		// Null arguments, or a repeat call with the xlet and context already stored, are rejected.
		if (xlet == null || xletContext == null)
			throw new XletStateChangeException();
		if (mvcomm.xlet == xlet && mvcomm.xletContext == xletContext)
			throw new XletStateChangeException();

		mvcomm.enabled = BdPlusSession.isUninitialized();
		mvcomm.xlet = xlet;
		mvcomm.xletContext = xletContext;
		if (!mvcomm.enabled)
		{
			AppAttributes appattrs = BdPlusSession.lookupAppAttributes(xletContext);
			// Service-bound applications, and those whose attributes can't be found, get no status
			// listener.
			if (appattrs == null || appattrs.getIsServiceBound())
				return mvcomm;
			
			mvcomm.status = org.bluray.bdplus.Status.getInstance();
			if (mvcomm.status != null)
			{
				mvcomm.status.addListener(mvcomm);
			}
			return mvcomm;
			
		}

		mvcomm.players = new HashMap();

		BdPlusSession.startMvSupport();
		mvcomm.router = MessageRouter.create(xletContext);
		mvcomm.helper = new BdPlusSession(xletContext, mvcomm.router);
		mvcomm.router.registerHandler(30, mvcomm.helper);
		mvcomm.msgTarget = new PackedCode(mvcomm.router.getXletAddr(), 31, 0, 30);
		
		return mvcomm;
	}
	
	public static MVComm lookup(XletContext xletContext)
	{
		// The context is ignored, so every caller gets the same instance.
		return instance;
	}
	
	public void startXlet() throws XletStateChangeException
	{
		if (!enabled)
			return;

		// Each lifecycle message is a letter followed by this router's address as one byte, sent
		// to msgTarget.
		byte[] msg = {(byte)'x', (byte)router.getXletAddr()};
		router.sendMsg(msgTarget, msg);
	}

	public void pauseXlet()
	{
		if (!enabled)
			return;
	}

	public void destroyXlet(boolean unconditional) throws XletStateChangeException
	{
		this.xlet = null;
		this.xletContext = null;

		if (!enabled)
		{
			if (null != status)
			{
				status.removeListener(this);
				status = null;
			}
			return;
		}

		byte[] msg = {(byte)'d', (byte)router.getXletAddr()};
		router.sendMsg(msgTarget, msg);
		
		// Players still tracked make this throw before the helper and router are shut down, so
		// each should go through destroyPlayer first.
		if (!players.isEmpty())
		{
			throw new XletStateChangeException();
		}

		helper.destroy();
		router.shutdown();
	}

	public void receive(int param)
	{
		if (null == status)
			return;

		/* rotate the parameter right by a key-derived amount and answer with it */
		int wordSize = 32;
		// Only the low five bits choose the rotation, 0 to 31. A rotation of 0 leaves param
		// unchanged, since Java masks the shift count 32 to 0. For example, rotation 8 turns
		// 0x12345678 into 0x78123456.
		int rotation = (status.get() ^ 0x89F6AD74) & 0x1F;
		int p1 = param << wordSize - rotation;
		int p2 = param >>> rotation;
		int value1 = p1 | p2;
		
		int currentTime = (int)(System.currentTimeMillis()/1000L);
		int value2 = value1 ^ 0x89F6AD74;
		// The stored value decides the next call's rotation, while the value sent is masked with
		// the current time in seconds.
		status.set(value2);
		status.send(value1 ^ currentTime);
	}
	
	public int getModelInfo()
	{
		int hi = BdPlusSession.readScrambledRegister(0xCC);
		int mid = BdPlusSession.readScrambledRegister(0x31);
		int lo = BdPlusSession.readScrambledRegister(0xFE);

		// The reads go to bits 16, 8 and 0, and they stay apart only while each read is below 256.
		int rc = (hi << 16) | (mid << 8) | lo;
		return rc;
	}
	
	public Player createPlayer(DataSource source) throws IOException, NoPlayerException
	{
		Player player;

		if(enabled == true){
			BdPlusSession.startMvSupport();
			// Only players created while enabled are tracked, which is what destroyXlet checks.
			player = new PlayerWrapper(helper, source);
			trackPlayer(player, String.valueOf(source.getLocator()));
		}else{
			player = Manager.createPlayer(source);
		}

		return player;
	}
	
	public Player createPlayer(MediaLocator locator) throws IOException, NoPlayerException
	{
		Player player;

		if(enabled == true){
			BdPlusSession.startMvSupport();
			player = new PlayerWrapper(helper, locator);
			trackPlayer(player, locator.toExternalForm());
		}else{
			player = Manager.createPlayer(locator);
		}

		return player;
	}
	
	public Player createPlayer(URL url) throws IOException, NoPlayerException
	{
		Player player;
		
		if(enabled == true){
			BdPlusSession.startMvSupport();
			player = new PlayerWrapper(helper, url);
			trackPlayer(player, url.toExternalForm());
		}else{
			player = Manager.createPlayer(url);
		}

		return player;
	}
	
	private void trackPlayer(Player player, String s)
	{
		synchronized (players)
		{
			players.put(player, player);
		}
	}
	
	public void destroyPlayer(Player player)
	{
		if (enabled)
		{
			synchronized (players)
			{
				players.remove(player);
			}
		}

		player.stop();
		player.deallocate();
		player.close();
	}
	
	Xlet getXlet()
	{
		return xlet;
	}
	
	XletContext getContext()
	{
		return xletContext;
	}
	
	private static MVComm instance = new MVComm();
	private boolean enabled;
	private Xlet xlet;
	private XletContext xletContext;
	private HashMap players;
	private int retryCount;
	private int lastStatus;
	private MessageRouter router;
	private PackedCode msgTarget;
	private BdPlusSession helper;
	private Status status;

}
