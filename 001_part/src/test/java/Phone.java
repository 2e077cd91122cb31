import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import launcher.JadLauncher;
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
import server.LocalServer;

/**
 * BarCodeDecoder running headless on MicroEmulator with the keys of the suite's JAD (a Common whose getAppProperty
 * answers them, since MicroEmulator refuses a JAD with dotted keys), with the stand-ins around it: the camera
 * picture, server.LocalServer, the browser/dialer (platformRequest, recorded here) and the SMS outbox.
 */
final class Phone {

    /**
     * Shared by every test in the JVM and read on each getAppProperty call, so a setProperty made
     * during a test takes effect at once. It is never cleared, so a second start() puts its keys
     * over what is already here.
     */
    static final Properties keys = new Properties();
    static BarCodeDecoder midlet;
    /** The class name of the first view, read as soon as startApp has returned. */
    static String first;
    /** The URLs the MIDlet asked the phone to open (platformRequest). */
    static final Vector<String> requests = new Vector<String>();
    /** MicroEmulator's folder: sms/outbox, pim/contacts.vcf. */
    static final File home = new File(System.getProperty("user.home"), ".microemulator");
    /** The LocalServer of serve() and its folder. */
    static HttpServer server;
    static File folder;
    /** The picture the camera sees. */
    static File picture;

    /** Starts the MIDlet and waits for its first screen; overrides are key, value pairs put over the JAD's keys. */
    static void start(String... overrides) throws Exception {
        // The order is JAD keys, then pom placeholders, then overrides, so overrides always win.
        keys.putAll(JadLauncher.read(new File("src/main/jad/BarCodeDecoder.jad")));
        // the ${midlet.*} placeholders Maven fills in from the pom
        String pom = new String(Files.readAllBytes(new File("pom.xml").toPath()), StandardCharsets.UTF_8);
        // Each childless pom element <midlet.x>value</midlet.x> replaces "${midlet.x}" in every
        // key's value. For example, <midlet.name>Scanner</midlet.name> turns "${midlet.name} 1"
        // into "Scanner 1".
        for (Matcher m = Pattern.compile("<(midlet\\.\\w+)>([^<]*)<").matcher(pom); m.find();) {
            for (String key : keys.stringPropertyNames()) {
                keys.setProperty(key, keys.getProperty(key).replace("${" + m.group(1) + "}", m.group(2)));
            }
        }
        // Overrides come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < overrides.length; i += 2) {
            keys.setProperty(overrides[i], overrides[i + 1]);
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            // Returning false tells the MIDlet it need not exit before the request is served;
            // request() reads the list.
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        // Keys missing from the table fall back to MicroEmulator's own lookup.
        Common common = new Common(context) {
            public String getAppProperty(String key) {
                String value = keys.getProperty(key);
                return value != null ? value : super.getAppProperty(key);
            }
        };
        // Record stores are kept in memory, so they outlive the MIDlet but not the JVM. The system
        // class loader gives the MIDlet the same BarCodeDecoder class as the tests, which the cast
        // below and all static access rely on.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // No MIDlet was named in the parameters, so the class is set directly before initMIDlet
        // starts it.
        Field midletClass = Common.class.getDeclaredField("midletClassOrUrl");
        midletClass.setAccessible(true);
        midletClass.set(common, BarCodeDecoder.class.getName());
        common.initMIDlet(true);
        midlet = (BarCodeDecoder) MIDletBridge.getCurrentMIDlet();
        // Read before settle() so this is the view startApp opened, not one a timer switched to
        // later.
        first = view();
        settle();
    }

