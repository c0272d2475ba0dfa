/*
 * Runs as its own xlet that sets up a MessageRouter and a BdPlusSession and reports title changes.
 * startXlet creates both, restores session state, listens to the service context and writes a
 * value to scrambled register 0x41. destroyXlet undoes these steps and writes another value there.
 * Each service change to a new title sends a 't' message to a fixed target.
 */
package com.sellevia.bdplus;

import javax.tv.locator.Locator;
import javax.tv.service.Service;
import javax.tv.service.selection.ServiceContext;
import javax.tv.service.selection.ServiceContextEvent;
import javax.tv.service.selection.ServiceContextException;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.service.selection.ServiceContextListener;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.net.BDLocator;

public class MVSupport implements ServiceContextListener, Xlet
{
	public MVSupport()
	{
	}

	public void initXlet(XletContext context) throws XletStateChangeException
	{
		this.context = context;
	}

	public void startXlet() throws XletStateChangeException
	{
		router = MessageRouter.create(context);
		helper = new BdPlusSession(context, router);
		router.registerHandler(30, helper);
		helper.loadState();
		
		ServiceContextFactory scfactory = ServiceContextFactory.getInstance();
		try
		{
			scfactory.getServiceContext(context).addListener(this);
		}
		catch (SecurityException securityex)
		{
			// The router and session already exist when this is thrown.
			throw new XletStateChangeException();
		}
		catch (ServiceContextException contextex)
		{
			throw new XletStateChangeException();
		}
		
		BdPlusSession.writeScrambledRegister(0x41, 0xBA1BC664);
	}

	public void pauseXlet()
	{
	}

	public void destroyXlet(boolean unconditional) throws XletStateChangeException
	{
		ServiceContextFactory scfactory = ServiceContextFactory.getInstance();
		try
		{
			ServiceContext servicecontext = scfactory.getServiceContext(context);
			servicecontext.removeListener(this);
		}
		catch (ServiceContextException contextex)
		{
		}
		catch (IllegalStateException iex)
		{
		}
		
		// Listener removal failures are ignored, so the session and router are always torn down,
		// where a start made them.
		if (helper != null)
			helper.destroy();
		if (router != null)
			router.shutdown();

		BdPlusSession.writeScrambledRegister(0x41, 0x134941DB);
	}

	public void receiveServiceContextEvent(ServiceContextEvent serviceevt)
	{
		ServiceContext sc = serviceevt.getServiceContext();
		Service s = sc.getService();
		if(s == null)
			return;
		Locator l = s.getLocator();
		// A locator that is not a BDLocator makes this cast throw ClassCastException.
		BDLocator bdl = (BDLocator)l;
		int title = bdl.getTitleNumber();
		if(title == -1)
			return; /* title-independent service. */
		if(title == lastTitle)
			return; /* no transition occurred. */
		// lastTitle is static, so it is shared by every instance of this class.
		lastTitle = title;

		int resumePsr = BdPlusSession.readPsr(4);
		int currentTitle = BdPlusSession.readPsr(4);
		// The title is recorded before this check. So when PSR 4 disagrees, nothing is sent, and a
		// later event with the same title is treated as no transition.
		if(currentTitle != title)
			return; /* state is not consistent. */

		ByteWriter bw = new ByteWriter();
		bw.writeByte('t');
		// Values below 256 take one byte, and larger ones go through writeShort. For example, 5
		// gives 't' then 5.
		if(resumePsr < 256)
			bw.writeByte(resumePsr);
		else
			bw.writeShort(resumePsr);
		byte[] bytes = bw.toByteArray();
		router.sendMsg(titleTarget, bytes);
	}
	
	private static int lastTitle = -1;
	private static final PackedCode titleTarget = new PackedCode(2, 31, 0, 30);
	private XletContext context;
	private BdPlusSession helper;
	private MessageRouter router;
}
