/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.xlet;
public interface XletContext {
    String ARGS = "dvb.caller.parameters";
    Object getXletProperty(String key);
    void notifyDestroyed();
}
