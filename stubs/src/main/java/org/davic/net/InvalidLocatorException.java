/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.davic.net;
public class InvalidLocatorException extends Exception {
    public InvalidLocatorException(String s) { super(s); }
}
