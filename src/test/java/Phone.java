import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: the server stand-in from stubs/ on a free loopback port, the suite in
 * MicroEmulator's headless phone (memory RMS), and a user's hands: soft-key commands by label and
 * the game canvas's keys. Each test class runs in a JVM of its own.
 */
final class Phone {
    static Process stub;
    static Displayable firstScreen;
    static final List<String> platformRequests = new CopyOnWriteArrayList<>();

    static void startStub() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/PortalStub.java", "0").redirectErrorStream(true).start();
        Process started = stub;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line = out.readLine();
        String port = line.substring(line.lastIndexOf(':') + 1);
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("javax.net.ssl.trustStore", "target/portal-stub.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "portalstub");
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    static void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    /** Starts the stand-in and the MIDlet, as the README's start command does, with no display. */
    static void start() throws Exception {
        startStub();
        // MicroEmulator reports platformRequest as a message; the URL is the text from "http" on.
        Message.addListener((level, title, text, error) -> {
            if (text != null && text.startsWith("MIDlet requests")) {
                platformRequests.add(text.substring(text.indexOf("http")));
            }
        });
        // The system class loader lets the tests see the same Launcher statics as the MIDlet.
        Headless.main(new String[] {"--appclassloader", "system", "Roundabout"});
        // The screen shown at start is kept before any test changes screens or records.
        firstScreen = await(() -> Launcher.getDisplayed());
    }

    /** Polls until the value is non-null and not false, for ten seconds at most. */
    static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T v = value.call();
            // null and Boolean.FALSE mean not yet; any other value ends the wait, polled every 20
            // ms.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits for a screen of the given type and title to be shown. */
    static <T extends Displayable> T screen(Class<T> type, String title) throws Exception {
        return type.cast(await(() -> {
            Displayable d = Launcher.getDisplayed();
            return type.isInstance(d) && (title == null || title.equals(d.getTitle())) ? d : null;
        }));
    }

    /** Waits for a form showing this text. */
    static Form showing(String text) throws Exception {
        return (Form) await(() -> {
            Displayable d = Launcher.getDisplayed();
            return d instanceof Form && text((Form) d).contains(text) ? d : null;
        });
    }

    /** Presses the soft-key command with this label on the screen shown now. */
    static void command(String label) throws Exception {
        Displayable d = Launcher.getDisplayed();
        // MIDP gives no getter for a screen's commands or listener, so MicroEmulator's are reached
        // by reflection.
        Vector<?> commands = (Vector<?>) call(d, Displayable.class, "getCommands");
        for (Object c : commands) {
            // Labels are trimmed before comparing.
            if (((Command) c).getLabel().trim().equals(label)) {
                ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction((Command) c, d);
                // The display changes screens on its own event thread.
                for (int i = 0; i < 50 && Launcher.getDisplayed() == d; i++) {
                    Thread.sleep(20);
                }
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    static String text(Form form) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Only StringItems count, one per line.
            if (item instanceof StringItem) {
                s.append(((StringItem) item).getText()).append('\n');
            }
        }
        return s.toString();
    }

    static void key(RoundaboutCanvas canvas, int gameAction) throws Exception {
        key(canvas, gameAction, 30);
    }

    /** A game key pressed, held and released through the phone's display, as a finger does it. */
    static void key(RoundaboutCanvas canvas, int gameAction, int holdMillis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The game action is turned into this phone's key code.
        int code = canvas.getKeyCode(gameAction);
        display.keyPressed(code);
        Thread.sleep(holdMillis);
        display.keyReleased(code);
        // The pause after release gives the canvas time to act on the key before the next one.
        Thread.sleep(420);
    }

    /** From the splash through ENTER AS and the ads to the game's menu. */
    static RoundaboutCanvas enterGame() throws Exception {
        command("Enter");
        screen(AdvertiseForm.class, "Advertise");
        // Next is pressed until no ad is shown; on this path the game canvas follows the last ad.
        while (Launcher.getDisplayed() instanceof AdvertiseForm) {
            command("Next");
        }
        RoundaboutCanvas canvas = (RoundaboutCanvas) Launcher.getDisplayed();
        await(() -> canvas.state == 0 && canvas.inMenu);
        return canvas;
    }

    /** Waits for the round to end, then names a new best and answers NO until the menu shows. */
    static void endRound(RoundaboutCanvas canvas) throws Exception {
        await(() -> canvas.inMenu);
        while (canvas.state != 0) {
            key(canvas, canvas.state == 6 ? LEFT : FIRE);
        }
    }

    static int menuIndex() throws Exception {
        // menuIndex is a static field, read through the class.
        return (Integer) get(RoundaboutCanvas.class, "menuIndex");
    }

    /** Moves the menu's highlight to the entry and presses fire. */
    static void select(RoundaboutCanvas canvas, int index) throws Exception {
        while (menuIndex() != index) {
            // One key per step, so the highlight passes each entry in between.
            key(canvas, menuIndex() < index ? DOWN : UP);
        }
        key(canvas, FIRE);
    }

    static void speed(RoundaboutCanvas canvas, int difficulty) throws Exception {
        // Each press of entry 1 moves the speed one step.
        while (canvas.difficulty != difficulty) {
            select(canvas, 1);
        }
    }

    static Car waitingCar(RoundaboutCanvas canvas) throws Exception {
        return await(() -> {
            for (int i = 0; i < canvas.carCount; i++) {
                Car car = (Car) canvas.cars.elementAt(i);
                if (car.state == 0) {
                    return car;
                }
            }
            return null;
        });
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field; any other object reads its own field.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    private static Object call(Object target, Class<?> type, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
