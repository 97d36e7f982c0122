package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import standin.BillingServer;
import standin.GameRoomServer;
import standin.Play;

/** A signed-in player's score is posted on quitting a stage; a failed post can be retried. */
public class ScorePostTest {

    static Object game;

    /**
     * Starts a stage from the main menu and waits until the scene reports ready. It then opens the
     * pause menu (sceneState 2) and sends the key presses that quit from there.
     */
    static void playAndQuitAStage() throws Exception {
        Phone.waitForMainMenu(game);
        Phone.press(-5);
        Phone.waitUntil("the stage is ready", new Phone.Condition() {
            public boolean holds() throws Exception {
                Object view = Phone.get(game, "gameScene");
                return view != null && ((Boolean) Phone.call(view, "isReady")).booleanValue();
            }
        });
        Phone.press(-6);
        Phone.waitUntil("the pause menu shows", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(game, "sceneState") == 2;
            }
        });
        Phone.press(-1, -5);
    }

    static String gamesPlayed() throws Exception {
        // code=77 and sgcode=1 make the server's board key "77/1", the board the score posts are
        // expected on.
        String stats = Phone.gameRoom("vus", "code=77&sgcode=1");
        // Adding 12 skips "gamesPlayed=" itself, and the value ends where the notCompleted line
        // begins; for example, "gamesPlayed=1\nnotCompleted=0" yields "1".
        return stats.substring(stats.indexOf("gamesPlayed=") + 12, stats.indexOf("\nnotCompleted"));
    }

    @Test
    public void quittingPostsTheScoreAndAFailedPostIsRetried() throws Exception {
        BillingServer.setPaid(true);
        Phone.gameRoom("cnu", "name=Ann&phone=5551234567");
        Phone.start();
        Phone.waitForScreen("Welcome Back");
        Phone.select(0);
        game = Phone.get(Phone.gameClass("unnamed.SubwayScramble"), "instance");
        playAndQuitAStage();
        Phone.waitUntil("the score is posted", new Phone.Condition() {
            public boolean holds() throws Exception {
                return gamesPlayed().equals("1");
            }
        });

        // With the server stopped, the second post cannot reach it, which is what brings up the
        // error screen awaited next.
        Play.gameRoom.stop();
        playAndQuitAStage();
        Phone.waitForScreen("Posting Score - Error");
        // A new server keeps no players, so the registration is repeated, and the count after the
        // retry is "1" again, not "2".
        Play.gameRoom = new GameRoomServer(new URL(Phone.jad.getProperty("M7-URI")).getPort());
        Play.gameRoom.start();
        Phone.gameRoom("cnu", "name=Ann&phone=5551234567");
        Phone.command((Command) Phone.get(game.getClass(), "retryCommand"));
        Phone.waitUntil("the retried score is posted", new Phone.Condition() {
            public boolean holds() throws Exception {
                return gamesPlayed().equals("1");
            }
        });

        Phone.command((Command) Phone.get(game.getClass(), "cancelCommand"));
        Phone.waitUntil("the game shows again", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == Phone.get(game, "gameCanvas");
            }
        });
        assertTrue(Phone.get(game, "introScene") != null);
        assertEquals(Boolean.FALSE, Phone.get(game.getClass(), "postScoreFailed"));
    }
}
