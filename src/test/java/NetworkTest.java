/*
 * Checks which of the two service ports each request reaches, what update replies change, the wait
 * screen and Exit. Each entry in Phone.service.requests reads "port request", so a list such as
 * "8090 nn1", "8091 gb1" shows both the order of requests and the URL that served each one.
 * stopServer stops a server at once and clears its slot, so Phone.start opens that port again
 * without stopping it twice.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The service's URLs, its engine updates, the wait screen and Exit. */
class NetworkTest {

    @BeforeEach
    void start() throws Exception {
        Phone.start();
    }

    static void stopServer(int i) {
        Phone.servers[i].stop(0);
        Phone.servers[i] = null;
    }

    static String balance() {
        Phone.press("Check balance");
        return Phone.nextAlert();
    }

    @Test
    void aFailedUrlIsSkippedAndTheOneThatAnsweredIsTriedFirst() throws Exception {
        Phone.logIn("demo", "demo123", "5550001");
        stopServer(0);
        // With 8090 down, the balance still arrives through 8091.
        assertEquals("Your balance: $5.00", balance());
        Phone.servers[0] = Phone.service.listen(Phone.PORTS[0]);
        assertEquals("Your balance: $5.00", balance());
        // Even after 8090 is back, the second balance goes to 8091, because the URL that answered
        // last is tried first. A refused attempt leaves no entry.
        assertEquals(List.of("8090 nn1", "8091 gb1", "8091 gb1"), Phone.service.requests);
        stopServer(0);
        stopServer(1);
        // With both ports down, the user gets the connection alert.
        assertEquals("Some problems with internet connection", balance());
    }

    /** the update that requests of engine 1 get from a service of engine 2 */
    static void update(String status) {
        // Engine 2 in the reply is newer than the client's engine 1, so the client applies the
        // update chosen by update.status.
        Phone.service.data.setProperty("engine", "2");
        Phone.service.data.setProperty("update.status", status);
    }

    @Test
    void aNewUrlListIsStoredAndUsed() {
        Phone.logIn("demo", "demo123", "5550001");
        update("1");
        balance();
        // stored with engine number 2, the client gets no second update
        Phone.service.data.setProperty("update.urls", "http://localhost:8090/service");
        balance();
        // The second balance moved to 8091, which shows the list from the first update was stored
        // and used.
        assertEquals(List.of("8090 nn1", "8090 gb1", "8091 gb1"), Phone.service.requests);
        Phone.restart();
        balance();
        // the engine number is kept across starts too, so the second list is not sent
        balance();
        // After a restart the record store is kept, so both requests still go to 8091 and the
        // changed list is never applied.
        assertEquals(List.of("8091 gb1", "8091 gb1"), Phone.service.requests.subList(3, 5));
    }

    @Test
    void aNewGatewayIsStoredAndUsed() {
        ((ChoiceGroup) Phone.item("Select regime:")).setSelectedIndex(0, true);
        Phone.logIn("demo", "demo123", "5550001");
        update("2");
        balance();
        ((TextField) Phone.form().get(1)).setString("5551234");
        Phone.press("Call");
        assertEquals("wait please", Phone.nextAlert());
        // The message goes to the gateway from the update, not to the one in the descriptor.
        assertTrue(org.microemu.cldc.sms.Connection.SENT.get(org.microemu.cldc.sms.Connection.SENT.size() - 1)
                .startsWith("5550199 CALL5551234"));
    }

    @Test
    void aNewVersionIsAnnounced() {
        Phone.logIn("demo", "demo123", "5550001");
        update("3");
        assertEquals("New version is available", balance());
        // The version notice comes first, and the balance alert still follows it.
        assertEquals("Your balance: $5.00", Phone.nextAlert());
        update("4");
        assertEquals("New version is available. Current version will not work!", balance());
    }

    @Test
    void theWaitScreenAnimatesAndCancelEndsTheRequest() throws Exception {
        Phone.logIn("demo", "demo123", "5550001");
        stopServer(0);
        // This socket takes the connection on 8090 but never answers, so the balance request stays
        // open and the wait screen remains.
        try (ServerSocket silent = new ServerSocket(Phone.PORTS[0], 1, InetAddress.getByName("localhost"))) {
            Phone.press("Check balance");
            try (Socket held = silent.accept()) {
                Phone.waitFor("the wait screen", () -> Phone.current() instanceof Form f && f.getTitle().equals("Wait please")
                        && ((ImageItem) f.get(0)).getImage() != null);
                assertNotNull(((ImageItem) ((Form) Phone.current()).get(0)).getImage());
                Phone.press("Cancel");
                Phone.waitFor("the call form's commands", () -> Phone.labels(Phone.form()).contains("Settings"));
            }
            // The pause gives a late result time to show up before the test checks that no alert
            // came.
            Thread.sleep(500);
        }
        // The silent socket is not the service, so only the login was recorded.
        assertEquals(List.of("8090 nn1"), Phone.service.requests);
        assertEquals(List.of(), Phone.newAlerts());
    }

    @Test
    void exitEndsTheMidlet() {
        Phone.press("Exit");
        // The test waits until the current MIDlet is no longer Freeje.
        Phone.waitFor("the MIDlet to end", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Freeje"));
        assertFalse(Phone.current() instanceof Form f && Phone.TITLE.equals(f.getTitle()));
    }
}
