/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui;
public class HScreenPoint {
    public float x, y;
    public HScreenPoint(float x, float y) { this.x = x; this.y = y; }
}
