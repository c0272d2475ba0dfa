/*
 * Pseudo-random source with two 64-bit states seeded from the clock and its complement. mixBytes
 * and mixInt stir outside data into the states, and nextByte and nextInt step both states and
 * combine their top bits. Every method synchronizes on the instance.
 */
package com.sellevia.bdplus;

class RandomMixer {

  private long primaryState = System.currentTimeMillis();
  private long secondaryState = ~primaryState;

  protected RandomMixer() {
  }

  protected synchronized void mixBytes(final byte[] bytes) {
    // Hashes the bytes to one int with the FNV-1a offset basis and prime, then mixes in that hash.
    int state = 0x811C9DC5;
    for (int c = 0; c < bytes.length; ++c) {
      state = (state ^ (bytes[c] & 0xFF)) * 0x01000193;
    }
    mixInt(state);
  }

  protected synchronized void mixInt(final int value) {
    // The low bit chooses which state absorbs the value before it is rotated right by 13 or 17
    // bits. A negative value sign-extends and so also flips the upper 32 bits.
    if ((value & 0x00000001) == 0) {
      primaryState = primaryState ^ (long) value;
      primaryState = (primaryState << 51) | (primaryState >>> 13);
    } else {
      secondaryState = secondaryState ^ (long) value;
      secondaryState = (secondaryState << 47) | (secondaryState >>> 17);
    }
  }

  protected synchronized byte nextByte() {
    primaryState = (primaryState * 6364136223846793001L) + 1442695040888963405L;
    secondaryState = (secondaryState * 1664521L) + 1013904221L;
    // XORs the top byte of each state, while nextInt uses the top 32 bits instead.
    return (byte) ((primaryState >>> 56) ^ (secondaryState >>> 56));
  }

  protected synchronized int nextInt() {
    primaryState = (primaryState * 6364136223846793001L) + 1442695040888963405L;
    secondaryState = (secondaryState * 1664521L) + 1013904221L;
    return (int) ((primaryState >>> 32) ^ (secondaryState >>> 32));
  }
}
