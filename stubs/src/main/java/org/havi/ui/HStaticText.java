/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui;
import java.awt.Component;
import java.awt.Graphics;
/** A component that shows a text. */
public class HStaticText extends Component {
    public static final int HALIGN_LEFT = 1;
    public static final int VALIGN_TOP = 4;
    private String text;
    private HDefaultTextLayoutManager layout = new HDefaultTextLayoutManager();
    public HStaticText(String text, int x, int y, int width, int height) {
        this.text = text;
        setBounds(x, y, width, height);
    }
    public void setHorizontalAlignment(int alignment) {}
    public void setVerticalAlignment(int alignment) {}
    public void setBordersEnabled(boolean enable) {}
    public void setTextLayoutManager(HDefaultTextLayoutManager manager) { layout = manager; }
    public void setTextContent(String text, int state) { this.text = text; repaint(); }
    public void paint(Graphics g) {
        if (text == null) return;
        g.setColor(getForeground());
        if (getFont() != null) g.setFont(getFont());
        layout.render(text, g, getWidth());
    }
}
