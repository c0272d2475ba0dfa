/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.bdplus;
public interface StatusListener {
    void receive(int data);
}
