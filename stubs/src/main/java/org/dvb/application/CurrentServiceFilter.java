/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
public class CurrentServiceFilter extends AppsDatabaseFilter {
    public boolean accept(AppID id) { return true; }
}
