package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.util.JadProperties;

/**
 * Stands in for the phone's installer, which hands a MIDlet every key of its JAD. MicroEmulator 2.0.4 reads a JAD
 * with java.util.jar.Manifest, which refuses keys with a dot ("Timing.Standby"), so the whole JAD is rejected.
 * This launcher reads the JAD itself, opens MicroEmulator's window (org.microemu.app.Main) on the MIDlet class
 * of MIDlet-1 with the jar of MIDlet-Jar-URL, and answers the MIDlet's getAppProperty from the JAD's keys.
 * The window shows a 240x320 (QVGA) phone, the screen the barcode scanner is laid out for.
 * <p>
 * {@code java -cp 'stubs/target/stubs.jar:stubs/target/lib/*' launcher.JadLauncher App.jad [MicroEmulator options]}
 */
public class JadLauncher implements ImplementationInitialization {

    /** The keys of the JAD being run. */
    static Properties keys;

    public static void main(String[] args) throws IOException {
        File jad = new File(args[0]).getAbsoluteFile();
        keys = read(jad);
        List<String> arguments = new ArrayList<String>();
        // MicroEmulator makes this class at start-up, after its Common and before the MIDlet: registerImplementation
        arguments.add("--impl");
        arguments.add(JadLauncher.class.getName());
        arguments.add("--appclasspath");
        arguments.add(new File(jad.getParentFile(), keys.getProperty("MIDlet-Jar-URL")).getPath());
        // the QVGA (240x320) phone of resources/launcher/qvga.xml; a later "-d other/device.xml" argument wins
        arguments.add("-d");
        arguments.add("launcher/qvga.xml");
        arguments.addAll(Arrays.asList(args).subList(1, args.length));
        // Only MIDlet-1 is started, where a phone offers every MIDlet-<n> of the JAD. Its third
        // comma-separated part is the class.
        arguments.add(keys.getProperty("MIDlet-1").split(",")[2].trim());
        Main.main(arguments.toArray(new String[0]));
    }

    /** Reads the "Key: value" lines of a JAD (UTF-8), any key allowed. */
    public static Properties read(File jad) throws IOException {
        Properties properties = new Properties();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(jad), StandardCharsets.UTF_8));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    properties.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } finally {
            in.close();
        }
        return properties;
    }

    /** Puts the JAD's keys in place of the emulator's own (empty) JAD properties. */
    public void registerImplementation(Map parameters) {
        try {
            Field jad = Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            jad.set(MIDletBridge.getMicroEmulator(), new JadProperties() {
                public String getProperty(String key, String defaultValue) {
                    return keys.getProperty(key, defaultValue);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
