/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.ui;
public class FontNotAvailableException extends Exception {
    public FontNotAvailableException(String s) { super(s); }
}
