/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone provides and no registry serves: a
 * Canvas that fills the whole screen. The soft keys arrive as key codes KEY_SOFT1 and KEY_SOFT2,
 * and, as on the phone, commands cannot be added to it nor a command listener set.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFT1 = -6;
    public static final int KEY_SOFT2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public void addCommand(Command cmd) {
        throw new IllegalStateException("FullCanvas has no commands");
    }

    public void setCommandListener(CommandListener l) {
        throw new IllegalStateException("FullCanvas has no command listener");
    }
}
