package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scripts of a page on the running client: the keypad handler (a function the page's onload defines), and a
 * command no handler knows, which reaches errorCallback (of /CA/startup.js).
 */
public class ScriptPageTest {

    @BeforeClass
    public static void start() throws Exception {
        // Pages are given as path and content pairs. The focused button is what SELECT presses in
        // the other test.
        ClientFixture.start(new String[0], new String[] {"CA/pad.skml",
                "<page name='pad' keypadhandler='pad' onload=\"function pad(key) { ui.status.text = 'Pad ' + key; }\">"
                        + "<label name='status' w='100%' text=''/>"
                        + "<button name='bad' y='20' w='100%' text='Bad' focused='true' onclick='device.nosuchmethod(1);'/>"
                        + "</page>"});
        ClientFixture.navigate("next", "/CA/pad.skml");
        assertEquals("pad", ClientFixture.waitPage("pad"));
    }

    @Test
    public void theKeypadHandlerGetsTheDigits() throws Exception {
        // Waits up to 5 s for onload to define pad.
        for (int i = 0; i < 100 && !ScriptEngine.getInstance().hasFunction("pad"); i++) {
            Thread.sleep(50); // onload runs on a thread of its own
        }
        ClientFixture.press("7");
        // The handler gets the character code of '7', which is 55.
        assertEquals("Pad 55", ClientFixture.waitFor("status", "text", "Pad 55"));
    }

    @Test
    public void anUnknownCommandReachesErrorCallback() throws Exception {
        ClientFixture.press("SELECT");
        assertEquals("Error 2048: device.nosuchmethod",
                ClientFixture.waitFor("status", "text", "Error 2048: device.nosuchmethod"));
    }
}
