package com.sellevia.bdplus;

/**
 * A handler that the router hands the messages of its port to.
 */
interface AuthInstance {
  void recvMsg(Packet pkt, byte[] msg);

  /** Releases the handler's resources. */
  void destroy();
}
