// Stand-in for the Nokia UI API class of the same name, which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen; the app reads the soft keys as -6 (left), -7 (right), -5 (select). */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
