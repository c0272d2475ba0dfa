/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.xlet;
public class XletStateChangeException extends Exception {
    public XletStateChangeException() {}
    public XletStateChangeException(String s) { super(s); }
}
