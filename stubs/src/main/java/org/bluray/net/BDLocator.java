/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.net;
import org.davic.net.InvalidLocatorException;
/** A locator of the form bd://TITLE, the title number in hex. */
public class BDLocator extends org.davic.net.Locator implements javax.tv.locator.Locator {
    private final int title;
    public BDLocator(String url) throws InvalidLocatorException {
        super(url);
        if (!url.startsWith("bd://")) throw new InvalidLocatorException(url);
        try {
            String rest = url.substring(5);
            title = rest.length() == 0 ? -1 : Integer.parseInt(rest.split("[.:]")[0], 16);
        } catch (NumberFormatException e) {
            throw new InvalidLocatorException(url);
        }
    }
    public int getTitleNumber() { return title; }
}
