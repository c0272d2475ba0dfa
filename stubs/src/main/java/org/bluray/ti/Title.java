/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.ti;
public interface Title extends javax.tv.service.Service {
}
