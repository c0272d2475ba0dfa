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

/**
Helper object for the com.sellevia.bdplus.MVSupport Xlet.  It keeps
track of the javax.media.Player objects created for an Xlet.

@see MVSupport
*/
public class MVComm
{
    //-------------------------------------------------------------
    // construction

    private MVComm() {}

    /**
    This method is used to instantiate an MVComm Helper object for the current
    Xlet and XletContext.  This method may only be called once per
    XletContext.

    @param m_xlet  Instance of the current javax.tv.xlet.Xlet object.
    @param m_xletCtx  Instance of the current javax.tv.xlet.XletContext context.

    @return MVComm Helper object.

    @throws javax.tv.xlet.XletStateChangeException if the input parameters are
            null or if an MVComm helper object already exists for this context.
    */
    public static MVComm initXlet(Xlet m_xlet, XletContext m_xletCtx)
                               throws XletStateChangeException
    {
        // Both arguments are checked before anything is built or registered.
        if ((m_xlet == null) || (m_xletCtx == null))
            throw new XletStateChangeException("null Xlet or context");

        MVComm comm = new MVComm();
        comm.m_playerMap = new HashMap();
        comm.m_xlet = m_xlet;
        comm.m_xletCtx = m_xletCtx;
        System.out.println("MVComm: initXlet "+m_xlet+" ctx "+m_xletCtx);
        // Registration is keyed by context, so a second call with the same context is rejected
        // even for a different Xlet.
        if (c_xletMap.get(m_xletCtx) != null)
            throw new XletStateChangeException("Xlet "+m_xlet+
            " already has an MVComm instance");
        synchronized (c_xletMap)
        {
            c_xletMap.put(m_xletCtx,comm);
        }
        return comm;
    }

    public static MVComm lookup(XletContext m_xletCtx)
    {
      // Returns null when no helper was registered for this context or it was already removed by
      // destroyXlet.
      MVComm mvc = (MVComm)c_xletMap.get(m_xletCtx);
      System.out.println("MVComm: lookup "+mvc);
      return mvc;
    }

    //-------------------------------------------------------------
    // javax.tv.xlet.Xlet life-cycle methods

    /**
    Just a lifecycle marker.
    */
    public void startXlet() throws XletStateChangeException
    {
        System.out.println("MVComm: startXlet "+m_xlet+" ctx "+m_xletCtx);
    }

    /**
    Just a lifecycle marker.
    */
    public void pauseXlet()
    {
        System.out.println("MVComm: pauseXlet "+m_xlet+" ctx "+m_xletCtx);
    }

    /**
    This method will throw an exception if Players are still outstanding.
    Otherwise the helper object is unregistered for its context.
    */
    public void destroyXlet(boolean unconditional)
                         throws XletStateChangeException
    {
        System.out.println("MVComm: destroyXlet "+m_xlet+" ctx "+m_xletCtx);
        // Refuses to unregister while any Player is tracked, whatever the unconditional flag says;
        // call destroyPlayer for each one first.
        if (! m_playerMap.isEmpty())
        {
            throw new XletStateChangeException("Xlet "+m_xlet+
                " still has Players outstanding, call destroyPlayer()");
        }
        synchronized (c_xletMap)
        {
            // Once removed, initXlet may be called again for the same context.
            c_xletMap.remove(m_xletCtx);
        }
    }

    //-------------------------------------------------------------
    // MVComm API

    /**
    @see javax.media.Manager#createPlayer(javax.media.protocol.DataSource)
    */
    public Player createPlayer(DataSource source)
                        throws IOException, NoPlayerException
    {
        System.out.println("MVComm: createPlayer src "+source);
        // If Manager throws, nothing is recorded and the exception reaches the caller.
        Player p = Manager.createPlayer(source);
        synchronized (m_playerMap)
        {
            // The Player is both key and value, so the map acts as a set and a repeated Player is
            // recorded once.
            m_playerMap.put(p,p);
        }
        return p;
    }

    /**
    @see javax.media.Manager#createPlayer(javax.media.MediaLocator)
    */
    public Player createPlayer(MediaLocator loc)
                        throws IOException, NoPlayerException
    {
        System.out.println("MVComm: createPlayer loc "+loc);
        Player p = Manager.createPlayer(loc);
        synchronized (m_playerMap)
        {
            m_playerMap.put(p,p);
        }
        return p;
    }

    /**
    @see javax.media.Manager#createPlayer(java.net.URL)
    */
    public Player createPlayer(URL url)
                        throws IOException, NoPlayerException
    {
        System.out.println("MVComm: createPlayer url "+url);
        Player p = Manager.createPlayer(url);
        synchronized (m_playerMap)
        {
            m_playerMap.put(p,p);
        }
        return p;
    }

    /**
    Stops, deallocates and closes the Player and stops tracking it.
    */
    public void destroyPlayer(Player p)
    {
        System.out.println("MVComm: destroyPlayer "+p);
        synchronized (m_playerMap)
        {
            // The Player is untracked before it is shut down, so an exception below no longer
            // blocks destroyXlet. A Player not created here is still stopped and closed.
            m_playerMap.remove(p);
        }
        // Stopped first, then its resources released, then closed.
        p.stop();
        p.deallocate();
        p.close();
    }

    //-------------------------------------------------------------
    // MVSupport helper methods

    Xlet getXlet()
    {
        return m_xlet;
    }
    XletContext getXletContext()
    {
        return m_xletCtx;
    }

    //-------------------------------------------------------------
    // attribute section

    private static HashMap c_xletMap = new HashMap();

    private Xlet m_xlet;
    private XletContext m_xletCtx;
    /**
     * Always set, since instances are only created by initXlet.
     */
    private HashMap m_playerMap;
}
