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

import javax.microedition.lcdui.Display;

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

/** BarCodeDecoder running headless on MicroEmulator with the keys of the suite's JAD (shared/HOST.md section 6). */
final class Phone {

    static final Properties keys = new Properties();
    static BarCodeDecoder midlet;
    /** The URLs the MIDlet asked the phone to open (platformRequest). */
    static final Vector<String> requests = new Vector<String>();

    /** Starts the MIDlet and waits for its first screen; overrides are key, value pairs put over the JAD's keys. */
    static void start(String... overrides) throws Exception {
        keys.putAll(JadLauncher.read(new File("src/main/jad/BarCodeDecoder.jad")));
        // the ${midlet.*} placeholders Maven fills in from the pom
        String pom = new String(Files.readAllBytes(new File("pom.xml").toPath()), StandardCharsets.UTF_8);
        for (Matcher m = Pattern.compile("<(midlet\\.\\w+)>([^<]*)<").matcher(pom); m.find();) {
            for (String key : keys.stringPropertyNames()) {
                keys.setProperty(key, keys.getProperty(key).replace("${" + m.group(1) + "}", m.group(2)));
            }
        }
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
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        Common common = new Common(context) {
            public String getAppProperty(String key) {
                String value = keys.getProperty(key);
                return value != null ? value : super.getAppProperty(key);
            }
        };
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        Field midletClass = Common.class.getDeclaredField("midletClassOrUrl");
        midletClass.setAccessible(true);
        midletClass.set(common, BarCodeDecoder.class.getName());
        common.initMIDlet(true);
        midlet = (BarCodeDecoder) MIDletBridge.getCurrentMIDlet();
        idle();
    }

    /** Waits until the MIDlet's event queue has run what is in it. */
    static void idle() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /** Presses and releases phone buttons: SOFT1 SOFT2 SELECT UP DOWN LEFT RIGHT 0-9 ASTERISK POUND. */
    static void press(String... buttons) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (String button : buttons) {
            for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
                J2SEButton b = (J2SEButton) e.nextElement();
                if (b.getName().equals(button)) {
                    im.buttonPressed(b, '\0');
                    im.buttonReleased(b, '\0');
                }
            }
            idle();
            Thread.sleep(150); // the views change through a 100 ms timer
            idle();
        }
    }

    /** The class name of the current view, after waiting up to 5 s for it to become the one expected. */
    static String waitView(String expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(view()); i++) {
            Thread.sleep(50);
        }
        return view();
    }

    static String view() throws Exception {
        Object view = get(midlet, "currentView");
        return view == null ? null : view.getClass().getName();
    }

    /** The value of a field, found in the object's class or a superclass. */
    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A field of the current view. */
    static Object field(String name) throws Exception {
        return get(get(midlet, "currentView"), name);
    }
}
