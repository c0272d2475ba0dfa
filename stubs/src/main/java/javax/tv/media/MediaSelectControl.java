/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.media;
public interface MediaSelectControl extends javax.media.Control {
}
