/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.ui;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
/** Loads one TrueType font from a URL and gives it under its name. */
public class FontFactory {
    private final Font font;
    public FontFactory(URL url) throws FontFormatException, IOException {
        InputStream in = url.openStream();
        try {
            font = Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (java.awt.FontFormatException e) {
            throw new FontFormatException(e.getMessage());
        } finally {
            in.close();
        }
    }
    public Font createFont(String name, int style, int size) throws FontNotAvailableException, FontFormatException, IOException {
        if (!name.equals(font.getName()) && !name.equals(font.getFamily())) throw new FontNotAvailableException(name);
        return font.deriveFont(style, (float)size);
    }
}
