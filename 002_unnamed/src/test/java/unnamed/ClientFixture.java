package unnamed;

import com.sk.jclient.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the client headless on MicroEmulator's classes, in this JVM: the JAD's settings, record stores in
 * memory, the JSR-75 file system in a new folder of user.home (the app directory is {@link #appFile}), and
 * helpers to press keys, wait for the scripts and read the page.
 */
public class ClientFixture {

    /** The emulator. */
    public static Common common;

    /** The root of the file system; the JAD's root file:///c/ is its folder c. */
    public static File fsRoot;

    /** The settings getAppProperty gives: the JAD's, and those the test puts. */
    public static final Properties appProps = new Properties();

    /**
     * Whether the client's classes are loaded as the emulator loads those of a MIDlet jar: a copy of their own,
     * with MicroEmulator's MIDletTimer in place of java.util.Timer, whose statics the test does not see.
     */
    public static boolean instrumented;

    /**
     * Starts the client.
     *
     * @param settings settings over the JAD's, as name, value, name, value ...
     * @param files files put in the app directory before the start, as path, content ...
     */
    public static void start(String[] settings, String[] files) throws Exception {
        // The path is relative, so the tests must run from the module's folder. Lines holding "${"
        // are build placeholders and are skipped, as are lines with no name before a colon. The
        // value starts after the first colon, so a value may hold colons of its own.
        try (BufferedReader jad = new BufferedReader(new FileReader("src/main/jad/SKJavaClient.jad"))) {
            for (String line; (line = jad.readLine()) != null;) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.contains("${")) {
                    appProps.setProperty(line.substring(0, colon), line.substring(colon + 1).trim());
                }
            }
        }
        // Settings come in pairs; an odd count throws ArrayIndexOutOfBoundsException. A later pair
        // overrides the JAD and any earlier pair.
        for (int i = 0; i < settings.length; i += 2) {
            appProps.setProperty(settings[i], settings[i + 1]);
        }
        File home = new File(System.getProperty("user.home")); // the build folder's me-home under surefire
        home.mkdirs();
        // Each start gets a fresh folder, so files from an earlier run never show up.
        fsRoot = Files.createTempDirectory(home.toPath(), "filesystem").toFile();
        new File(fsRoot, "c").mkdirs();
        // The files are written before the client starts, so it finds them at start-up.
        for (int i = 0; i < files.length; i += 2) {
            writeFile(files[i], files[i + 1]);
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are read through the running MIDlet's class, so an instrumented copy reads
            // from its own loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Requests to the phone are refused here; a test that needs them wraps the emulator.
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context) {
            public String getAppProperty(String key) {
                String value = appProps.getProperty(key);
                // The test's settings win over the emulator's own.
                return value != null ? value : super.getAppProperty(key);
            }
        };
        // Record stores live in memory, so none outlast the JVM. With the system class loader the
        // test sees the same statics as the client.
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory"));
        if (!instrumented) {
            args.add("--usesystemclassloader");
        }
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", fsRoot.getAbsolutePath() + "/");
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
        // The emulator's private field names the MIDlet class; setting it lets initMIDlet start
        // Main with no jar.
        Field midlet = Common.class.getDeclaredField("midletClassOrUrl");
        midlet.setAccessible(true);
        midlet.set(common, Main.class.getName());
        common.initMIDlet(true);
        // Lets the start-up events run before the first test looks at the page.
        settle();
    }

    /** A file of the app directory (file:///c/SKClient/ with the JAD's settings). */
    public static File appFile(String path) {
        return new File(new File(fsRoot, "c/SKClient"), path);
    }

    /** Writes a file of the app directory. */
    public static void writeFile(String path, String content) throws Exception {
        File file = appFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /** Waits until the event queue of the MIDlet has run what is in it. */
    public static void settle() throws Exception {
        if (MIDletBridge.getMIDletContext(Main.instance) == null) {
            // With no context there is no display to queue on, so this returns at once.
            return; // the client has ended
        }
        final CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(Main.instance).callSerially(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        // Waits at most 5 seconds; a timeout passes silently.
        latch.await(5, TimeUnit.SECONDS);
        // 100 tries of 50 ms give up to 5 seconds for a page to finish loading.
        for (int i = 0; i < 100 && AppController.rendering; i++) {
            Thread.sleep(50); // a page is still being loaded
        }
    }

    /**
     * Presses and lets go a key of the phone: SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0 to 9, ASTERISK, POUND.
     */
    public static void press(String button) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(button)) {
                // '\0' sends no character, so only the key itself is pressed.
                input.buttonPressed(b, '\0');
                input.buttonReleased(b, '\0');
                // A key event may queue further events, and scripts run on their own threads. A
                // second settle after the pause catches what the first one missed.
                settle();
                Thread.sleep(100);
                settle();
                return;
            }
        }
        // An unknown button name fails at once rather than pressing nothing.
        throw new IllegalArgumentException("no button " + button);
    }

    /** The page on the canvas, or null. */
    public static Page page() {
        return PageCanvas.getInstance().page;
    }

    /** An element of the page by its name, or null. */
    public static UiComponent element(String name) {
        return (UiComponent) PageCanvas.getInstance().findByName(name);
    }

    /** The focused element of the page, or null. */
    public static String focused() {
        UiComponent f = PageCanvas.getInstance().getFocused();
        return f == null ? null : f.name;
    }

    /**
     * An attribute of an element once it has the value, or its last value after 5 seconds
     * (scripts run on threads of their own).
     */
    public static String waitFor(String name, String attribute, String expected) throws Exception {
        String value = null;
        // 100 tries of 50 ms give 5 seconds. The last value is returned rather than failing, so
        // the caller's assertEquals shows what was actually there.
        for (int i = 0; i < 100; i++) {
            UiComponent e = element(name);
            // A missing attribute reads as the text "null".
            value = e == null ? null : String.valueOf(e.getAttribute(attribute));
            if (expected.equals(value)) {
                break;
            }
            Thread.sleep(50);
        }
        return value;
    }

    /** The name of the page once it is the given one, or the last name after 5 seconds. */
    public static String waitPage(String expected) throws Exception {
        String name = null;
        for (int i = 0; i < 100; i++) {
            Page p = page();
            name = p == null ? null : p.name;
            if (expected.equals(name)) {
                break;
            }
            Thread.sleep(50);
        }
        // Lets the new page's load events run before the caller goes on.
        settle();
        return name;
    }

    /** Runs a navigator command as a script would. */
    public static void navigate(String method, String... args) throws Exception {
        ScriptValue[] values = new ScriptValue[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = new ScriptValue(args[i]);
        }
        // The command goes straight to the controller, as a script's navigator call would.
        Main.instance.controller.handleCommand(new ScriptCommand("navigator", method, values));
        settle();
    }

    /** The colour of a pixel of the last screen the canvas drew. */
    public static int pixel(int x, int y) throws Exception {
        // Forces a draw before reading, so currentImage holds the present screen.
        PageCanvas.getInstance().repaint();
        PageCanvas.getInstance().serviceRepaints();
        settle();
        int[] rgb = new int[1];
        PageCanvas.getInstance().currentImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha: 0xFF003366 becomes 0x003366.
        return rgb[0] & 0xFFFFFF;
    }
}
