/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
public abstract class AppsDatabaseFilter {
    public abstract boolean accept(AppID id);
}
