/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import org.dvb.event.EventManager;
/** The Xlet's screen: an AWT container, shown in a window where there is a display. */
public class HScene extends Container {
    public static final int NO_BACKGROUND_FILL = 0;
    public static final int BACKGROUND_FILL = 1;
    private int backgroundMode;
    private Frame window;
    HScene(int width, int height) {
        setSize(width, height);
        setFocusable(true);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) { EventManager.getInstance().dispatch(e); }
        });
    }
    public void setBackgroundMode(int mode) { backgroundMode = mode; }
    public void paint(java.awt.Graphics g) {
        if (backgroundMode == BACKGROUND_FILL) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paint(g);
    }
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && window == null && !GraphicsEnvironment.isHeadless()) {
            window = new Frame("HScene");
            window.setLayout(null);
            window.add(this);
            window.setSize(getWidth(), getHeight());
            window.setVisible(true);
            requestFocus();
        }
    }
    public void dispose() {
        if (window != null) window.dispose();
        window = null;
    }
}
