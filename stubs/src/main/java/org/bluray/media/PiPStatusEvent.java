/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.media;
public class PiPStatusEvent extends java.util.EventObject {
    public PiPStatusEvent(Object source) { super(source); }
}
