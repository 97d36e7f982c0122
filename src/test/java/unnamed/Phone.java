package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.Play;

/**
 * Starts the game as the phone does: the stand-in servers on the JAD's ports, then MicroEmulator
 * running the game jar with the JAD's properties. One game per test JVM.
 */
public final class Phone {

    public static MIDlet midlet;

    private Phone() {
    }

    public static MIDlet start() throws Exception {
        String jad = System.getProperty("game.jad");
        Play.startServers(jad);
        Headless.main(new String[] {"--propertiesjad", jad, "--appclasspath", System.getProperty("game.jar"),
                "unnamed.SubwayScramble"});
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

    /** Presses and releases a key, as the phone's keypad sends it. */
    public static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(60);
        if (running()) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
            Thread.sleep(60);
        }
    }

    /** Reads a field of one of the game's own objects, which the MIDlet's class loader holds. */
    public static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException ex) {
                type = type.getSuperclass();
                if (type == null) {
                    throw ex;
                }
            }
        }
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
