package com.sellevia.bdplus;

/**
 * A message's two address bytes: each byte holds a 3-bit address and a 5-bit port, the sender's
 * byte first. The handshake's header (1, 30, 0, 30) goes from port 30 of address 1 to port 30 of
 * address 0, the security module.
 */
class Packet {
  /** the sender's address */
  protected final int origin;
  /** the sender's port */
  protected final int service;
  /** the receiver's address */
  protected final int address;
  /** the receiver's port */
  protected final int type;

  protected Packet(int origin, int service, int address, int type) {
    this.origin = origin;
    this.service = service;
    this.address = address;
    this.type = type;
  }

  protected Packet(byte[] v) {
    this((v[0] & 0xFF) >>> 5, v[0] & 0x1F, (v[1] & 0xFF) >>> 5, v[1] & 0x1F);
  }

  protected Packet(short v) {
    this(new byte[] { (byte) (v >>> 8), (byte) v });
  }

  protected byte[] toBytes() {
    return new byte[] { (byte) ((origin << 5) | service), (byte) ((address << 5) | type) };
  }

  /** The two bytes as a short, sender's byte high. */
  protected short encode() {
    byte[] v = toBytes();
    return (short) ((v[0] << 8) | (v[1] & 0xFF));
  }

  /** The header of a reply: to the sender, from the receiver. */
  protected Packet swap() {
    return new Packet(address, type, origin, service);
  }
}
