import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimer;
import org.microemu.device.Device;
import org.microemu.device.j2se.ui.J2SEAlertUI;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.UIFactory;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The MIDlet as a user meets it: started headless from the built descriptor (target/callback.jad)
 * with a memory record store, against the calling service's stand-in on the descriptor's ports.
 */
final class Phone {

    static final String TITLE = "Callback Dialer";
    static final int[] PORTS = { 8090, 8091 };

    static CallService service;
    static final HttpServer[] servers = new HttpServer[PORTS.length];
    /** every alert the MIDlet has shown, in order */
    static final List<Alert> alerts = Collections.synchronizedList(new ArrayList<>());
    private static int alertsSeen;
    private static boolean started;

    static final String JAD = "target/callback.jad";

    /** a fresh service, an empty record store and the MIDlet started anew from the descriptor */
    static void start() throws Exception {
        start(service(), JAD);
    }

    /** the stand-in with the data it ships with */
    static CallService service() throws IOException {
        return new CallService(Path.of("stubs/service-data.properties"));
    }

    static synchronized void start(CallService fresh, String jad) throws Exception {
        for (int i = 0; i < PORTS.length; i++) {
            if (servers[i] != null) {
                servers[i].stop(0);
            }
            servers[i] = fresh.listen(PORTS[i]);
        }
        service = fresh;
        if (!started) {
            started = true;
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "delegating", jad });
            recordAlerts();
        } else {
            // what the last test's requests still do after their screens (saving settings) ends first
            Thread.sleep(300);
            emulator().setRecordStoreManager(new MemoryRecordStoreManager());
            Field url = Common.class.getDeclaredField("midletClassOrUrl");
            url.setAccessible(true);
            url.set(emulator(), jad);
            restart();
        }
        alertsSeen = alerts.size();
        form();
    }

    /** the MIDlet started again, keeping its record store */
    static void restart() {
        emulator().initMIDlet(true);
    }

    private static Common emulator() {
        return (Common) MIDletBridge.getMicroEmulator();
    }

    private static void recordAlerts() {
        Device device = DeviceFactory.getDevice();
        UIFactory factory = device.getUIFactory();
        UIFactory recording = (UIFactory) Proxy.newProxyInstance(UIFactory.class.getClassLoader(),
                new Class<?>[] { UIFactory.class }, (proxy, method, args) -> {
                    if (method.getName().equals("createAlertUI")) {
                        Alert alert = (Alert) args[0];
                        return new J2SEAlertUI(alert) {
                            @Override
                            public void showNotify() {
                                alerts.add(alert);
                                super.showNotify();
                            }
                        };
                    }
                    return method.invoke(factory, args);
                });
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] { Device.class }, (proxy, method, args) -> method.getName().equals("getUIFactory")
                        ? recording : method.invoke(device, args)));
    }

    /** fills in the settings form and saves it, ending on the call form */
    static void logIn(String login, String password, String number) {
        ((TextField) item("Login")).setString(login);
        ((TextField) item("Password")).setString(password);
        ((TextField) item("My phone number")).setString(number);
        press("Save");
        waitFor("the call form", () -> labels(current()).contains("Call"));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + describe(current()));
            }
            wakeTimers();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * MicroEmulator runs the MIDlet's timers as MIDletTimers, whose thread can miss the notify of a task
     * scheduled right after the timer is made (it finds no task, then waits for good). Waking them makes
     * them look at their tasks again; a timer with nothing due waits again.
     */
    private static void wakeTimers() {
        try {
            Field midlets = MIDletTimer.class.getDeclaredField("midlets");
            Field tasks = MIDletTimer.class.getDeclaredField("tasks");
            midlets.setAccessible(true);
            tasks.setAccessible(true);
            for (Object timers : new ArrayList<>(((Map<?, ?>) midlets.get(null)).values())) {
                for (Object timer : new ArrayList<>(((Map<?, ?>) timers).keySet())) {
                    Object list = tasks.get(timer);
                    synchronized (list) {
                        list.notifyAll();
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // a timer was made meanwhile; the next call wakes it
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the MIDlet's own form, once it is the screen shown and holds its commands; an alert is dismissed */
    static Form form() {
        waitFor("the main form", () -> !dismissAlert() && current() instanceof Form f && TITLE.equals(f.getTitle())
                && commands(f).size() > 1);
        return (Form) current();
    }

    /** dismisses the alert shown, as its Done command does */
    private static boolean dismissAlert() {
        if (current() instanceof Alert a) {
            display().commandAction(Alert.DISMISS_COMMAND, a);
            return true;
        }
        return false;
    }

    /** the text of the next alert the MIDlet shows */
    static String nextAlert() {
        waitFor("an alert", () -> alerts.size() > alertsSeen);
        return alerts.get(alertsSeen++).getString().trim();
    }

    /** the texts of the alerts not read yet */
    static List<String> newAlerts() {
        List<String> texts = new ArrayList<>();
        while (alerts.size() > alertsSeen) {
            texts.add(alerts.get(alertsSeen++).getString().trim());
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    static List<Command> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new ArrayList<>((Vector<Command>) m.invoke(d));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> labels(Displayable d) {
        return commands(d).stream().map(Command::getLabel).toList();
    }

    /** presses the command of that label on the screen shown */
    static void press(String label) {
        waitFor("a command " + label, () -> !dismissAlert() && current() != null && labels(current()).contains(label));
        Displayable d = current();
        Command c = commands(d).stream().filter(x -> x.getLabel().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no command " + label + " on " + describe(d)));
        display().commandAction(c, d);
    }

    @SuppressWarnings("unchecked")
    static <T extends Item> T item(String label) {
        Form f = form();
        for (int i = 0; i < f.size(); i++) {
            if (label.equals(f.get(i).getLabel())) {
                return (T) f.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + describe(f));
    }

    static String text(String label) {
        return ((TextField) item(label)).getString();
    }

    static List<String> choices(ChoiceGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.size(); i++) {
            texts.add(group.getString(i));
        }
        return texts;
    }

    static List<String> itemLabels(Form f) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < f.size(); i++) {
            labels.add(f.get(i).getLabel());
        }
        return labels;
    }

    static String describe(Displayable d) {
        if (d instanceof Form f) {
            return "form " + f.getTitle() + " " + itemLabels(f) + " " + labels(f);
        }
        return d instanceof Alert a ? "alert " + a.getString() : String.valueOf(d);
    }
}
