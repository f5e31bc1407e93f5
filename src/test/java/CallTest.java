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
        types.setSelectedIndex(Phone.choices(types).indexOf(type), true);
        types.notifyStateChanged();
        ((TextField) Phone.form().get(1)).setString(destination);
        Phone.press("Call");
    }

    @Test
    void aPhoneCallIsRequestedAndItsCostShown() {
        Phone.logIn("demo", "demo123", "5550001");
        call("Phone", "5551234");
        String shown = Phone.nextAlert();
        assertTrue(shown.startsWith("Wait for call please.") && shown.endsWith("Cost per minute: $0.10"), shown);
        assertEquals(List.of("demo 5550001 c1 5551234"), Phone.service.calls);
    }

    @Test
    void anEmptyDestinationOrOwnNumberIsAskedFor() {
        Phone.logIn("demo", "demo123", "5550001");
        call("Phone", "");
        assertEquals("Please input destination Phone", Phone.nextAlert());
        ((TextField) Phone.item("Your phone number")).setString("");
        call("Phone", "5551234");
        assertEquals("Please input your number", Phone.nextAlert());
        assertEquals(List.of("8090 nn1"), Phone.service.requests);
    }

    @Test
    void aSkypeLoginIsCheckedBeforeItIsSent() {
        Phone.logIn("demo", "demo123", "5550001");
        call("Skype", "abc");
        assertEquals("Skype login should be 6 to 32 symbols", Phone.nextAlert());
        call("Skype", "echo 123");
        assertEquals("You can input only A-z, 0-9, \"-\", \"_\" and \".\" symbols", Phone.nextAlert());
        assertEquals(List.of("8090 nn1"), Phone.service.requests);
        call("Skype", "echo_123");
        assertTrue(Phone.nextAlert().endsWith("Cost per minute: $0.02"));
        assertEquals(List.of("demo 5550001 c2 echo_123"), Phone.service.calls);
    }

    @Test
    void aGoogleCallIsRequestedAndItsCostShown() {
        Phone.logIn("demo", "demo123", "5550001");
        call("Google", "ann.lee");
        assertEquals("Input destination google name", Phone.form().get(1).getLabel());
        String shown = Phone.nextAlert();
        assertTrue(shown.startsWith("Wait for call please.") && shown.endsWith("Cost per minute: $0.02"), shown);
        assertEquals(List.of("demo 5550001 c3 ann.lee"), Phone.service.calls);
    }

    @Test
    void aCallWithoutCreditIsRefused() {
        Phone.logIn("broke", "broke123", "5550002");
        call("Phone", "5551234");
        assertEquals("Not enough credit to make calls", Phone.nextAlert());
        assertEquals(List.of(), Phone.service.calls);
    }

    @Test
    void theBalanceIsShown() {
        Phone.logIn("demo", "demo123", "5550001");
        Phone.press("Check balance");
        assertEquals("Your balance: $5.00", Phone.nextAlert());
    }
}
