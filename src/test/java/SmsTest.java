/*
 * In the sms regime a call is sent as a text message to the gateway rather than to the service.
 * The test counts the messages before calling and checks that exactly one more was sent, that the
 * service recorded no call, and that the destination stays editable.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;
import org.microemu.cldc.sms.Connection;

/** The sms regime: a call asked for by a text message to the descriptor's gateway. */
class SmsTest {

    @Test
    void aCallInTheSmsRegimeIsSentToTheGateway() throws Exception {
        Phone.start();
        ((ChoiceGroup) Phone.item("Select regime:")).setSelectedIndex(0, true);
        Phone.logIn("demo", "demo123", "5550001");
        // The SENT list is shared across tests, so only messages after this count are checked.
        int sent = Connection.SENT.size();
        TextField destination = (TextField) Phone.form().get(1);
        destination.setString("5551234");
        Phone.press("Call");
        assertEquals("wait please", Phone.nextAlert());
        assertEquals(sent + 1, Connection.SENT.size());
        // The message goes to the gateway number and starts with CALL followed by the destination.
        assertTrue(Connection.SENT.get(sent).startsWith("5550100 CALL5551234"), Connection.SENT.get(sent));
        assertEquals(0, destination.getConstraints() & TextField.UNEDITABLE);
        assertEquals(List.of(), Phone.service.calls);
    }
}
