/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.media;
public class MediaSelectEvent extends java.util.EventObject {
    public MediaSelectEvent(Object source) { super(source); }
}
