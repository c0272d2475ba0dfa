/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.ui;
public class FontFormatException extends Exception {
    public FontFormatException(String s) { super(s); }
}
