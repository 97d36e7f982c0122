package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import standin.BillingServer;

/** Exit on the new player form ends the game, as it does on the form's error form. */
public class GameRoomNewPlayerExitTest {

    @Test
    public void exitOnTheNewPlayerFormEndsTheGame() throws Exception {
        BillingServer.setPaid(true);
        Phone.start();
        Phone.waitForScreen("Create New Player");
        Phone.select(0);
        Phone.waitUntil("the new player form shows", () -> Phone.screen() instanceof Form);
        Phone.command((Command) Phone.get(Phone.midlet, "exitCommand"));
        Phone.waitUntil("the MIDlet ends", () -> !Phone.running());
    }
}
