// Stand-in for the Nokia UI API class of the same name, which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /** Fills polygons on g as a triangle fan in the colour's RGB; the alpha byte is ignored. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int old = g.getColor();
                g.setColor(argb & 0xFFFFFF);
                for (int i = 1; i + 1 < n; i++) {
                    g.fillTriangle(xs[xOff], ys[yOff], xs[xOff + i], ys[yOff + i],
                            xs[xOff + i + 1], ys[yOff + i + 1]);
                }
                g.setColor(old);
            }
        };
    }
}
