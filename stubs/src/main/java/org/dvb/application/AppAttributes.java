/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.dvb.application;
public interface AppAttributes {
    AppID getIdentifier();
    String getName();
    boolean getIsServiceBound();
}
