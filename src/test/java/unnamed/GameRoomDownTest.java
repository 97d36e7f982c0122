/*
 * Marks billing paid and starts the servers, then stops only the game-room one before the phone
 * starts. This lets the menu canvas reach state 1, network unavailable. Its soft keys then read
 * Play and Exit. Pressing the left one must bring up the game canvas with the game flagged as a
 * guest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.BillingServer;
import standin.Play;

/** With the GameRoom server down the game offers to play as a guest, or to exit. */
public class GameRoomDownTest {

    @Test
    public void networkUnavailableOffersPlayAsGuest() throws Exception {
        BillingServer.setPaid(true);
        Phone.startServers();
        // Only the game-room server is stopped; the other servers startServers began stay up.
        Play.gameRoom.stop();
        Phone.start();
        final Class game = Phone.gameClass("unnamed.SubwayScramble");
        final Object canvas = Phone.get(game, "menuCanvas");
        Phone.waitUntil("network unavailable shows", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(canvas, "state") == 1;
            }
        });
        assertEquals("Play", Phone.get(canvas, "leftLabel"));
        assertEquals("Exit", Phone.get(canvas, "rightLabel"));

        Phone.press(-6);
        Phone.waitUntil("the game canvas shows", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == Phone.get(Phone.get(game, "instance"), "gameCanvas");
            }
        });
        assertTrue(((Boolean) Phone.get(game, "isGuest")).booleanValue());
    }
}
