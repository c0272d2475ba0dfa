package com.sellevia.bdplus;

import javax.tv.xlet.XletContext;

/**
 * The HostInterface is an interface implemented so you can handshake on
 * different platforms. It abstracts the host specific parts (error cards,
 * exit behaviour, tracing and the authentication handler) from the handshake.
 * 
 */
interface HostCallbacks {
  /**
   * Show the security card indicating
   * failure and error code.
   * @param errorCode Numeric result code selecting the card to show
   * @param fullErrorCode Text describing the error
   */
  void showCard(int errorCode, String fullErrorCode);

  /**
   * Exit to title.
   * @param titleId title Id to exit to
   * @param context Context of the xlet for exit requests
   */
  void exitToTitle(int titleId, XletContext context);

  /**
   * Exit to specified xlet.
   * @param xletArg String to pass to disc loader indicating what to do.
   */
  void exitToXlet(String xletArg);

  /**
   * Send trace messages. Develop a trace system beyond <code>System.out.println</code> if needed, here.
   * @param traceMessage String to output for tracing.
   */
  void trace(String traceMessage);

  /**
   * Perform vendor specific implementation cleanup.<br>
   * NOTE: This method is called from <code>HandshakeBase.onThreadDestroy()</code>,
   * which may be reached from <code>pauseXlet()</code>, <code>destroyXlet()</code>
   * or the registered callbacks.
   */
  void cleanup();

  /**
   * This is used to register function callbacks for interface specific to
   * this Handshake. It may have to call functions specific to the
   * implementation of the HostInterface.
   * @param pi Object containing callbacks specific to this implementation.
   */
  void registerFunctions(HandshakeCallbacks pi);

  /**
   * This returns whatever implementation of AuthInstance this
   * HostInterface wants to use as the general message handler.
   * 
   * @param context Xlet context.
   * @param s Session instance for the handshake.
   * @param flags passed as zero by the handshake.
   * @param baseSeconds base time in seconds since 1970.
   * @return AuthInstance instance.
   */
  AuthInstance getAuthInstance(XletContext context, BdPlusSession s, int flags, int baseSeconds);
}
