package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import standin.BillingServer;

/** The start through the billing check when the test itself has set the stand-in paid. */
public class BillingApprovedTest {

    @Test
    public void approvalGoesOnToTheGameRoomSignIn() throws Exception {
        BillingServer.setPaid(true);
        Phone.start();
        Phone.waitUntil("the sign-in list shows", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof List;
            }
        });
        assertEquals("Create New Player", Phone.screen().getTitle());
    }
}
