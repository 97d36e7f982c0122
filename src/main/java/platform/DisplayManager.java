package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import server.messaging.RemoteGameMidlet;

/**
 * Shows the MIDlet's screens, ends the MIDlet, and resumes its session: the first resume starts
 * the session and later ones resume it after a pause.
 */
public final class DisplayManager {

    /** Set by the MIDlet's constructor, before startApp can run. */
    public static RemoteGameMidlet midlet;

    public static final DisplayManager session = new DisplayManager();

    private DisplayManager() {
    }

    public static void show(Display display, Displayable screen) {
        display.setCurrent(screen);
    }

    public static void terminate(int code) {
        midlet.notifyDestroyed();
    }

    public void resume() {
        try {
            midlet.refreshPlayerName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
