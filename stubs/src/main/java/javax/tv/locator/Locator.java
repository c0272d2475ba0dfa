/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.locator;
public interface Locator {
    String toExternalForm();
}
