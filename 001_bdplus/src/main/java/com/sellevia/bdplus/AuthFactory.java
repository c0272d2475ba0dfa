package com.sellevia.bdplus;

import javax.tv.xlet.XletContext;

/**
 * Provides auth instances.
 */
interface AuthFactory {

	void cacheAuths(XletContext xletContext, byte[] buf);

	/**
	 * Returns a message receiver for the auth indicated by the authIndex
	 * argument.
	 * 
	 * @param authIndex
	 *            determines the class
	 */
	MessageReceiver allocAuth(XletContext xletContext, MessageRouter vm,
			int authIndex, int time);
}
