/*
 * Checks the settings form that Phone.start shows a new user. Saving sends "nn1" to register the
 * number, and the record store keeps what was saved. A blank field is caught before any request,
 * and the service itself refuses a wrong password or an unknown login.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings: registering the phone number with the service, and what the service refuses. */
class SettingsTest {

    @BeforeEach
    void start() throws Exception {
        Phone.start();
    }

    @Test
    void savedSettingsRegisterTheNumberAndAreKeptAcrossStarts() {
        Phone.logIn("demo", "demo123", "5550001");
        assertEquals(List.of("8090 nn1"), Phone.service.requests);
        // The service stores the account as password;number;balance.
        assertEquals("demo123;5550001;5.00", Phone.service.data.getProperty("account.demo"));
        assertEquals("5550001", Phone.text("Your phone number"));

        Phone.press("Settings");
        Phone.waitFor("the settings form", () -> Phone.labels(Phone.current()).contains("Cancel"));
        // Reopening the settings shows the saved values.
        assertEquals(List.of("demo", "demo123", "5550001"),
                List.of(Phone.text("Login"), Phone.text("Password"), Phone.text("My phone number")));
        Phone.press("Cancel");
        Phone.waitFor("the call form", () -> Phone.labels(Phone.current()).contains("Call"));

        // The restart keeps the record store, so the call form opens directly with the saved
        // number.
        Phone.restart();
        assertTrue(Phone.labels(Phone.form()).contains("Call"));
        assertEquals("5550001", Phone.text("Your phone number"));
    }

    @Test
    void anEmptyFieldIsNamedAndNothingIsSent() {
        String[][] cases = { { "", "demo123", "5550001", "Input login" }, { "demo", "", "5550001", "Input password" },
                { "demo", "demo123", "", "Input your phone number" } };
        for (String[] c : cases) {
            ((TextField) Phone.item("Login")).setString(c[0]);
            ((TextField) Phone.item("Password")).setString(c[1]);
            ((TextField) Phone.item("My phone number")).setString(c[2]);
            Phone.press("Save");
            assertEquals(c[3], Phone.nextAlert());
            // This dismisses the alert and waits for the form before the next case.
            Phone.form();
        }
        assertEquals(List.of(), Phone.service.requests);
    }

    @Test
    void theServiceRefusesAWrongPasswordAndAnUnknownLogin() {
        String[][] cases = { { "demo", "wrong", "Wrong password" }, { "nobody", "demo123", "Wrong login" } };
        for (String[] c : cases) {
            ((TextField) Phone.item("Login")).setString(c[0]);
            ((TextField) Phone.item("Password")).setString(c[1]);
            ((TextField) Phone.item("My phone number")).setString("5550001");
            Phone.press("Save");
            assertEquals(c[2], Phone.nextAlert());
            // After a refusal the form still offers only Save besides Exit, so it is still the
            // settings form.
            assertEquals(List.of("Save"), Phone.labels(Phone.form()).stream().filter(l -> !l.equals("Exit")).toList());
        }
        // A "-" in place of the number shows that no number was registered.
        assertEquals("demo123;-;5.00", Phone.service.data.getProperty("account.demo"));
    }
}
