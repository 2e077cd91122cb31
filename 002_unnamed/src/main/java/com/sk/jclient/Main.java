package com.sk.jclient;

import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.PageCanvas;
import unnamed.FileUtil;

/**
 * The MIDlet of the SK Java Client. It builds the runtime in the order its parts need:
 * the settings and the timer, the file layer, the page canvas, then the {@link AppController},
 * which opens the start-up script and the first page.
 * <p>
 * Settings come from the JAD (or manifest); a value stored in the record store under the same
 * name takes their place (the update times, the flags, script app properties).
 */
public final class Main extends MIDlet {

    /** The running MIDlet. */
    public static Main instance;

    /** The timer of the content updates. */
    public static Timer timer;

    /** True between startApp and pauseApp. */
    public static boolean active;

    /** URL of the app directory on the file system (CA/ and CH/ are below it). */
    public String baseUrl = "";

    /** The controller of the client. */
    public AppController controller;

    /** The file layer. */
    public FileUtil fileUtil;

    /** True while the client is on the screen (alerts are only shown then). */
    public boolean shown;

    /** Set when a script brings the client to the foreground. */
    public boolean foreground;

    /** True when the client only previews pages. */
    public boolean previewMode;

    protected final void startApp() {
        if (controller != null) {
            // A second startApp is a resume: the runtime already exists, so only the flags, the
            // media and the display come back.
            active = true;
            shown = true;
            AppController.setMultimediaPlaying(true);
            controller.showDisplay();
            return;
        }
        // Order matters. FileUtil reads Main.instance for the app directory, and getValue reads
        // stored values through fileUtil; until fileUtil exists, only JAD values are seen.
        instance = this;
        timer = new Timer();
        fileUtil = new FileUtil();
        PageCanvas.getInstance();
        active = true;
        shown = true;
        controller = new AppController(this);
        // The app directory is known only once the controller exists, so baseUrl stays "" until
        // then and local paths resolve against "/".
        baseUrl = controller.appDirectory;
        controller.start();
    }

    protected final void pauseApp() {
        active = false;
        AppController.setMultimediaPlaying(false);
    }

    /**
     * Shuts the client down and tells the phone it has ended.
     * 
     * @param unconditional not used
     */
    public final void destroyApp(boolean unconditional) {
        active = false;
        if (controller != null) {
            // The field is cleared before shutdown, so a second destroyApp finds no controller and
            // does not shut it down twice.
            AppController running = controller;
            controller = null;
            running.shutdown();
        }
        if (timer != null) {
            timer.cancel();
        }
        notifyDestroyed();
    }

    /**
     * A setting: the stored value, else the JAD value, else "" (never null).
     * 
     * @param key the name of the setting
     * @return its value
     */
    public final String getValue(String key) {
        byte[] data = readBytes(key);
        if (data != null) {
            return toText(data);
        }
        String value = getAppProperty(key);
        return value != null ? value : "";
    }

    /**
     * The system property named by a setting, e.g. the IMEI property.
     * 
     * @param key the setting that holds the name of the system property
     * @return the value of the system property, or ""
     */
    public final String getSetting(String key) {
        String name = getValue(key);
        // The setting names the system property. An empty setting or a missing property gives "".
        String value = name.length() > 0 ? System.getProperty(name) : null;
        return value != null ? value : "";
    }

    /**
     * Opens the file system once, so that the phone asks for the read and write permissions.
     */
    public final void requestPermissions() {
        String root = getAppProperty("FileSystemRoot");
        if (root == null) {
            // When the JAD names no root, the private directory of the MIDlet is used. Without
            // either, nothing is asked.
            root = System.getProperty("fileconn.dir.private");
        }
        if (root == null) {
            return;
        }
        try {
            FileConnection connection = (FileConnection) Connector.open(root, Connector.READ_WRITE);
            // Any file call makes the phone ask. A refusal or failure is ignored.
            connection.exists();
            connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * The first page (JAD key HomePage; /CA/home.skml when not set).
     */
    public final String getHomeUrl() {
        String url = getValue("HomePage");
        return url.length() > 0 ? url : "/CA/home.skml";
    }

    /**
     * The page shown in place of the home page on some Sony Ericsson phones (JAD key FallbackPage), or null.
     */
    public final String getFallbackPage() {
        String url = getValue("FallbackPage");
        return url.length() > 0 ? url : null;
    }

    /**
     * The start-up script (JAD key StartupPage); "" means /CA/startup.js.
     */
    public final String getStartupPage() {
        return getValue("StartupPage");
    }

    /**
     * A stored value.
     * 
     * @param key its name
     * @return the bytes, or null when nothing is stored
     */
    public final byte[] readBytes(String key) {
        return fileUtil != null ? fileUtil.readRecord(key) : null;
    }

    /**
     * Stores a value.
     * 
     * @param key its name
     * @param data the bytes
     */
    public final void writeBytes(String key, byte[] data) {
        fileUtil.writeRecord(key, data);
    }

    /**
     * A stored text (UTF-8).
     * 
     * @param key its name
     * @return the text, or "" when nothing is stored
     */
    public final String readRecord(String key) {
        byte[] data = readBytes(key);
        return data != null ? toText(data) : "";
    }

    private static String toText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This falls back to the platform encoding when UTF-8 is not supported.
            return new String(data);
        }
    }
}
