/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui.event;
public class HRcEvent {
    public static final int KEY_PRESSED = java.awt.event.KeyEvent.KEY_PRESSED;
    public static final int VK_ENTER = java.awt.event.KeyEvent.VK_ENTER;
}
