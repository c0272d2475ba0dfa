/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.user;
import java.util.Locale;
/** The user's preferences, taken from this machine's locale. */
public class UserPreferenceManager {
    private static final UserPreferenceManager INSTANCE = new UserPreferenceManager();
    public static UserPreferenceManager getInstance() { return INSTANCE; }
    public void read(GeneralPreference p) {
        Locale l = Locale.getDefault();
        if (p.getName().equals("User Language")) p.values = new String[] { l.getISO3Language() };
        else if (p.getName().equals("Country Code")) p.values = new String[] { l.getCountry().toLowerCase() };
        else p.values = new String[0];
    }
}
