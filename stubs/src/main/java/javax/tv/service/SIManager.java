/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.service;
import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;
import org.bluray.ti.Title;
public class SIManager {
    public static SIManager createInstance() { return new SIManager(); }
    public Service getService(final Locator locator) throws InvalidLocatorException {
        return new Title() { public Locator getLocator() { return locator; } };
    }
}
