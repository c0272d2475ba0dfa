/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.media;
public interface AudioControl extends javax.media.Control {
}
