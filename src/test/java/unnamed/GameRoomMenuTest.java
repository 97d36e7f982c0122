/*
 * Drives the GameRoom list reached from the main menu, against a server seeded with one player and
 * two scores. The helper choose selects an entry, waits past the "Connecting..." form to the
 * answer, and leaves it with the shared done command, so each call ends back at the GameRoom list.
 * The test checks both leaderboards, the recommend and stats answers, and a rating. It then
 * removes the game-code attribute from the emulator's JAD to see the leaderboards refuse, and
 * finally takes the last entry back to the game canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.BillingServer;

/** The GameRoom menu, opened from the main menu by a signed-in player. */
public class GameRoomMenuTest {

    /**
     * Set once the game instance exists; choose uses it to dismiss each answer form.
     */
    static Command done;

    /** The text of a Form's items, as the phone shows them. */
    static String text(Form form) {
        // Every item is cast to StringItem, so a form holding another item kind would throw
        // ClassCastException here.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Chooses a GameRoom entry and returns the answer's text, past its "Connecting..." form. */
    static String choose(int entry, final String answerTitle) throws Exception {
        Phone.waitForScreen("GameRoom");
        Phone.select(entry);
        // The title alone can already match while the form still says Connecting, so its text is
        // checked as well.
        Phone.waitUntil("the answer shows", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof Form && answerTitle.equals(Phone.screen().getTitle())
                        && !text((Form) Phone.screen()).startsWith("Connecting");
            }
        });
        String text = text((Form) Phone.screen());
        Phone.command(done);
        return text;
    }

    @Test
    public void leaderboardsRecommendStatsAndRating() throws Exception {
        BillingServer.setPaid(true);
        Phone.gameRoom("cnu", "name=Ann&phone=5551234567");
        // Two scores from the same player for game code 77: the best, 1200, tops the leaderboard,
        // and the stats average is (1200 + 300) / 2 = 750.
        Phone.gameRoom("ptsc", "code=77&score=1200&b=1&e=2&sgcode=1");
        Phone.gameRoom("ptsc", "code=77&score=300&b=1&e=2&sgcode=1");
        Phone.start();
        Phone.waitForScreen("Welcome Back");
        Phone.select(0);
        final Object game = Phone.get(Phone.gameClass("unnamed.SubwayScramble"), "instance");
        Phone.waitForMainMenu(game);
        done = (Command) Phone.get(game.getClass(), "doneCommand");
        // Key presses that move from the main menu into the GameRoom list that choose waits for.
        Phone.press(-1, -1, -5);

        assertEquals("1 Ann 1200\n", choose(0, "High Scores"));
        // The second leaderboard entry answers with an empty form for these posted scores.
        assertEquals("", choose(1, "High Scores"));
        assertEquals("Completed.\n", choose(2, "Recommend This Game "));
        String stats = choose(3, "View User Stats ");
        assertTrue(stats, stats.startsWith("bestRank : 1\nhighScore : 1200\navgScore : 750\nlowScore : 300\n"));

        Phone.waitForScreen("GameRoom");
        Phone.select(4);
        Phone.waitForScreen("Rate Game");
        Phone.select(2);
        assertEquals("Rating complete", text((Form) Phone.waitForScreen("Game is rated")));
        // Asks the server directly which rating it stored for code 77 after the third choice on
        // the Rate Game list.
        assertTrue(Phone.gameRoom("rg", "code=77&rating=8").indexOf("rating:I=8") > 0);
        Phone.command(done);

        // Without the JAD's game code no leaderboard is asked for: the form says why, and Done
        // goes back to the GameRoom menu.
        ((Manifest) Phone.get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes().remove(new Attributes.Name("M7-Game-Code"));
        // With the attribute gone, each leaderboard entry shows its own title and the missing-code
        // message instead of connecting.
        String[] titles = {"High Scores", "Expert High Scores"};
        for (int entry = 0; entry < 2; entry++) {
            Phone.waitForScreen("GameRoom");
            Phone.select(entry);
            String text = text((Form) Phone.waitForScreen(titles[entry]));
            assertTrue(text, text.endsWith("Game code not specified in JAD file."));
            Phone.command(done);
        }

        Phone.waitForScreen("GameRoom");
        // Entry 5 leaves the GameRoom list and returns to the game canvas.
        Phone.select(5);
        Phone.waitUntil("the game shows again", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == Phone.get(game, "gameCanvas");
            }
        });
    }
}
