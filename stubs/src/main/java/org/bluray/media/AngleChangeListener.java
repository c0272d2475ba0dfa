/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.media;
public interface AngleChangeListener extends java.util.EventListener {
    void angleChange(AngleChangeEvent e);
}
