/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui;
/** Lays text out line by line from the top left of its area. */
public class HDefaultTextLayoutManager {
    void render(String text, java.awt.Graphics g, int width) {
        java.awt.FontMetrics m = g.getFontMetrics();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 0, m.getAscent() + i * m.getHeight());
    }
}
