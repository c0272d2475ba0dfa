/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui;
public class HScreenDimension {
    public float width, height;
    public HScreenDimension(float width, float height) { this.width = width; this.height = height; }
}
