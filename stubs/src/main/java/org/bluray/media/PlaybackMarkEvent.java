/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.media;
public class PlaybackMarkEvent extends java.util.EventObject {
    public PlaybackMarkEvent(Object source) { super(source); }
}
