/*
 * Runs the whole start-up on the emulated phone without marking the player paid, so the billing
 * check refuses. The test waits until the menu canvas is the shown screen and in state 2. It then
 * checks the refusal text and the Exit label. Finally it shows that the left soft key leaves the
 * MIDlet running while the other key ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.BillingServer;

/** The start as the phone runs it, through the billing check: unpaid, the stand-in refuses. */
public class BillingCheckTest {

    @Test
    public void refusalShowsTheMessageAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        final Object canvas = Phone.get(Phone.gameClass("unnamed.SubwayScramble"), "menuCanvas");
        Phone.waitUntil("the refusal shows", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == canvas && Phone.num(canvas, "state") == 2;
            }
        });
        assertEquals(BillingServer.REFUSAL, Phone.get(canvas, "text"));
        assertEquals("Exit", Phone.get(canvas, "rightLabel"));
        assertTrue(Phone.running());

        Phone.press(-6);
        assertTrue("the left soft key does nothing", Phone.running());
        // Whether the MIDlet has ended is polled for, not asserted at once after the key press.
        Phone.press(-7);
        Phone.waitUntil("the MIDlet ends", new Phone.Condition() {
            public boolean holds() {
                return !Phone.running();
            }
        });
    }
}
