package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.Play;

/**
 * Starts the game as the phone does: the stand-in servers on the JAD's ports, then MicroEmulator
 * running the game jar with the JAD's properties. One game per test JVM; its RecordStores are kept in memory.
 */
public final class Phone {

    public static MIDlet midlet;
    public static Properties jad;

    private Phone() {
    }

    /** Starts the stand-in servers once; start() does it too. */
    public static void startServers() throws Exception {
        if (jad == null) {
            jad = Play.startServers(System.getProperty("game.jad"));
        }
    }

    /** Posts form fields to the GameRoom stand-in as the phone of the JAD's CarrierDeviceId. */
    public static String gameRoom(String key, String form) throws Exception {
        startServers();
        HttpURLConnection connection = (HttpURLConnection) new URL(jad.getProperty("M7-URI")
                + jad.getProperty("M7-API") + "/" + key).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("x-up-subno", jad.getProperty("CarrierDeviceId"));
        connection.getOutputStream().write(form.getBytes("ISO-8859-1"));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            answer.write(b);
        }
        in.close();
        return answer.toString("ISO-8859-1");
    }

    public static MIDlet start() throws Exception {
        startServers();
        Headless.main(new String[] {"--propertiesjad", System.getProperty("game.jad"),
                "--appclasspath", System.getProperty("game.jar"), "unnamed.SubwayScramble"});
        waitUntil("the MIDlet starts", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.SubwayScramble");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public static Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Presses and releases each key in turn, as the phone's keypad sends it. The game's canvas keeps one
     * press and its release until a frame handles them: both go to it on the display's event
     * thread, which also paints its frames, and this waits until a frame has handled them.
     */
    public static void press(int... keyCodes) throws Exception {
        for (final int keyCode : keyCodes) {
            final Displayable shown = screen();
            if (shown.getClass().getName().equals("unnamed.GameCanvas")) {
                final boolean[] sent = {false};
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        try {
                            call(shown, "keyPressed", keyCode);
                            call(shown, "keyReleased", keyCode);
                        } catch (Exception failure) {
                            throw new RuntimeException(failure);
                        }
                        sent[0] = true;
                    }
                });
                waitUntil("the key is handled", new Condition() {
                    public boolean holds() throws Exception {
                        return !running() || sent[0] && (((Boolean) get(shown, "paused")).booleanValue()
                                || !((Boolean) get(shown, "keyHeld")).booleanValue()
                                && !((Boolean) get(shown, "ignoreInput")).booleanValue());
                    }
                });
            } else {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
                Thread.sleep(60);
                if (running()) {
                    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
                    Thread.sleep(60);
                }
            }
        }
    }

    /** Gives a command of the screen shown, as its soft key does. */
    public static void command(Command command) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen());
    }

    /** Chooses an entry of the List shown. */
    public static void select(int index) {
        ((List) screen()).setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    /** Waits until a screen with this title shows. */
    public static Displayable waitForScreen(final String title) throws Exception {
        waitUntil("\"" + title + "\" shows", new Condition() {
            public boolean holds() {
                return screen() != null && title.equals(screen().getTitle());
            }
        });
        return screen();
    }

    /** A field of one of the game's own objects (or classes), which the MIDlet's class loader holds. */
    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class type = target instanceof Class ? (Class) target : target.getClass();; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                if (type.getSuperclass() == null) {
                    throw ex;
                }
            }
        }
    }

    /** Reads a field of one of the game's own objects (or a static one of its classes). */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    /** Reads a number field of one of the game's own objects. */
    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /**
     * Starts the game paid and passes the sign-in as a guest, as a player does; returns the
     * SubwayScramble once scene 0 shows the main menu.
     */
    public static Object startAsGuest() throws Exception {
        standin.BillingServer.setPaid(true);
        start();
        waitUntil("the sign-in list shows", new Condition() {
            public boolean holds() {
                return screen() instanceof List;
            }
        });
        select(1);
        Object game = get(gameClass("unnamed.SubwayScramble"), "instance");
        waitForMainMenu(game);
        return game;
    }

    /** Waits until scene 0 shows the main menu and takes keys. */
    public static void waitForMainMenu(final Object game) throws Exception {
        waitUntil("the main menu shows", new Condition() {
            public boolean holds() throws Exception {
                Object intro = get(game, "introScene");
                return intro != null && "Main Menu".equals(get(intro, "title"))
                        && num(game, "transitionFrames") == 0;
            }
        });
    }

    /** Sets a field of one of the game's own objects. */
    public static void setField(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /**
     * Calls a public method of one of the game's own objects (or classes), chosen by name and
     * argument count.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (java.lang.reflect.Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                // A method handle: Method.invoke's generated accessors do not load under the
                // MIDlet's class loader.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.publicLookup().unreflect(method);
                if (!java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                    handle = handle.bindTo(target);
                }
                try {
                    return handle.invokeWithArguments(args);
                } catch (Throwable failure) {
                    throw failure instanceof Exception ? (Exception) failure : new RuntimeException(failure);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Class gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }
}