    /** Starts server.LocalServer on a free port of 127.0.0.1 with a new folder; returns its URL. */
    static String serve() throws Exception {
        folder = Files.createTempDirectory("server").toFile();
        // Port 0 lets the system pick a free port.
        server = LocalServer.start(0, folder);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Puts a symbol before the camera (4-pixel modules on a 320x240 picture). */
    static void show(BarcodeFormat format, String text) throws Exception {
        show(SymbolPictures.draw(format, text, 4, 4, 320, 240, 0, 0, 0, 1));
    }

    /** Puts a picture before the camera; the first call gives the phone its camera, so it comes before start. */
    static void show(BufferedImage image) throws Exception {
        // The camera path and encodings are set once; later calls only overwrite the same file,
        // which the camera reads at each snapshot.
        if (picture == null) {
            picture = File.createTempFile("camera", ".png");
            picture.deleteOnExit();
            System.setProperty("camera.picture", picture.getPath());
            System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        }
        ImageIO.write(image, "png", picture);
    }

    /** Waits until the MIDlet's event queue has run what is in it. */
    static void idle() throws InterruptedException {
        // callSerially runs after the events already queued. The 5 s wait ends without an error on
        // timeout.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /** Waits up to 20 s until no view change is pending (the views change through 100 ms timers) and done. */
    static void settle() throws Exception {
        // 400 tries of 50 ms make 20 s; if a timer is still pending after that, this returns
        // without failing.
        for (int i = 0; i < 400 && pending(); i++) {
            Thread.sleep(50);
        }
        // The empty block only waits until setView lets go of the MIDlet's monitor.
        synchronized (midlet) { // setView holds the MIDlet while it opens a view
        }
        idle();
    }

    static boolean pending() throws Exception {
        return get(midlet, "viewTimer") != null || get(midlet, "scanTimer") != null;
    }

    /** Presses and releases phone buttons: SOFT1 SOFT2 SELECT UP DOWN LEFT RIGHT 0-9 ASTERISK POUND. */
    static void press(String... buttons) throws Exception {
        // A button name that matches nothing is skipped without an error.
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (String button : buttons) {
            for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
                J2SEButton b = (J2SEButton) e.nextElement();
                if (b.getName().equals(button)) {
                    im.buttonPressed(b, '\0');
                    im.buttonReleased(b, '\0');
                }
            }
            // Each button is followed by idle and settle, so the next one acts on the screen this
            // one opened.
            idle();
            settle();
        }
    }

    /**
     * The class name of the current view, after waiting up to 20 s for it to become the one expected with no view
     * change pending; a scan screen must have its camera running (or be standing by).
     */
    static String waitView(String expected) throws Exception {
        // After 20 s without a match this falls through and returns whatever view is current,
        // leaving the check to the caller's assert.
        for (int i = 0; i < 400; i++) {
            if (!pending()) {
                Object view;
                // The view is read under the MIDlet's lock, so a view that setView is still
                // opening is never seen.
                synchronized (midlet) {
                    view = get(midlet, "currentView");
                }
                if (view != null && view.getClass().getName().equals(expected)
                    && (!(view instanceof ScanView) || running((ScanView) view))) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        settle();
        return view();
    }

    static boolean running(ScanView scan) {
        // && binds tighter than ||: either standing by, or the player is active, no longer
        // initializing and its stand-by timer is armed.
        return scan.standbyActive || scan.playerActive && !scan.initializing && scan.standbyTimer != null;
    }

    static String view() throws Exception {
        Object view = get(midlet, "currentView");
        return view == null ? null : view.getClass().getName();
    }

    /** Waits up to 10 s for the phone to show a screen of the given class (a TextBox, a Canvas) and returns it. */
    static Object shown(Class<?> type) throws Exception {
        // 200 tries of 50 ms make 10 s; the current screen is returned even if it is of another
        // type.
        for (int i = 0; i < 200 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(50);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 10 s for the MIDlet to ask the phone to open a URL and returns it. */
    static String request() throws Exception {
        for (int i = 0; i < 200 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Oldest first. A URL left over from an earlier step is returned before a new one unless
        // requests was cleared.
        return requests.isEmpty() ? null : requests.remove(0);
    }

    /** Types a number into the TextBox on show and answers OK; returns the text of the SMS sent to it. */
    static String sendTo(String number) throws Exception {
        ((TextBox) shown(TextBox.class)).setString(number);
        press("SOFT2");
        return sms(number);
    }

    /** Waits up to 10 s for an SMS to the number in the outbox, takes it out and returns its text. */
    static String sms(String number) throws Exception {
        File outbox = new File(home, "sms/outbox");
        // The sleep sits in the update clause, so the first look is immediate; 100 tries of 100 ms
        // make 10 s.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            // Until the outbox folder exists, there is nothing to scan.
            for (File f : outbox.isDirectory() ? outbox.listFiles() : new File[0]) {
                String sms = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // The message is matched on its first line and deleted, so a later wait for the
                // same number cannot find it again.
                if (sms.startsWith("To: sms://" + number + "\n")) {
                    f.delete();
                    return sms;
                }
            }
        }
        return null;
    }

    /** The value of a field, found in the object's class or a superclass. */
    static Object get(Object o, String name) throws Exception {
        return declared(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        declared(o, name).set(o, value);
    }

    static Field declared(Object o, String name) throws Exception {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name. When Object is reached without a match, its NoSuchFieldException is thrown.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A field of the current view. */
    static Object field(String name) throws Exception {
        // Read without the MIDlet's lock, unlike waitView.
        return get(get(midlet, "currentView"), name);
    }

    /** Waits up to 10 s for a field of the current view to take the value expected and returns its value. */
    static Object waitField(String name, Object expected) throws Exception {
        // expected must not be null. After 10 s the last value is returned, so the caller's
        // assertEquals shows what it was.
        for (int i = 0; i < 200 && !expected.equals(field(name)); i++) {
            Thread.sleep(50);
        }
        return field(name);
    }
}
