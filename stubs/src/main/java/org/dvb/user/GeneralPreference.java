/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.user;
public class GeneralPreference {
    private final String name;
    String[] values = new String[0];
    public GeneralPreference(String name) { this.name = name; }
    public String getName() { return name; }
    public String getMostFavourite() { return values.length == 0 ? null : values[0]; }
}
