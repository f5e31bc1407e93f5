/*
 * Starts the MIDlet first as a new user and then from a descriptor that holds an account. The
 * second case writes a copy of the descriptor with user_id and user_pin filled in, and starts with
 * a fresh service. The account is saved at once and the call form opens, and a restart shows the
 * same account in the settings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The MIDlet started from its descriptor, as a new user and as one whose descriptor holds the account. */
class StartTest {

    @Test
    void aNewUserGetsTheLoginForm() throws Exception {
        Phone.start();
        assertEquals(List.of("Login", "Password", "Select regime:", "My phone number"), Phone.itemLabels(Phone.form()));
        // The labels are sorted, so the check does not depend on the order of the commands.
        assertEquals(List.of("Exit", "Save"), Phone.labels(Phone.form()).stream().sorted().toList());
    }

    @Test
    void anAccountInTheDescriptorIsSavedAndOpensTheCallForm() throws Exception {
        Path jad = Path.of("target/account.jad");
        Files.writeString(jad, Files.readString(Path.of(Phone.JAD))
                .replace("user_id: \n", "user_id: demo\n").replace("user_pin: \n", "user_pin: demo123\n"));
        Phone.start(Phone.service(), jad.toString());
        assertEquals(List.of("Select call type:", "Input destination phone number", "Your phone number"),
                Phone.itemLabels(Phone.form()));
        assertEquals(List.of("Call", "Check balance", "Refill balance", "Exit", "Settings"), Phone.labels(Phone.form()));
        assertEquals(List.of("Phone", "Skype", "Google"), Phone.choices(Phone.item("Select call type:")));

        // The restart keeps the record store, so the settings still show the account from the
        // descriptor.
        Phone.restart();
        Phone.press("Settings");
        Phone.waitFor("the settings form", () -> Phone.labels(Phone.current()).contains("Save"));
        assertEquals("demo", Phone.text("Login"));
        assertEquals("demo123", Phone.text("Password"));
    }
}
