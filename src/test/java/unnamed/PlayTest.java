package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;
import static unnamed.Phone.num;
import static unnamed.Phone.press;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play through LevelBoard and LevelView as the game joins them: each test starts its
 * stage from the main menu's Play row and plays it with the phone's keys. The trains wait
 * (LevelBoard.speed 0) while a test sets its stage up and then run faster than a player's, so
 * that the tests stay short.
 */
public class PlayTest {

    static final int DOWN = -2, LEFT = -3, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int TRAINS = 49, JUNCTIONS = 50, PLATFORMS = 51;

    static Object game, data, view, board;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Phone.startAsGuest();
        data = Phone.get(game.getClass(), "gameData");
    }

    static Object train(int i) throws Exception {
        return ((Object[]) get(board, "trains"))[i];
    }

    static Object platform(int i) throws Exception {
        return ((Object[]) get(board, "platforms"))[i];
    }

    static boolean active(Object train) throws Exception {
        return ((Boolean) get(train, "active")).booleanValue();
    }

    /** Goes back to the main menu, then starts the stage with the Play row in control scheme. */
    static void play(int city, int stage, int scheme) throws Exception {
        if (num(game, "sceneState") == 1) {
            press(SOFT_LEFT);
            Phone.waitUntil("the pause menu", () -> num(game, "sceneState") == 2);
        }
        if (num(game, "sceneState") == 2) {
            choose(get(view, "hudMenu"), 20);
        } else if (num(game, "sceneState") == 3) {
            press(SOFT_LEFT);
        }
        Phone.waitUntil("the main menu shows", () -> num(game, "sceneState") == 0
                && num(game, "transitionFrames") == 0 && "Main Menu".equals(get(get(game, "introScene"), "title")));
        ((int[]) get(data, "worldIndex"))[0] = city;
        ((int[]) get(data, "stageIndex"))[0] = stage;
        Phone.setField(data, "menuChoice", (byte) scheme);
        press(FIRE);
        waitForStage(stage);
    }

    static void waitForStage(int stage) throws Exception {
        Phone.waitUntil("the stage is ready", () -> num(game, "sceneState") == 1 && (view = get(game, "gameScene")) != null
                && num(view, "lineIndex") == stage && ((Boolean) Phone.call(view, "isReady")).booleanValue()
                && num(game, "transitionFrames") == 0);
        board = get(view, "board");
        Phone.setField(board, "speed", 0);
    }

    /** The trains run, a tile in 8 steps. */
    static void go() throws Exception {
        Phone.setField(board, "speed", 65536);
    }

    static String rightSoftKey() throws Exception {
        Object command = get(get(game, "gameCanvas"), "rightCommand");
        return command == null ? null : ((javax.microedition.lcdui.Command) command).getLabel();
    }

    /** Moves a menu's cursor down to the first row of the type and confirms it. */
    static void choose(Object menu, int type) throws Exception {
        for (int i = 0; i < 16 && type(menu) != type; i++) {
            press(DOWN);
        }
        assertEquals(type, type(menu));
        press(FIRE);
    }

    static int type(Object menu) throws Exception {
        int cursor = num(menu, "cursor");
        return ((int[][]) get(menu, "itemTypes"))[cursor][((int[]) get(menu, "itemCursors"))[cursor]];
    }

    /** Presses the key that selects the next train, junction or platform until it selects this one. */
    static void select(int key, Object selected) throws Exception {
        for (int i = 0; i < 9 && get(board, "activeTrain") != selected; i++) {
            press(key);
        }
        assertTrue(get(board, "activeTrain") == selected);
    }

    /** Closes every platform: key 3 selects the next one, fire closes it. */
    static void closePlatforms() throws Exception {
        for (int i = 0; i < num(board, "platformCount"); i++) {
            press(PLATFORMS, FIRE);
        }
        for (int i = 0; i < num(board, "platformCount"); i++) {
            assertTrue(((Boolean) get(platform(i), "closed")).booleanValue());
        }
    }

    /** Loads the train's three cars with cargo for the platform's colour. */
    static void load(Object train, Object platform) throws Exception {
        for (Object car = train; car != null; car = get(car, "next")) {
            Phone.setField(car, "cargo", get(platform, "color"));
        }
    }

    /** New York's first stage: one train, whose first stop is platform 0 once platform 1 is closed. */
    static void firstStopAtPlatformZero(int scheme) throws Exception {
        play(0, 0, scheme);
        press(PLATFORMS, PLATFORMS, FIRE);
        assertTrue(((Boolean) get(platform(1), "closed")).booleanValue());
        load(train(0), platform(0));
        go();
    }

    @Test
    public void aTrainStoppingAtItsPlatformUnloadsAndLoads() throws Exception {
        firstStopAtPlatformZero(0);
        Phone.waitUntil("the train stops at platform 0", () -> get(train(0), "platform") == platform(0));
        assertFalse(active(train(0)));
        assertEquals(3, num(data, "collected"));
        assertTrue("600 for three cars, 10 a passenger taken", num(data, "score") >= 600);
        for (Object car = train(0); car != null; car = get(car, "next")) {
            assertNotEquals(get(platform(0), "color"), get(car, "cargo"));
        }
        press(TRAINS);
        Phone.waitUntil("the right soft key offers REVERSE", () -> "REVERSE".equals(rightSoftKey()));
        press(FIRE);
        Phone.waitUntil("fire starts it again", () -> active(train(0)) && get(train(0), "platform") == null);
    }

    @Test
    public void reversingAStandingTrainRunsItTheOtherWay() throws Exception {
        // The second control scheme: left or right turns a standing train round, fire starts it.
        firstStopAtPlatformZero(1);
        Phone.waitUntil("the train stops at platform 0", () -> get(train(0), "platform") == platform(0));
        int facing = num(train(0), "facing"), progress = num(train(0), "progress");
        press(TRAINS, facing < 4 ? LEFT : -4);
        assertFalse(((Boolean) get(train(0), "forward")).booleanValue());
        assertEquals((facing + 4) % 8, num(train(0), "facing"));
        assertEquals("the head keeps its place on its tile, seen from the other end", 524288 - progress, num(train(0), "progress"));
        press(FIRE);
        // The rear car leads now, back along the track the train came by.
        Object rear = get(train(0), "rearCar");
        int col = num(rear, "col"), row = num(rear, "row");
        Phone.waitUntil("the train runs back", () -> Math.abs(num(rear, "col") - col) + Math.abs(num(rear, "row") - row) >= 2);
        assertTrue(active(train(0)));
        assertFalse(((Boolean) get(train(0), "forward")).booleanValue());
    }

    @Test
    public void aJunctionRoutesTheTrainAndStaysWhileATrainStandsOnIt() throws Exception {
        // New York's second stage: the train runs into junction 0 (the top of the cross line).
        play(0, 1, 0);
        Object junction = ((Object[]) get(board, "junctions"))[0];
        int col = num(junction, "col"), row = num(junction, "row");
        press(JUNCTIONS, FIRE, FIRE);
        Object[] dirs = (Object[]) get(junction, "dirs");
        assertEquals(7, num(dirs[num(junction, "dirIndex")], "x"));
        Phone.setField(board, "speed", 16384);
        Phone.waitUntil("the train is on the junction", () -> num(train(0), "col") == col && num(train(0), "row") == row);
        Phone.setField(board, "speed", 0);
        press(FIRE);
        assertEquals("no switching under a train", 7, num(dirs[num(junction, "dirIndex")], "x"));
        go();
        Phone.waitUntil("the train takes the cross line", () -> num(train(0), "col") == col && num(train(0), "row") == row + 2);
    }

    @Test
    public void theTracksEndStopsATrainAndReverseTakesItBack() throws Exception {
        // New York's third stage: junction 1 leads into the spur of platform 0.
        play(0, 2, 0);
        press(PLATFORMS, FIRE, JUNCTIONS, JUNCTIONS, FIRE);
        go();
        Phone.waitUntil("the train stands at the end", () -> !active(train(0)) && num(train(0), "row") == 0);
        assertTrue(num(train(0), "progress") > 393216);
        press(TRAINS);
        Phone.waitUntil("the right soft key offers REVERSE", () -> "REVERSE".equals(rightSoftKey()));
        press(SOFT_RIGHT);
        Phone.waitUntil("the train leaves the spur", () -> active(train(0)) && num(train(0), "row") == 2);
        assertFalse(((Boolean) get(train(0), "forward")).booleanValue());
    }

    /** New York's fifth stage: its two trains run round the loop; the second, turned, meets the first. */
    static void headOn() throws Exception {
        play(0, 4, 0);
        closePlatforms();
        Phone.call(train(1), "deactivate");
        press(TRAINS, TRAINS, SOFT_RIGHT);
        assertTrue(active(train(1)));
        assertFalse(((Boolean) get(train(1), "forward")).booleanValue());
    }

    @Test
    public void twoTrainsThatMeetCrash() throws Exception {
        headOn();
        go();
        Phone.waitUntil("a crash", () -> num(data, "crashes") == 1);
        assertTrue(num(view, "flashTimer") > 0);
        assertFalse(active(train(0)));
        assertFalse(active(train(1)));
        assertTrue(((Boolean) get(train(0), "hidden")).booleanValue() || ((Boolean) get(train(1), "hidden")).booleanValue());
        assertEquals(1, num(game, "sceneState"));
    }

    @Test
    public void tooManyCrashesLoseWithTheirMenu() throws Exception {
        headOn();
        Phone.setField(data, "crashes", (byte) (num(view, "crashLimit") - 1));
        go();
        Phone.waitUntil("the lost stage's menu", () -> num(game, "sceneState") == 3);
        assertEquals("Too Many Crashes", get(get(view, "textMenu"), "title"));
        choose(get(view, "textMenu"), 18);
        waitForStage(4);
        assertEquals(0, num(data, "crashes"));
    }

    @Test
    public void aTurnedTrainTakesEachPlatformPartsPassengerIntoItsOwnCar() throws Exception {
        // New York's fifth stage: train 1, turned, runs up the right side, and junction 4 sends
        // it left along the cross line into platform 2, which lies along the columns.
        play(0, 4, 0);
        select(TRAINS, train(1));
        Phone.call(train(0), "deactivate");
        Phone.call(train(1), "deactivate");
        press(SOFT_RIGHT);
        assertFalse(((Boolean) get(train(1), "forward")).booleanValue());
        select(JUNCTIONS, ((Object[]) get(board, "junctions"))[4]);
        press(FIRE);
        Object part = platform(2);
        for (int colour = 1; colour <= 3; colour++, part = get(part, "next")) {
            ((byte[]) get(part, "items"))[0] = (byte) colour;
            Phone.setField(part, "itemCount", 1);
        }
        go();
        Phone.waitUntil("the train stops at platform 2", () -> get(train(1), "platform") == platform(2));
        assertEquals(0, num(train(1), "facing"));
        int colour = 1;
        for (Object car = train(1); car != null; car = get(car, "next")) {
            assertEquals(colour++, num(car, "cargo"));
        }
    }

    @Test
    public void aTrainBlockedOnTheFirstOfTwoStepsIsStillDrawn() throws Exception {
        // New York's third stage: at the spur's end the train is blocked on the first step of a
        // fast-mode frame; its three cars are queued for drawing all the same.
        play(0, 2, 0);
        press(PLATFORMS, FIRE, JUNCTIONS, JUNCTIONS, FIRE);
        go();
        Phone.waitUntil("the train stands at the end", () -> !active(train(0)) && num(train(0), "row") == 0);
        press(SOFT_LEFT);
        Phone.waitUntil("the pause menu, where frames leave the trains alone", () -> num(game, "sceneState") == 2);
        for (Object car = train(0); car != null; car = get(car, "next")) {
            Phone.setField(car, "active", true);
        }
        Phone.setField(view, "bonusActive", true);
        Object[] queue = (Object[]) java.lang.reflect.Array.newInstance(Phone.gameClass("unnamed.DrawNode"), 1);
        Phone.call(train(0), "onAttach", queue, 0, 0, 0);
        assertFalse(active(train(0)));
        int queued = 0;
        for (Object node = queue[0]; node != null; node = get(node, "drawNext")) {
            queued++;
        }
        assertEquals(3, queued);
    }

    @Test
    public void aWinSavesProgressAndOpensTheNextStage() throws Exception {
        firstStopAtPlatformZero(0);
        Phone.setField(data, "collected", num(view, "moveLimit") - 3);
        Phone.waitUntil("the won stage's menu", () -> num(game, "sceneState") == 3);
        assertEquals("Level Done", get(get(view, "textMenu"), "title"));
        short[][][] flags = (short[][][]) get(data, "flags");
        assertEquals(4, flags[0][0][0] & 4);
        assertTrue(((int[][]) get(data, "scores"))[0][0] >= 600);
        choose(get(view, "textMenu"), 21);
        waitForStage(1);
        assertEquals(1, ((int[]) get(data, "stageIndex"))[0]);
    }

    @Test
    public void changeStageOpensThePlayedCitysStageList() throws Exception {
        ((byte[][]) get(data, "visited"))[0][1] |= 1;
        play(1, 0, 0);
        press(SOFT_LEFT);
        Phone.waitUntil("the pause menu", () -> num(game, "sceneState") == 2);
        choose(get(view, "hudMenu"), 19);
        Phone.waitUntil("London's stage list in the main menu", () -> num(game, "sceneState") == 0
                && "London".equals(get(get(game, "introScene"), "title")));
        press(SOFT_LEFT);
        Phone.waitUntil("back to Select City", () -> "Select City".equals(get(get(game, "introScene"), "title")));
        press(DOWN, FIRE, FIRE);
        Phone.waitUntil("Start Stage", () -> "Start Stage".equals(get(get(game, "introScene"), "title")));
        press(FIRE);
        waitForStage(0);
        assertEquals(1, num(view, "city"));
    }
}
