package com.sellevia.bdplus;

/**
 * Starts the compiled handshake component. Has nothing specific to the core handshake
 * itself, simply an implementation for specific HostInterface for the handshake
 * component.
 * 
 */
public class Handshake extends HandshakeBase {

  /**
   * Nothing here, simply returns HostInterface for this handshake.
   * @see HandshakeBase#getHI()
   */
  public HostCallbacks getHI() {
    // A new callback object is made on each call; initXlet calls this once per initialization.
    return new CardOverlay();
  }

}
