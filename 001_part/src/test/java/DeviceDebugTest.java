import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A Nokia whose JAD asks for the device debug form (Setup.DeviceDebug) in place of the logo. */
public class DeviceDebugTest {

    static DeviceDebugView form;

    @BeforeClass
    public static void start() throws Exception {
        // Set before start so the snapshot list has two encodings; index 1 later picks
        // "encoding=png".
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        Phone.start("Setup.DeviceDebug", "yes", "Timing.Logo", "60000", "Device.platform", "Nokia6630",
            "Device.rotate", "90");
        assertEquals("DeviceDebugView", Phone.waitView("DeviceDebugView"));
        // Shared by all tests, so each test works on this one form.
        form = (DeviceDebugView) Phone.get(Phone.midlet, "currentView");
    }

    /** Runs a command of the form as the phone does when the user picks it. */
    static void command(String name) throws Exception {
        // Command fields are looked up by name and run against the form itself.
        form.commandAction((Command) Phone.get(form, name), form);
        Phone.idle();
    }

    @Test
    public void theProfileComesFromDeviceKeysMakerDefaultsAndRms() throws Exception {
        assertEquals("90", form.rotateField.getString()); // Device.rotate
        assertEquals("width=240&height=320", form.snapParamsField.getString()); // Nokia's defaults
        assertEquals("yes", form.mustQuitBrowseField.getString());
        assertEquals("capture://devcam0", form.snapDeviceField.getString()); // no capture://image here
        assertEquals("yes", form.firstRunField.getString());
        String imei = form.imeiField.getString();
        assertTrue(imei, imei.matches("[0-9]{15}")); // made up and kept in RMS "UID"
        DeviceConfig next = new DeviceConfig(); // the next start
        assertFalse(next.firstRun);
        assertEquals(imei, next.imei);
    }

    @Test
    public void formCommandsListContactsShowKeysPickAnEncodingAndApply() throws Exception {
        File contacts = new File(Phone.home, "pim/contacts.vcf");
        contacts.getParentFile().mkdirs();
        // This is the only contact, so the contacts screen shows just this one.
        Files.write(contacts.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Roe\r\nTEL:+15550009\r\nEND:VCARD\r\n"
            .getBytes());
        command("contactsCommand");
        Object shown = Phone.shown(ContactsView.class);
        assertEquals("Name=Jane Roe Tel=+15550009", Phone.get(Phone.get(shown, "message"), "text"));

        command("keypadCommand");
        KeyInfoCanvas keypad = (KeyInfoCanvas) Phone.shown(KeyInfoCanvas.class);
        Phone.press("5");
        // 53 is the character code of '5'.
        assertEquals("53", keypad.keyCode);
        assertEquals("5", keypad.keyName);

        command("snapshotCommand");
        List encodings = (List) Phone.shown(List.class);
        encodings.setSelectedIndex(1, true);
        form.commandAction(List.SELECT_COMMAND, encodings);
        command("okCommand");
        assertEquals("encoding=png", BarCodeDecoder.deviceConfig.snapParams);
        assertEquals("LogoView", Phone.waitView("LogoView"));
    }

    @Test
    public void okKeepsANumberClearedOrMistypedAndAppliesTheRest() throws Exception {
        int width = BarCodeDecoder.deviceConfig.width;
        // An empty width and a non-numeric vidcx keep their old values; only vidch changes.
        form.widthField.setString("");
        form.vidcxField.setString("left");
        form.vidchField.setString("200");
        command("okCommand");
        assertEquals(width, BarCodeDecoder.deviceConfig.width);
        assertEquals(200, BarCodeDecoder.deviceConfig.vidCh);
        assertEquals("LogoView", Phone.waitView("LogoView"));
    }

    @Test
    public void theLogoAfterTheFormWritesItsTextAtTheBottom() throws Exception {
        command("okCommand");
        assertEquals("LogoView", Phone.waitView("LogoView"));
        LogoView logo = (LogoView) Phone.get(Phone.midlet, "currentView");
        int w = logo.getWidth(), h = logo.getHeight();
        Image screen = Image.createImage(w, h);
        logo.paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int top = h;
        // Scanning from the end, the last match is the smallest index, so top is the first row
        // with a white pixel.
        for (int i = rgb.length - 1; i >= 0; i--) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) { // the white "Initialising..."
                top = i / w;
            }
        }
        // The text must start in the lower half yet still on the screen.
        assertTrue("text from row " + top, top > h / 2 && top < h); // anchor 6: bottom left
    }

    @Test
    public void anImeiEndingInLettersGivesTheUidOfItsDigits() throws Exception {
        Phone.keys.setProperty("Device.imei", "352099001761481X");
        // The key is removed in finally so later tests start without it.
        try {
            assertEquals("LADDABXZPB", new DeviceConfig().uid); // the next start
        } finally {
            Phone.keys.remove("Device.imei");
        }
    }
}
