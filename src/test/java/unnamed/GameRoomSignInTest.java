/*
 * Registers a player with the server under the phone's number before start-up, so the game opens
 * on the Welcome Back list naming that player above Play as Guest. Choosing the name must reach
 * the game canvas with the game not flagged as a guest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;

import standin.BillingServer;

/** A player the GameRoom knows by the phone's number is welcomed back by name. */
public class GameRoomSignInTest {

    @Test
    public void knownPlayerIsWelcomedBackAndPlaysSignedIn() throws Exception {
        BillingServer.setPaid(true);
        // Done before Phone.start so the lookup made at start-up already finds the player.
        Phone.gameRoom("cnu", "name=Ann&phone=5551234567");
        Phone.start();
        List welcome = (List) Phone.waitForScreen("Welcome Back");
        assertEquals("Ann", welcome.getString(0));
        assertEquals("Play as Guest", welcome.getString(1));

        Phone.select(0);
        final Class game = Phone.gameClass("unnamed.SubwayScramble");
        Phone.waitUntil("the game canvas shows", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == Phone.get(Phone.get(game, "instance"), "gameCanvas");
            }
        });
        assertFalse(((Boolean) Phone.get(game, "isGuest")).booleanValue());
    }
}
