/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.locator;
public class InvalidLocatorException extends Exception {
    public InvalidLocatorException(Locator locator) { super(String.valueOf(locator)); }
}
