/*
 * Starts paid with a phone the server does not know, so the first screen is the Create New Player
 * list. Choosing its first entry opens the form. An empty phone number sent with Done gives the
 * error form, and Ok brings back a form with the same title as the list. A full number then leads
 * to the Welcome Back list showing the entered name, and the server's player list holds that name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.BillingServer;

/**
 * Past the billing check, which the test itself has set paid, an unknown phone gets the "Create
 * New Player" list; a bad phone number gives the error form, whose Ok returns to the form.
 */
public class GameRoomNewPlayerTest {

    @Test
    public void unknownPlayerCreatesOneAfterABadPhoneNumber() throws Exception {
        BillingServer.setPaid(true);
        Phone.start();
        Phone.waitForScreen("Create New Player");
        assertTrue(Phone.screen() instanceof List);
        Class game = Phone.gameClass("unnamed.SubwayScramble");
        // Done and Ok are static commands of the game class, fetched once and used on both the
        // form and the error form.
        Command done = (Command) Phone.get(game, "doneCommand");

        Phone.select(0);
        Phone.waitUntil("the new player form shows", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof Form;
            }
        });
        Form form = (Form) Phone.screen();
        ((TextField) form.get(0)).setString("Bob");
        ((TextField) form.get(1)).setString("");
        Phone.command(done);
        Form error = (Form) Phone.waitForScreen("Create Player - Error");
        assertTrue(error.size() > 0);

        // Ok on the error form returns to the form, whose fields are filled again before the
        // second Done.
        Phone.command((Command) Phone.get(game, "okCommand"));
        form = (Form) Phone.waitForScreen("Create New Player");
        ((TextField) form.get(0)).setString("Bob");
        ((TextField) form.get(1)).setString("5551234567");
        Phone.command(done);
        List welcome = (List) Phone.waitForScreen("Welcome Back");
        assertEquals("Bob", welcome.getString(0));
        // getPN returns the server's stored players, each as a name= line.
        assertTrue(Phone.gameRoom("getPN", "").indexOf("name=Bob\n") > 0);
    }
}
