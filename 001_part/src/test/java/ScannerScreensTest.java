import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** A phone without a camera: the start, the language, the options menu and its screens, news and my stuff. */
public class ScannerScreensTest {

    static String afterLogo;

    @BeforeClass
    public static void start() throws Exception {
        String server = Phone.serve();
        // The server answers 102, which the updates test expects to see as "Version 1.02".
        Files.write(new File(Phone.folder, "version.txt").toPath(), "102".getBytes());
        // Phone.show is never called here, so the phone has no camera and the logo gives way to
        // the short-code entry.
        Phone.start("Timing.Logo", "300", "Urls.InstallationServer", server, // a second language
            "Languages.Code1", "de", "Languages.Name1", "Deutsch", "Languages.Resource1", "/screens-de.txt");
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
        // The MIDlet's own store, read by reflection, so entries added here show on its screens.
        return (HistoryStore) Phone.get(Phone.midlet, name);
    }

    @Test
    public void startShowsTheLogoThenTheShortCodeEntry() throws Exception {
        assertEquals("LogoView", Phone.first);
        assertEquals("ManualView", afterLogo); // no camera
        assertEquals("OK", BarCodeDecoder.translate("STR_MENU_OK"));
    }

    @Test
    public void optionsOpenOnAnOptionThatHasOnlyItsHighlightedIcon() throws Exception {
        // Removed in finally, so the other tests see the image again.
        ViewCanvas.missingImages.addElement("menu/type.png"); // a jar with type_on.png only
        try {
            options();
            // "3" is the short-code entry, the third item of the options menu.
            open("3", "ManualView");
            options(); // on the short-code entry again
            open("SELECT", "ManualView");
        } finally {
            ViewCanvas.missingImages.removeElement("menu/type.png");
        }
    }

    @Test
    public void theSavedLanguageElseTheDeviceLocalePicksTheTable() throws Exception {
        // This folder is on the classpath, so the file is found as "/screens-de.txt", the resource
        // named for Languages.Code1 "de".
        File classes = new File(ScannerScreensTest.class.getResource("/ScannerScreensTest.class").toURI()).getParentFile();
        Files.write(new File(classes, "screens-de.txt").toPath(), "#define STR_MENU_OK \"Jawohl\"\n".getBytes());
        AppSettings settings = (AppSettings) Phone.get(Phone.midlet, "settings");
        String locale = BarCodeDecoder.deviceConfig.locale;
        try {
            // With no saved language, the locale "de-AT" picks the German table; a saved 0 picks
            // English whatever the locale.
            settings.languageId = -1; // none saved
            BarCodeDecoder.deviceConfig.locale = "de-AT";
            BarCodeDecoder.loadLanguage();
            assertEquals("Jawohl", BarCodeDecoder.translate("STR_MENU_OK"));
            settings.languageId = 0; // English saved
            BarCodeDecoder.loadLanguage();
            assertEquals("OK", BarCodeDecoder.translate("STR_MENU_OK"));
        } finally {
            // The settings and locale are restored and the table is reloaded, so later tests read
            // the English strings.
            settings.languageId = -1;
            BarCodeDecoder.deviceConfig.locale = locale;
            BarCodeDecoder.loadLanguage();
        }
    }

    @Test
    public void newsAndMyStuffOpenTheirPagesInTheBrowser() throws Exception {
        String[] views = { "NewsView", "MyStuffView" };
        String[] pages = { "/news?", "/mystuff?" };
        for (int i = 0; i < views.length; i++) {
            Phone.midlet.setView(views[i]); // no menu item or show method leads here
            assertEquals(views[i], Phone.waitView(views[i]));
            // Cleared so request() returns this page's URL and not one from an earlier test.
            Phone.requests.clear();
            open("SOFT1", "OptionsView"); // OK
            String url = Phone.request();
            assertTrue(url, url.startsWith("http://127.0.0.1:8765/scanner" + pages[i] + "client=midp&lang=en"));
        }
    }

    @Test
    public void optionsMenuOpensEachScreenAndBackReturnsToIt() throws Exception {
        String[] screens = { "UpdatesView", "InviteView", "ManualView", "HistoryResultsView", "ShareView",
            "FavouritesScreen", "HelpView", "SettingsView", "AboutView" };
        options();
        for (int i = 0; i < screens.length; i++) {
            // Menu key i+1 opens screens[i]; the nine items are keys 1 to 9.
            open("" + (i + 1), screens[i]);
            open(i == 2 ? "SOFT1" : "SOFT2", "OptionsView"); // the short-code entry is the home screen here: Options
        }
        // Back from the options returns to the short-code entry that start left open.
        open("SOFT2", "ManualView");
    }

    @Test
    public void shortCodeEntryTakesDigitsClearsOneAndAnswersOk() throws Exception {
        options();
        open("3", "ManualView");
        // SOFT2 clears one of the three digits, leaving 12.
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
        // Turning the history off also empties it.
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
        // waitField returns the last value even on timeout, so a mismatch shows the actual
        // subtitle.
        assertEquals("Version\u00a01.02\u00a0is available. Press OK to get it.",
            Phone.waitField("subtitle", "Version\u00a01.02\u00a0is available. Press OK to get it."));
    }

    @Test
    public void inviteSendsTheInstallLinkBySms() throws Exception {
        options();
        open("2", "InviteView");
        Phone.press("SELECT");
        String sms = Phone.sendTo("5550001");
        // sendTo types the number, answers OK and returns the message from the outbox.
        assertTrue(sms, sms.contains("/scanner/install "));
        assertEquals("Invitation sent", Phone.waitField("subtitle", "Invitation sent"));
    }

    @Test
    public void shareSendsAHistoryEntryBySms() throws Exception {
        store("history").addEntry("www.example.org");
        options();
        open("5", "ShareView");
        open("SELECT", "ShareHistoryView");
        open("SELECT", "OneShareHistoryView"); // the newest entry
        Phone.press("SELECT");
        assertTrue(Phone.sendTo("5550002").endsWith("\nwww.example.org"));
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
        open("SELECT", "OneHistoryResultView");
        open("SOFT2", "HistoryResultsView");
    }

    @Test
    public void historyOptionsActOnTheWholeEntryOfTheHighlightedLine() throws Exception {
        String several = "Visit www.multi-example.com or call tel:+15559990000"; // four results: lines 2 to 5
        // Emptied first, so only the two entries added here remain and the last assert can compare
        // the whole store.
        store("history").removeAllElements();
        store("history").addEntry(several);
        store("history").addEntry("www.example.com");
        options();
        open("4", "HistoryResultsView");
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "UP", "SOFT1", "SELECT"); // line 4: Add to favourites
        assertTrue(store("favourites").contains(several));
        Phone.press("SELECT", "SOFT1", "DOWN", "SELECT", "SELECT"); // Delete from history, confirm
        assertEquals("[www.example.com]", store("history").toString());
    }

    @Test
    public void favouritesOpenAnEntryAndDeleteIt() throws Exception {
        store("favourites").addEntry("smsto:5551234:hello");
        options();
        open("6", "FavouritesScreen");
        open("SELECT", "OneFavouriteView"); // the newest entry
        open("SOFT2", "FavouritesScreen");
        Phone.press("SOFT1", "SELECT", "SELECT"); // Options: Delete from favourites, confirm
        assertFalse(store("favourites").contains("smsto:5551234:hello"));
    }
}
