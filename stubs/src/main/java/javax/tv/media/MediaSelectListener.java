/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.media;
public interface MediaSelectListener extends java.util.EventListener {
    void selectionComplete(MediaSelectEvent e);
}
