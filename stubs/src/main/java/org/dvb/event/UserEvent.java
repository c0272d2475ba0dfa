/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.event;
public class UserEvent extends java.util.EventObject {
    public static final int UEF_KEY_EVENT = 1;
    private final int type, code;
    public UserEvent(Object source, int family, int type, int code, int modifiers, long when) {
        super(source);
        this.type = type; this.code = code;
    }
    public int getType() { return type; }
    public int getCode() { return code; }
}
