import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import server.LocalServer;

/** Issue 5 on a phone without a camera: the start, the options menu and its screens answering their keys. */
public class ScannerScreensTest {

    static String first;
    static String afterLogo;

    @BeforeClass
    public static void start() throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        Files.write(new File(folder, "version.txt").toPath(), "102".getBytes());
        int port = LocalServer.start(0, folder).getAddress().getPort();
        Phone.start("Timing.Logo", "300", "Urls.InstallationServer", "http://127.0.0.1:" + port + "/");
        first = Phone.view();
        afterLogo = Phone.waitView("ManualView");
    }

    static void options() throws Exception {
        BarCodeDecoder.showOptions();
        assertEquals("OptionsView", Phone.waitView("OptionsView"));
    }

    /** Presses a button and waits for the screen it opens. */
    static void open(String button, String view) throws Exception {
        Phone.press(button);
        assertEquals(view, Phone.waitView(view));
    }

    static HistoryStore store(String name) throws Exception {
        return (HistoryStore) Phone.get(Phone.midlet, name);
    }

    /** Types a number into the TextBox on show and answers OK; returns the text of the SMS sent to it. */
    static String sendTo(String number) throws Exception {
        for (int i = 0; i < 50 && !(Display.getDisplay(Phone.midlet).getCurrent() instanceof TextBox); i++) {
            Thread.sleep(100);
        }
        ((TextBox) Display.getDisplay(Phone.midlet).getCurrent()).setString(number);
        Phone.press("SOFT2");
        File outbox = new File(System.getProperty("user.home"), ".microemulator/sms/outbox");
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            for (File f : outbox.exists() ? outbox.listFiles() : new File[0]) {
                String sms = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                if (sms.startsWith("To: sms://" + number + "\n")) {
                    f.delete();
                    return sms;
                }
            }
        }
        return null;
    }

    static Object waitField(String name, Object expected) throws Exception {
        for (int i = 0; i < 50 && !expected.equals(Phone.field(name)); i++) {
            Thread.sleep(100);
        }
        return Phone.field(name);
    }

    @Test
    public void startShowsTheLogoThenTheShortCodeEntry() throws Exception {
        assertEquals("LogoView", first);
        assertEquals("ManualView", afterLogo); // no camera
        assertEquals("OK", BarCodeDecoder.translate("STR_MENU_OK"));
    }

    @Test
    public void optionsMenuOpensEachScreenAndBackReturnsToIt() throws Exception {
        String[] screens = { "UpdatesView", "InviteView", "ManualView", "HistoryResultsView", "ShareView",
            "FavouritesScreen", "HelpView", "SettingsView", "AboutView" };
        options();
        for (int i = 0; i < screens.length; i++) {
            open("" + (i + 1), screens[i]);
            open(i == 2 ? "SOFT1" : "SOFT2", "OptionsView"); // the short-code entry is the home screen here: Options
        }
        open("SOFT2", "ManualView");
    }

    @Test
    public void shortCodeEntryTakesDigitsClearsOneAndAnswersOk() throws Exception {
        options();
        open("3", "ManualView");
        Phone.press("1", "2", "3", "SOFT2");
        assertEquals("12_", Phone.get(Phone.field("_numbers"), "text"));
        Phone.press("SOFT1");
        assertEquals("Short codes are coming soon.", Phone.field("subtitle"));
    }

    @Test
    public void settingsTurnTheHistoryOffAndClearIt() throws Exception {
        store("history").addEntry("www.example.com");
        options();
        open("8", "SettingsView");
        Phone.press("DOWN", "SOFT1", "DOWN", "SOFT1"); // Keep history: Edit, No, Save
        open("SOFT2", "OptionsView");
        assertEquals(0, Phone.get(Phone.get(Phone.midlet, "settings"), "historyMode"));
        assertEquals(0, store("history").size());
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        options();
        open("7", "HelpView");
        assertTrue(((String) Phone.get(Phone.field("message"), "text")).startsWith("Scanning"));
        open("SOFT2", "OptionsView");
        open("9", "AboutView");
        assertTrue(((String) Phone.get(Phone.field("aboutText"), "text")).contains("Version\u00a01.0"));
    }

    @Test
    public void updatesAskTheServerForTheLatestVersion() throws Exception {
        options();
        open("1", "UpdatesView");
        Phone.press("SELECT");
        assertEquals("Version\u00a01.02\u00a0is available. Press OK to get it.",
            waitField("subtitle", "Version\u00a01.02\u00a0is available. Press OK to get it."));
    }

    @Test
    public void inviteSendsTheInstallLinkBySms() throws Exception {
        options();
        open("2", "InviteView");
        Phone.press("SELECT");
        String sms = sendTo("5550001");
        assertTrue(sms, sms.contains("/scanner/install "));
        assertEquals("Invitation sent", waitField("subtitle", "Invitation sent"));
    }

    @Test
    public void shareSendsAHistoryEntryBySms() throws Exception {
        store("history").addEntry("www.example.org");
        options();
        open("5", "ShareView");
        open("SELECT", "ListView");
        open("SELECT", "ShareView3"); // the newest entry
        Phone.press("SELECT");
        assertTrue(sendTo("5550002").endsWith("\nwww.example.org"));
    }

    @Test
    public void historyOpensAnEntryAndAddsItToFavourites() throws Exception {
        store("history").addEntry("tel:5551234");
        options();
        open("4", "HistoryResultsView");
        Phone.press("SOFT1", "SELECT"); // the newest entry, Options: Add to favourites
        assertEquals("Added to favourites", Phone.field("subtitle"));
        assertTrue(store("favourites").contains("tel:5551234"));
        Phone.press("SELECT");
        open("SELECT", "ImageScanView");
        open("SOFT2", "HistoryResultsView");
    }

    @Test
    public void favouritesOpenAnEntryAndDeleteIt() throws Exception {
        store("favourites").addEntry("smsto:5551234:hello");
        options();
        open("6", "FavouritesScreen");
        open("SELECT", "TextScanView"); // the newest entry
        open("SOFT2", "FavouritesScreen");
        Phone.press("SOFT1", "SELECT", "SELECT"); // Options: Delete from favourites, confirm
        assertFalse(store("favourites").contains("smsto:5551234:hello"));
    }
}
