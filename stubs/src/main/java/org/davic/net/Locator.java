/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.davic.net;
public class Locator {
    private final String url;
    public Locator(String url) { this.url = url; }
    public String toExternalForm() { return url; }
    public String toString() { return url; }
}
