package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MainMenuTest.DOWN;
import static unnamed.MainMenuTest.FIRE;
import static unnamed.MainMenuTest.LEFT;
import static unnamed.MainMenuTest.RIGHT;
import static unnamed.MainMenuTest.SOFT_LEFT;
import static unnamed.MainMenuTest.UP;
import static unnamed.MainMenuTest.expect;
import static unnamed.MainMenuTest.expectMenu;
import static unnamed.MainMenuTest.keys;
import static unnamed.MainMenuTest.of;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help pages (TextMenu) and the high-score tables (ScoreTablePainter) of the main menu. */
public class MenuPagesTest {

    static Object intro, data;

    @BeforeClass
    public static void startGame() throws Exception {
        MainMenuTest.startGame();
        intro = MainMenuTest.intro;
        data = MainMenuTest.data;
    }

    @Test
    public void helpPagesScrollAndTurn() throws Exception {
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expect("the page", "\\< Steer Controls \\>", () -> of(intro, "title"));
        final Object text = of(intro, "textMenu");
        int lines = (Integer) of(text, "lineCount");
        final int page = (Integer) of(text, "pageSize");
        assertTrue("the page scrolls: " + lines + " lines, " + page + " a screen", lines > 2 * page);
        keys(DOWN, DOWN);
        expect("the top line", 2, () -> of(text, "topLine"));
        keys(UP);
        expect("the top line", 1, () -> of(text, "topLine"));
        keys('7');
        expect("the top line after a page down", 1 + page, () -> of(text, "topLine"));
        keys('1');
        expect("the top line after a page up", 1, () -> of(text, "topLine"));
        keys('1');
        expect("the top line after a page up", 0, () -> of(text, "topLine"));

        // The first two pages are the two control schemes: the one shown is the one played.
        keys(RIGHT);
        expect("the page", "\\< Cycle Controls \\>", () -> of(intro, "title"));
        expect("menuChoice", (byte) 1, () -> of(data, "menuChoice"));
        expect("the top line on a new page", 0, () -> of(text, "topLine"));
        keys(RIGHT);
        expect("the page", "\\< How to Play \\>", () -> of(intro, "title"));
        keys(RIGHT, RIGHT);
        expect("the page", "\\< Results \\>", () -> of(intro, "title"));
        keys(RIGHT);
        expect("the page", "\\< Steer Controls \\>", () -> of(intro, "title"));
        expect("menuChoice", (byte) 0, () -> of(data, "menuChoice"));
        keys(LEFT);
        expect("the page", "\\< Results \\>", () -> of(intro, "title"));
        keys(LEFT, LEFT, LEFT);
        expect("the page", "\\< Cycle Controls \\>", () -> of(intro, "title"));
        keys(SOFT_LEFT);
        expectMenu("Main Menu", 0);

        // Opened again, help shows the scheme chosen last.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expect("the page", "\\< Cycle Controls \\>", () -> of(intro, "title"));
        keys(FIRE);
        expectMenu("Main Menu", 0);
    }

    @Test
    public void highScoreTablesShowTheirRecords() throws Exception {
        // A finished stage enters its score in the Normal table.
        data.getClass().getField("score").setInt(data, 2500);
        Phone.call(data, "finishLevel");
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expect("the table", "\\< Normal \\>", () -> of(intro, "title"));
        final Object table = of(intro, "scoreTable");
        assertEquals(2, of(table, "recordCount"));
        assertEquals(0, of(table, "selectedIndex"));
        assertEquals(2500, ((int[][]) of(data, "scores"))[0][0]);
        assertTrue("the record has its date", ((int[][]) of(data, "packedTimes"))[0][0] != 0);

        keys(RIGHT);
        expect("the table", "\\< Expert \\>", () -> of(intro, "title"));
        assertEquals(1, of(table, "selectedIndex"));
        assertEquals(0, ((int[][]) of(data, "scores"))[1][0]);
        keys(LEFT);
        expect("the table", "\\< Normal \\>", () -> of(intro, "title"));
        keys(SOFT_LEFT);
        expectMenu("Main Menu", 0);
        // The table widens the fonts' spacing only while it draws.
        assertEquals(2, of(of(MainMenuTest.game, "secondaryImages"), "spacing"));
    }
}
