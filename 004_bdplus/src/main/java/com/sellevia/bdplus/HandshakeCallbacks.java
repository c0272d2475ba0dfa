package com.sellevia.bdplus;

/**
 * What the host side may call back on the handshake.
 */
interface HandshakeCallbacks {
  /** Leaves as after a successful handshake: to the Xlet or title of the arguments. */
  void handshakeFinished();

  /** Stops the handshake; false also tells the container that the Xlet is destroyed. */
  void onThreadDestroy(boolean done);
}
