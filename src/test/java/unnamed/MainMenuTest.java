package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.get;
import static unnamed.Phone.press;

import org.junit.Test;

/**
 * The main menu played with the phone's keys through the real menus of R100: options, the city
 * and stage lists with their locked entries, the cheat, the world switch and quitting.
 */
public class MainMenuTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    static Object game, intro, data;

    /** Starts the game with no saved settings and waits for the main menu. */
    static void startGame() throws Exception {
        game = Phone.startAsGuest();
        intro = Phone.get(game, "introScene");
        data = Phone.get(game.getClass(), "gameData");
    }

    /** The label of the option a menu row shows. */
    static String shown(int row) throws Exception {
        return ((String[][]) get(intro, "itemLabels"))[row][((int[]) get(intro, "itemCursors"))[row]];
    }

    /** Waits until the probe gives the expected value. */
    static void expect(String what, Object expected, Probe probe) throws Exception {
        try {
            Phone.waitUntil(what + " is " + expected, () -> expected.equals(probe.value()));
        } catch (AssertionError timeout) {
            assertEquals(what, expected, probe.value());
        }
    }

    interface Probe {
        Object value() throws Exception;
    }

    static void expectMenu(String title, int cursor) throws Exception {
        expect("the menu", title, () -> get(intro, "title"));
        expect("the cursor of " + title, cursor, () -> get(intro, "cursor"));
    }

    static int visited(int difficulty, int city) throws Exception {
        return ((byte[][]) get(data, "visited"))[difficulty][city];
    }

    @Test
    public void menusOptionsStagesCheatAndQuit() throws Exception {
        startGame();
        expect("the city shown", "New York", () -> get(intro, "infoLine1"));
        expect("the stage shown", "Times Square", () -> get(intro, "infoLine2"));

        // Options: each row's option changes the setting at once.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        expectMenu("Options", 0);
        assertEquals("Music On", shown(0));
        press(RIGHT);
        expect("soundOn", 0, () -> get(data, "soundOn"));
        assertEquals("Music Off", shown(0));
        press(LEFT);
        expect("soundOn", 1, () -> get(data, "soundOn"));
        press(DOWN, RIGHT);
        expect("vibrateOn", 0, () -> get(data, "vibrateOn"));
        press(DOWN, LEFT);
        expect("difficulty", 1, () -> get(data, "difficulty"));
        assertEquals("Expert Difficulty", shown(2));
        press(DOWN, RIGHT);
        expect("layoutMode", 1, () -> get(data, "layoutMode"));
        assertEquals("Indicator Rear", shown(3));
        press(UP, RIGHT);
        expect("difficulty", 0, () -> get(data, "difficulty"));
        press(SOFT_LEFT);
        expectMenu("Main Menu", 0);
        // Coming back, the rows show the settings.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        expectMenu("Options", 0);
        assertEquals("Vibration Off", shown(1));
        assertEquals("Normal Difficulty", shown(2));
        press(UP, FIRE);
        expectMenu("Main Menu", 0);

        // The cities list and a stage list: locked entries are skipped.
        press(DOWN, FIRE);
        expectMenu("Select City", 0);
        press(DOWN);
        expectMenu("Select City", 5);
        press(UP, FIRE);
        expectMenu("New York", 0);
        press(DOWN);
        expectMenu("New York", 11);
        press(SOFT_LEFT);
        expectMenu("Select City", 0);

        // The cheat opens everything.
        press('0', '0', '7', '8', '8', '2', '7', '3');
        expect("visited London", 3, () -> visited(0, 1));
        expect("visited Seoul on Expert", 3, () -> visited(1, 4));
        press(DOWN, FIRE);
        expectMenu("London", 0);
        press(DOWN, DOWN, DOWN, FIRE);
        expectMenu("Start Stage", 0);
        assertEquals(1, ((int[]) get(data, "worldIndex"))[0]);
        assertEquals(3, ((int[]) get(data, "stageIndex"))[0]);
        assertEquals("London", get(intro, "infoLine1"));
        assertEquals("Waterloo", get(intro, "infoLine2"));
        press(SOFT_LEFT);
        expectMenu("Main Menu", 0);

        // Next and previous world, shown in the main menu's head.
        press(DOWN, DOWN, FIRE);
        expect("the city shown", "Paris", () -> get(intro, "infoLine1"));
        expect("the stage shown", "Gare du Nord", () -> get(intro, "infoLine2"));
        press(DOWN, DOWN, DOWN, FIRE);
        expect("the city shown", "London", () -> get(intro, "infoLine1"));

        // Exit asks first; Back returns, Yes quits.
        press(SOFT_LEFT);
        expectMenu("Exit Game", 0);
        press(SOFT_LEFT);
        expectMenu("Main Menu", 0);
        press(SOFT_LEFT, FIRE);
        Phone.waitUntil("the MIDlet ends", () -> !Phone.running());
        assertFalse(Phone.running());
    }
}
