/*
 * Callback that receives a header with message bytes, plus a teardown call.
 */
package com.sellevia.bdplus;

interface MessageReceiver {
  void recvMsg(PackedHeader h, byte[] m);
  void destroy();
}
