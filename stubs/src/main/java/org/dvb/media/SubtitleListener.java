/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.media;
public interface SubtitleListener extends java.util.EventListener {
    void subtitleStatusChanged(java.util.EventObject e);
}
