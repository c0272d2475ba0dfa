/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.ui;
public class DVBFont {
    public static final int PLAIN = java.awt.Font.PLAIN;
}
