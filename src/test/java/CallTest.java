/*
 * Drives the call form the way a user does and checks both the alert the MIDlet shows and what the
 * service records. Every test first saves settings with Phone.logIn, which leaves the call form on
 * screen. call() picks a call type and fills the destination, and assertCalled checks an accepted
 * call. The other tests cover calls refused before anything is sent, a call refused by the
 * service, and the balance.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Calls over the service, and the balance. */
class CallTest {

    @BeforeEach
    void start() throws Exception {
        Phone.start();
    }

    static void call(String type, String destination) {
        ChoiceGroup types = Phone.item("Select call type:");
        // The index is found from the shown labels, so "Skype" selects 1 in the list "Phone",
        // "Skype", "Google".
        types.setSelectedIndex(Phone.choices(types).indexOf(type), true);
        // Under MIDP, setting a selection from code does not notify the item state listener, so
        // the MIDlet only reacts to the new type once it is told here.
        types.notifyStateChanged();
        ((TextField) Phone.form().get(1)).setString(destination);
        Phone.press("Call");
    }

    /** a call the service takes: it is recorded, and its cost is shown */
    static void assertCalled(String type, String destination, String command, String cost) {
        call(type, destination);
        String shown = Phone.nextAlert();
        // Only the start and the end of the alert are fixed, so the text between them may vary.
        assertTrue(shown.startsWith("Wait for call please.") && shown.endsWith("Cost per minute: $" + cost), shown);
        // The whole-list comparison also proves that exactly one call was recorded, for example
        // "demo 5550001 c1 5551234".
        assertEquals(List.of("demo 5550001 " + command + " " + destination), Phone.service.calls);
    }

    @Test
    void aPhoneCallIsRequestedAndItsCostShown() {
        Phone.logIn("demo", "demo123", "5550001");
        assertCalled("Phone", "5551234", "c1", "0.10");
    }

    @Test
    void anEmptyDestinationOrOwnNumberIsAskedFor() {
        Phone.logIn("demo", "demo123", "5550001");
        call("Phone", "");
        assertEquals("Please input destination Phone", Phone.nextAlert());
        ((TextField) Phone.item("Your phone number")).setString("");
        call("Phone", "5551234");
        assertEquals("Please input your number", Phone.nextAlert());
        // Only the login's "nn1" reached port 8090, so neither refused call was sent.
        assertEquals(List.of("8090 nn1"), Phone.service.requests);
    }

    @Test
    void aSkypeLoginIsCheckedBeforeItIsSent() {
        Phone.logIn("demo", "demo123", "5550001");
        call("Skype", "abc");
        // "abc" has three symbols, under the minimum of six.
        assertEquals("Skype login should be 6 to 32 symbols", Phone.nextAlert());
        call("Skype", "echo 123");
        // Here the length is fine, but the space is not one of the allowed symbols.
        assertEquals("You can input only A-z, 0-9, \"-\", \"_\" and \".\" symbols", Phone.nextAlert());
        assertEquals(List.of("8090 nn1"), Phone.service.requests);
        assertCalled("Skype", "echo_123", "c2", "0.02");
    }

    @Test
    void aGoogleCallIsRequestedAndItsCostShown() {
        Phone.logIn("demo", "demo123", "5550001");
        assertCalled("Google", "ann.lee", "c3", "0.02");
    }

    @Test
    void aCallWithoutCreditIsRefused() {
        Phone.logIn("broke", "broke123", "5550002");
        call("Phone", "5551234");
        assertEquals("Not enough credit to make calls", Phone.nextAlert());
        // The service refused the call, so nothing was recorded for it.
        assertEquals(List.of(), Phone.service.calls);
    }

    @Test
    void theBalanceIsShown() {
        Phone.logIn("demo", "demo123", "5550001");
        Phone.press("Check balance");
        assertEquals("Your balance: $5.00", Phone.nextAlert());
    }
}
