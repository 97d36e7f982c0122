package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Phone.press(code);
        }
    }

    static Object of(Object target, String field) throws Exception {
        return Phone.get(target, field);
    }

    /** The label of the option a menu row shows. */
    static String shown(int row) throws Exception {
        return ((String[][]) of(intro, "itemLabels"))[row][((int[]) of(intro, "itemCursors"))[row]];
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
        expect("the menu", title, () -> of(intro, "title"));
        expect("the cursor of " + title, cursor, () -> of(intro, "cursor"));
    }

    static int visited(int difficulty, int city) throws Exception {
        return ((byte[][]) of(data, "visited"))[difficulty][city];
    }

    @Test
    public void menusOptionsStagesCheatAndQuit() throws Exception {
        startGame();
        expect("the city shown", "New York", () -> of(intro, "infoLine1"));
        expect("the stage shown", "Times Square", () -> of(intro, "infoLine2"));

        // Options: each row's option changes the setting at once.
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        expectMenu("Options", 0);
        assertEquals("Music On", shown(0));
        keys(RIGHT);
        expect("soundOn", 0, () -> of(data, "soundOn"));
        assertEquals("Music Off", shown(0));
        keys(LEFT);
        expect("soundOn", 1, () -> of(data, "soundOn"));
        keys(DOWN, RIGHT);
        expect("vibrateOn", 0, () -> of(data, "vibrateOn"));
        keys(DOWN, LEFT);
        expect("difficulty", 1, () -> of(data, "difficulty"));
        assertEquals("Expert Difficulty", shown(2));
        keys(DOWN, RIGHT);
        expect("layoutMode", 1, () -> of(data, "layoutMode"));
        assertEquals("Indicator Rear", shown(3));
        keys(UP, RIGHT);
        expect("difficulty", 0, () -> of(data, "difficulty"));
        keys(SOFT_LEFT);
        expectMenu("Main Menu", 0);
        // Coming back, the rows show the settings.
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        expectMenu("Options", 0);
        assertEquals("Vibration Off", shown(1));
        assertEquals("Normal Difficulty", shown(2));
        keys(UP, FIRE);
        expectMenu("Main Menu", 0);

        // The cities list and a stage list: locked entries are skipped.
        keys(DOWN, FIRE);
        expectMenu("Select City", 0);
        keys(DOWN);
        expectMenu("Select City", 5);
        keys(UP, FIRE);
        expectMenu("New York", 0);
        keys(DOWN);
        expectMenu("New York", 11);
        keys(SOFT_LEFT);
        expectMenu("Select City", 0);

        // The cheat opens everything.
        keys('0', '0', '7', '8', '8', '2', '7', '3');
        expect("visited London", 3, () -> visited(0, 1));
        expect("visited Seoul on Expert", 3, () -> visited(1, 4));
        keys(DOWN, FIRE);
        expectMenu("London", 0);
        keys(DOWN, DOWN, DOWN, FIRE);
        expectMenu("Start Stage", 0);
        assertEquals(1, ((int[]) of(data, "worldIndex"))[0]);
        assertEquals(3, ((int[]) of(data, "stageIndex"))[0]);
        assertEquals("London", of(intro, "infoLine1"));
        assertEquals("Waterloo", of(intro, "infoLine2"));
        keys(SOFT_LEFT);
        expectMenu("Main Menu", 0);

        // Next and previous world, shown in the main menu's head.
        keys(DOWN, DOWN, FIRE);
        expect("the city shown", "Paris", () -> of(intro, "infoLine1"));
        expect("the stage shown", "Gare du Nord", () -> of(intro, "infoLine2"));
        keys(DOWN, DOWN, DOWN, FIRE);
        expect("the city shown", "London", () -> of(intro, "infoLine1"));

        // Exit asks first; Back returns, Yes quits.
        keys(SOFT_LEFT);
        expectMenu("Exit Game", 0);
        keys(SOFT_LEFT);
        expectMenu("Main Menu", 0);
        keys(SOFT_LEFT, FIRE);
        Phone.waitUntil("the MIDlet ends", () -> !Phone.running());
        assertFalse(Phone.running());
    }
}
