/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.service;
import javax.tv.locator.Locator;
public interface Service {
    Locator getLocator();
}
