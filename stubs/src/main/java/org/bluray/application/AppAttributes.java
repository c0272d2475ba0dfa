/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.application;
public interface AppAttributes extends org.dvb.application.AppAttributes {
}
