package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.Main;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client from its start to its end, headless, through the keys of the phone: the home page in the jar
 * (/CA/home.skml, with the start-up script /CA/startup.js), the second page, and a page in the file system
 * that turns on the key hook for a request. The tests run in the order of their names, each from where the last
 * stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientStartTest {

    @BeforeClass
    public static void start() throws Exception {
        // Nothing answers at this server address, so the key hook request in keys.skml ends with
        // an error (see g). The page is stored as CA/keys.skml in the app directory and opened as
        // /CA/keys.skml.
        ClientFixture.start(new String[] {"SKServer", "http://127.0.0.1:9"}, new String[] {"CA/keys.skml",
                "<page name='keys' onload=\"sync.send('keyHook');\"><label name='status' w='100%'/>"
                        + "<button name='ok' y='20' w='40' h='14' text='OK' focused='true'"
                        + " onclick=\"ui.status.text = 'OK';\"/>"
                        + "<softkey name='Exit' keycode='back' onclick='navigator.exit();'/></page>"});
    }

    @Test
    public void a_startShowsTheHomePage() throws Exception {
        assertEquals("home", ClientFixture.waitPage("home"));
        assertSame(PageCanvas.getInstance(), Display.getDisplay(Main.instance).getCurrent());
        // The pixel at (1, 1) lies in the title bar, which is drawn in 0x003366.
        assertEquals(0x003366, ClientFixture.pixel(1, 1)); // the title bar is drawn
    }

    @Test
    public void b_theStartupScriptRunsBeforeTheFirstPage() throws Exception {
        assertEquals("Home, started", ClientFixture.waitFor("status", "text", "Home, started"));
    }

    @Test
    public void c_arrowsMoveTheFocusAndFireRunsOnclick() throws Exception {
        // No element is focused until the first arrow key.
        assertNull(ClientFixture.focused());
        ClientFixture.press("DOWN");
        assertEquals("next", ClientFixture.focused());
        ClientFixture.press("DOWN");
        assertEquals("hello", ClientFixture.focused());
        ClientFixture.press("SELECT");
        assertEquals("Hello, ", ClientFixture.waitFor("status", "text", "Hello, "));
    }

    @Test
    public void d_anElementErrorReachesErrorCallback() throws Exception {
        // Moves from hello to the next element, whose onclick calls a method that does not exist.
        ClientFixture.press("DOWN");
        ClientFixture.press("SELECT");
        String status = ClientFixture.waitFor("status", "text", "Error 2048: title.nosuchmethod");
        assertEquals("Error 2048: title.nosuchmethod", status);
    }

    @Test
    public void e_theInputTakesText() throws Exception {
        ClientFixture.press("DOWN"); // past Content sync
        ClientFixture.press("DOWN");
        assertEquals("entry", ClientFixture.focused());
        // Multi-tap input: 4 pressed twice gives h, and 3 pressed twice gives e.
        for (String key : new String[] {"4", "4", "3", "3"}) {
            ClientFixture.press(key);
        }
        assertEquals("he", ClientFixture.waitFor("entry", "value", "he"));
    }

    @Test
    public void f_softkeysMoveBetweenPages() throws Exception {
        ClientFixture.press("SOFT2"); // Next
        assertEquals("second", ClientFixture.waitPage("second"));
        // The page counts its loads, so Refresh raises the count to 2.
        assertEquals("Visits: 1", ClientFixture.waitFor("visits", "text", "Visits: 1"));
        ClientFixture.press("SOFT2"); // Refresh
        assertEquals("Visits: 2", ClientFixture.waitFor("visits", "text", "Visits: 2"));
        ClientFixture.press("SOFT1"); // Back
        assertEquals("home", ClientFixture.waitPage("home"));
    }

    /** The key hook's request ends with its last event (the server is down): the keys drive the page again. */
    @Test
    public void g_keysDriveThePageOnceTheHookRequestHasEnded() throws Exception {
        ClientFixture.navigate("next", "/CA/keys.skml");
        assertEquals("keys", ClientFixture.waitPage("keys"));
        assertEquals("Key error", ClientFixture.waitFor("status", "text", "Key error"));
        ClientFixture.press("SELECT");
        assertEquals("OK", ClientFixture.waitFor("status", "text", "OK"));
    }

    @Test
    public void h_exitEndsTheClient() throws Exception {
        ClientFixture.press("SOFT1"); // Exit
        // Waits up to 5 seconds for the client to drop its controller on exit.
        for (int i = 0; i < 100 && Main.instance.controller != null; i++) {
            Thread.sleep(50);
        }
        assertNull(Main.instance.controller);
        assertFalse(Main.active);
        assertTrue(org.microemu.MIDletBridge.getMIDletContext(Main.instance) == null);
    }
}
