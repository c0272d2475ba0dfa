/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.media;
public class PlaybackPlayItemEvent extends java.util.EventObject {
    public PlaybackPlayItemEvent(Object source) { super(source); }
}
