/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.media;
public class AngleChangeEvent extends java.util.EventObject {
    public AngleChangeEvent(Object source) { super(source); }
}
