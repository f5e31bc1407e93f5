/*
 * Walks the refill flow from the call form: a sum, the payment methods from the service, a form
 * built from the chosen method's field description, and the result. Each test starts logged in as
 * demo. chooseMethod gets as far as the method's form, and fillCard fills and sends the card form.
 * Phone.service.requests shows each step as its own request, "pay1" to "pay3".
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Refilling the balance: the sum, the payment methods, the method's form and its result. */
class RefillTest {

    @BeforeEach
    void start() throws Exception {
        Phone.start();
        Phone.logIn("demo", "demo123", "5550001");
    }

    /** Refill balance, the sum, Ok: the methods list */
    static void chooseMethod(String sum, String method) {
        Phone.press("Refill balance");
        ((TextField) Phone.item("Refill sum:")).setString(sum);
        Phone.press("Ok");
        // The methods screen is recognised by its Back command and by having exactly two items.
        Phone.waitFor("the methods", () -> Phone.labels(Phone.form()).contains("Back") && Phone.form().size() == 2);
        ChoiceGroup methods = Phone.item("Payment Methods");
        assertEquals(List.of("Credit card", "Voucher"), Phone.choices(methods));
        methods.setSelectedIndex(Phone.choices(methods).indexOf(method), true);
        Phone.press("Ok");
        // The method's form counts as ready once it offers Next.
        Phone.waitFor("the method's form", () -> Phone.labels(Phone.form()).contains("Next"));
    }

    static void fillCard(String number, String code) {
        ((TextField) Phone.item("Card number")).setString(number);
        ((TextField) Phone.item("Security code")).setString(code);
        ((ChoiceGroup) Phone.form().get(3)).setSelectedIndex(0, true);
        Phone.press("Next");
    }

    static List<String> texts(Form f) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < f.size(); i++) {
            // Every item is cast to StringItem, so texts only works on a form made only of text
            // items, such as the result.
            texts.add(f.get(i).getLabel() + "=" + ((StringItem) f.get(i)).getText());
        }
        return texts;
    }

    @Test
    void aRefillGoesThroughTheMethodsFormAndResult() {
        chooseMethod("10", "Credit card");
        Form form = Phone.form();
        assertNotNull(((ImageItem) form.get(0)).getImage());
        // Item 0 is the method's picture, so the fields start at index 1.
        assertEquals(List.of("Card number", "Security code"), Phone.itemLabels(form).subList(1, 3));
        assertEquals(TextField.NUMERIC, ((TextField) form.get(2)).getConstraints());
        // The security code field takes at most three digits.
        assertEquals(3, ((TextField) form.get(2)).getMaxSize());
        assertEquals(List.of("Remember card"), Phone.choices((ChoiceGroup) form.get(3)));

        fillCard("4111 1111 1111 1111", "123");
        Phone.waitFor("the result", () -> Phone.labels(Phone.form()).equals(List.of("Ok", "Exit")));
        // The result shows the payment state, the sum sent and the balance as label=text pairs.
        assertEquals(List.of("Payment=not paid", "Sum=10", "Balance=5.00"), texts(Phone.form()));
        assertEquals(List.of("8090 nn1", "8090 pay1", "8090 pay2", "8090 pay3"), Phone.service.requests);
        Phone.press("Ok");
        Phone.waitFor("the call form", () -> Phone.labels(Phone.current()).contains("Call"));
    }

    @Test
    void repliesWithoutTheirLengthAndTypedQuotesOrBackslashesGetThrough() {
        // The service now leaves the length out of its replies, and the card number carries a
        // quote and a backslash, yet the result still arrives.
        Phone.service.sendsLength = false;
        chooseMethod("10", "Credit card");
        fillCard("4111\"1111\\1111 11", "123");
        Phone.waitFor("the result", () -> Phone.labels(Phone.form()).equals(List.of("Ok", "Exit")));
        assertEquals("Payment=not paid", texts(Phone.form()).get(0));
    }

    @Test
    void aFormItemThatCannotBeReadLeavesAFormWithoutItems() {
        Phone.service.data.setProperty("form.voucher",
                "{\"code\":{\"type\":\"text_field\",\"key\":\"code\",\"name\":\"Code\",\"max_size\":\"eight\"}}");
        chooseMethod("5", "Voucher");
        assertEquals(List.of(), Phone.itemLabels(Phone.form()));
        Phone.press("Back");
        Phone.waitFor("the call form", () -> Phone.labels(Phone.form()).contains("Call"));
    }

    @Test
    void refusedValuesShowTheFormAgainWithTheError() {
        chooseMethod("10", "Credit card");
        fillCard("4111 1111 1111 1111", "12");
        // The refused form comes back with an ERROR item on top.
        Phone.waitFor("the error", () -> "ERROR".equals(Phone.form().get(0).getLabel()));
        assertEquals("Wrong Security code", ((StringItem) Phone.form().get(0)).getText());
        assertTrue(Phone.labels(Phone.form()).containsAll(List.of("Next", "Back")));
        // The error item pushes the card number down to index 2.
        assertEquals("Card number", Phone.form().get(2).getLabel());
    }

    @Test
    void anEmptySumIsAskedForAndBackLeavesEachStep() {
        Phone.press("Refill balance");
        Phone.press("Ok");
        // Ok with an empty sum only shows an alert; Back then returns to the call form.
        assertEquals("No sum entered", Phone.nextAlert());
        Phone.press("Back");
        Phone.waitFor("the call form", () -> Phone.labels(Phone.form()).contains("Call"));
        Phone.press("Refill balance");
        ((TextField) Phone.item("Refill sum:")).setString("-5");
        Phone.press("Ok");
        // A negative sum is refused with its own alert.
        assertEquals("Wrong incoming data", Phone.nextAlert());
        Phone.press("Back");
        chooseMethod("5", "Voucher");
        // The Voucher form holds its text item and one Code field.
        assertEquals(List.of("Voucher", "Code"), Phone.itemLabels(Phone.form()));
        Phone.press("Back");
        Phone.waitFor("the call form", () -> Phone.labels(Phone.form()).contains("Call"));
    }
}
