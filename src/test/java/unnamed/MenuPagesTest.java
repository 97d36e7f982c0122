/*
 * Checks the main menu's help pages and high-score tables by pressing the phone's keys and reading
 * the game's fields through Phone. One game, started once for the whole class, serves both tests.
 * Each test therefore begins and ends at the main menu with its cursor on row 0, so neither
 * depends on which runs first. The help test scrolls a page, turns the pages with wraparound and
 * checks that the control page shown sets menuChoice. The score test records a finished stage and
 * reads it back in the Normal table.
 */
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
import static unnamed.Phone.get;
import static unnamed.Phone.press;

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
        // Row 5 of the main menu opens help, and it opens on Steer Controls here because
        // menuChoice is still 0.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expect("the page", "\\< Steer Controls \\>", () -> get(intro, "title"));
        final Object text = get(intro, "textMenu");
        int lines = (Integer) get(text, "lineCount");
        final int page = (Integer) get(text, "pageSize");
        // More than two screens of text are needed so that the page-downs below and the clamp at
        // the end can all be reached.
        assertTrue("the page scrolls: " + lines + " lines, " + page + " a screen", lines > 2 * page);
        press(DOWN, DOWN);
        expect("the top line", 2, () -> get(text, "topLine"));
        press(UP);
        expect("the top line", 1, () -> get(text, "topLine"));
        press('7');
        expect("the top line after a page down", 1 + page, () -> get(text, "topLine"));
        press('1');
        expect("the top line after a page up", 1, () -> get(text, "topLine"));
        press('1');
        expect("the top line after a page up", 0, () -> get(text, "topLine"));
        for (int i = 0; i <= lines / page; i++) {
            press('7');
        }
        expect("the top line after a page down at the end", lines - page, () -> get(text, "topLine"));

        // The first two pages are the two control schemes: the one shown is the one played.
        press(RIGHT);
        expect("the page", "\\< Cycle Controls \\>", () -> get(intro, "title"));
        expect("menuChoice", (byte) 1, () -> get(data, "menuChoice"));
        expect("the top line on a new page", 0, () -> get(text, "topLine"));
        press(RIGHT);
        expect("the page", "\\< How to Play \\>", () -> get(intro, "title"));
        // Results is the last page, so RIGHT from it wraps to Steer Controls and LEFT from Steer
        // wraps back to Results.
        press(RIGHT, RIGHT);
        expect("the page", "\\< Results \\>", () -> get(intro, "title"));
        press(RIGHT);
        expect("the page", "\\< Steer Controls \\>", () -> get(intro, "title"));
        expect("menuChoice", (byte) 0, () -> get(data, "menuChoice"));
        press(LEFT);
        expect("the page", "\\< Results \\>", () -> get(intro, "title"));
        press(LEFT, LEFT, LEFT);
        expect("the page", "\\< Cycle Controls \\>", () -> get(intro, "title"));
        press(SOFT_LEFT);
        expectMenu("Main Menu", 0);

        // Opened again, help shows the scheme chosen last.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        // Help reopens on the page matching menuChoice, left at 1 by leaving from Cycle Controls;
        // FIRE closes it as the soft key does.
        expect("the page", "\\< Cycle Controls \\>", () -> get(intro, "title"));
        press(FIRE);
        expectMenu("Main Menu", 0);
    }

    @Test
    public void highScoreTablesShowTheirRecords() throws Exception {
        // A finished stage enters its score in the Normal table.
        data.getClass().getField("score").setInt(data, 2500);
        // finishLevel must run before the table opens so the table reads the new record: 2500
        // becomes the top Normal entry, scores[0][0], with a nonzero packed time.
        Phone.call(data, "finishLevel");
        // Six downs reach the high-score row, one below help.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expect("the table", "\\< Normal \\>", () -> get(intro, "title"));
        final Object table = get(intro, "scoreTable");
        assertEquals(2, get(table, "recordCount"));
        assertEquals(0, get(table, "selectedIndex"));
        assertEquals(2500, ((int[][]) get(data, "scores"))[0][0]);
        assertTrue("the record has its date", ((int[][]) get(data, "packedTimes"))[0][0] != 0);

        // RIGHT moves selectedIndex from 0 to 1, the Expert table, whose top score stays 0 because
        // the stage was recorded under Normal.
        press(RIGHT);
        expect("the table", "\\< Expert \\>", () -> get(intro, "title"));
        assertEquals(1, get(table, "selectedIndex"));
        assertEquals(0, ((int[][]) get(data, "scores"))[1][0]);
        press(LEFT);
        expect("the table", "\\< Normal \\>", () -> get(intro, "title"));
        press(SOFT_LEFT);
        expectMenu("Main Menu", 0);
        // The table widens the fonts' spacing only while it draws.
        assertEquals(2, get(get(MainMenuTest.game, "secondaryImages"), "spacing"));
    }
}
