/*
 * Implements the Xlet life cycle with empty methods, so each call changes no state and throws
 * nothing.
 */
package com.sellevia.bdplus;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

/**
Helper Xlet; its life-cycle methods do nothing.
*/
public class MVSupport implements Xlet
{
    public MVSupport() {}

    /**
     * The context is not stored, so nothing later in this class can reach it.
     */
    public void initXlet(XletContext ctx) throws XletStateChangeException
    {
    }

    public void startXlet() throws XletStateChangeException
    {
    }

    public void pauseXlet()
    {
    }

    public void destroyXlet(boolean unconditional)
                         throws XletStateChangeException
    {
    }
}
