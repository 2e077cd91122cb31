/*
 * Shows a debug form that lets the device settings kept in BarCodeDecoder.deviceConfig be viewed
 * and edited. The constructor seeds one text field per setting from deviceConfig and reads the
 * snapshot encodings system property, and populateForm lays the fields out. commandAction writes
 * the edited text back into deviceConfig when OK is pressed, or opens the exit, keypad, contacts
 * or snapshot-list screens. The snapshot list can only fill the snap params field. The new value
 * reaches deviceConfig only on a later OK.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class DeviceDebugView extends Form implements CommandListener, NamedScreen {

    public final String getName() {
        return "DeviceDebugView";
    }

    /**
     * Kept so commandAction can switch between this form and the snapshot list, and hand the
     * display to the keypad and contacts views.
     */
    private Display display = null;

    /**
     * On OK every field is parsed back into deviceConfig, and the logo screen is shown.
     */
    private final Command okCommand = new Command("OK", Command.ITEM, 1);
    /**
     * Unlike the other form commands, this one is added only when the platform reports at least
     * one snapshot encoding.
     */
    private final Command snapshotCommand = new Command("Snapshot settings", Command.ITEM, 2);
    private final Command keypadCommand = new Command("Keypad test", Command.ITEM, 2);
    private final Command contactsCommand = new Command("Contacts", Command.ITEM, 2);
    /**
     * Only attached to the snapshot list, where it returns to the form without changing anything.
     */
    private final Command backCommand = new Command("Back", Command.ITEM, 3);
    private final Command exitCommand = new Command("Exit", Command.ITEM, 4);

    /**
     * Non-null only while the snapshot list is on screen. It is rebuilt each time the snapshot
     * command runs and dropped on leaving.
     */
    private List snapshotList = null;

    /**
     * Encoding names parsed from the snapshot encodings property, in their listed order. Null when
     * the property is absent.
     */
    private Vector encodings = null;

    // allow viewing the app state variables
    protected final String affirmativeValue = "yes";
    /**
     * Each field holds the deviceConfig value from construction time. Later changes to
     * deviceConfig are not shown here until a new view is built.
     */
    public TextField widthField = null;
    public TextField heightField = null;
    public TextField screenSizeField = null;
    public TextField encodingField = null;
    public TextField snapDeviceField = null;
    public TextField snapParamsField = null;
    public TextField imeiField = null;
    public TextField autoResolutionField = null;
    public TextField mustDimField = null;
    public TextField mustQuitBrowseField = null;
    public TextField mustQuitDialField = null;
    public TextField supportsAudioField = null;
    public TextField autoFocusField = null;
    public TextField canScanField = null;
    public TextField ignoreCanvasField = null;
    public TextField showBannerField = null;
    public TextField fullBannerField = null;
    public TextField preferSmallFontField = null;
    public TextField buttonsLargeFontField = null;
    public TextField firstRunField = null;
    public TextField supportsVideoField = null;
    public TextField scanMenuField = null;
    public TextField bypassRotationField = null;
    public TextField startPlayerField = null;
    public TextField keepPlayerField = null;
    public TextField vidcxField = null;
    public TextField vidcyField = null;
    public TextField vidcwField = null;
    public TextField vidchField = null;
    public TextField rotateField = null;

    /**
     * The form is made current before any field exists, and populateForm is not called here, so
     * the form stays empty until a caller runs populateForm.
     */
    public DeviceDebugView(Display display) {
        super(LanguageTable.decodeString("STR_APP_CAPTION"));
        this.display = display;

        this.addCommand(okCommand);
        this.addCommand(exitCommand);
        this.addCommand(keypadCommand);
        this.addCommand(contactsCommand);
        this.setCommandListener(this);

        display.setCurrent(this);

        // TextField.ANY lets any text be typed even for numeric settings. commandAction therefore
        // reads numbers through parseNumber with a fallback, and each field takes at most 256
        // characters.
        widthField = new TextField("Width", "" + BarCodeDecoder.deviceConfig.width, 256, TextField.ANY);
        heightField = new TextField("Height", "" + BarCodeDecoder.deviceConfig.height, 256, TextField.ANY);
        screenSizeField = new TextField("Screen size", "" + BarCodeDecoder.deviceConfig.screenSize, 256, TextField.ANY);
        encodingField = new TextField("Encoding", BarCodeDecoder.deviceConfig.encoding, 256, TextField.ANY);
        snapDeviceField = new TextField("Snap device", BarCodeDecoder.deviceConfig.captureDevice, 256, TextField.ANY);
        snapParamsField = new TextField("Snap params", BarCodeDecoder.deviceConfig.snapParams, 256, TextField.ANY);
        imeiField = new TextField("imei", BarCodeDecoder.deviceConfig.imei, 256, TextField.ANY);
        // Flags are shown as yes or no. On OK, only text equal to yes, ignoring case, sets the
        // flag back to true.
        autoResolutionField = new TextField("Auto resolution", BarCodeDecoder.deviceConfig.autoResolution ? affirmativeValue : "no", 256, TextField.ANY);
        mustDimField = new TextField("Must use screen dim", BarCodeDecoder.deviceConfig.mustUseScreenDim ? affirmativeValue : "no", 256, TextField.ANY);
        mustQuitBrowseField = new TextField("Must quit before browsing", BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing ? affirmativeValue : "no", 256, TextField.ANY);
        mustQuitDialField = new TextField("Must quit after dialing", BarCodeDecoder.deviceConfig.mustQuitAfterDialing ? affirmativeValue : "no", 256, TextField.ANY);
        supportsAudioField = new TextField("Supports audio", BarCodeDecoder.deviceConfig.supportsAudio ? affirmativeValue : "no", 256, TextField.ANY);
        autoFocusField = new TextField("Can auto-focus", BarCodeDecoder.deviceConfig.canAutoFocus ? affirmativeValue : "no", 256, TextField.ANY);
        canScanField = new TextField("Can scan", BarCodeDecoder.deviceConfig.canScan ? affirmativeValue : "no", 256, TextField.ANY);
        ignoreCanvasField = new TextField("Ignore canvas notifications", BarCodeDecoder.deviceConfig.ignoreCanvasNotifications ? affirmativeValue : "no", 256, TextField.ANY);
        showBannerField = new TextField("Show banner", BarCodeDecoder.deviceConfig.showBanner ? affirmativeValue : "no", 256, TextField.ANY);
        fullBannerField = new TextField("Full banner", BarCodeDecoder.deviceConfig.fullBanner ? affirmativeValue : "no", 256, TextField.ANY);
        preferSmallFontField = new TextField("Prefer small font", BarCodeDecoder.deviceConfig.preferSmallFont ? affirmativeValue : "no", 256, TextField.ANY);
        buttonsLargeFontField = new TextField("Buttons large font", BarCodeDecoder.deviceConfig.buttonsLargeFont ? affirmativeValue : "no", 256, TextField.ANY);
        firstRunField = new TextField("First run", BarCodeDecoder.deviceConfig.firstRun ? affirmativeValue : "no", 256, TextField.ANY);
        supportsVideoField = new TextField("Supports video", BarCodeDecoder.deviceConfig.supportsVideo ? affirmativeValue : "no", 256, TextField.ANY);
        scanMenuField = new TextField("Scan menu", BarCodeDecoder.deviceConfig.scanMenu ? affirmativeValue : "no", 256, TextField.ANY);
        bypassRotationField = new TextField("Bypass viewfinder rotation", BarCodeDecoder.deviceConfig.bypassViewfinderRotation ? affirmativeValue : "no", 256, TextField.ANY);
        startPlayerField = new TextField("Start player after vc", BarCodeDecoder.deviceConfig.startPlayerAfterVc ? affirmativeValue : "no", 256, TextField.ANY);
        keepPlayerField = new TextField("Keep player", BarCodeDecoder.deviceConfig.keepPlayer ? affirmativeValue : "no", 256, TextField.ANY);
        vidcxField = new TextField("vidcx", "" + BarCodeDecoder.deviceConfig.vidCx, 256, TextField.ANY);
        vidcyField = new TextField("vidcy", "" + BarCodeDecoder.deviceConfig.vidCy, 256, TextField.ANY);
        vidcwField = new TextField("vidcw", "" + BarCodeDecoder.deviceConfig.vidCw, 256, TextField.ANY);
        vidchField = new TextField("vidch", "" + BarCodeDecoder.deviceConfig.vidCh, 256, TextField.ANY);
        rotateField = new TextField("rotate", "" + BarCodeDecoder.deviceConfig.rotate, 256, TextField.ANY);

        // The property is a space-separated list, and the snapshot command appears only when
        // parsing finds at least one name.
        if (parseEncodings(System.getProperty("video.snapshot.encodings"))) {
            this.addCommand(snapshotCommand);
        }
    }

    /**
     * Splits the list on single spaces, trimming after each cut. It returns true only when at
     * least one name was found. For example, " a  b " trims to "a  b", yields "a" and the
     * remainder "b", then adds "b" as the last name, giving two entries.
     */
    private synchronized boolean parseEncodings(String encs) {
        encodings = null;

        // With no property, encodings stays null and the snapshot command is never added, so later
        // uses of encodings are not reached.
        if (encs == null) return false;

        try {
            encs = encs.trim();

            encodings = new Vector();

            // Trimming the remainder after each cut absorbs runs of spaces, so no empty names are
            // stored. Tabs are not treated as separators.
            while (encs.length() > 0) {
                int i = encs.indexOf(" ");
                if (i < 0) {
                    // last encoding in the list
                    encodings.addElement(encs);
                    break;
                }

                String enc = encs.substring(0, i);
                encodings.addElement(enc);
                encs = encs.substring(i + 1, encs.length()).trim();
            }
        } catch (Throwable t) {
            System.out.println("DeviceDebugView.Parse: " + t);
        }

        // A property that is empty or only spaces leaves the loop unrun, so the size is zero and
        // the result is false.
        return encodings.size() > 0;
    }

    /**
     * Appends the read-only platform facts first, then every editable field in a fixed order. A
     * second call would append a second copy of each item. Any failure is logged, close runs, and
     * the result is false.
     */
    public boolean populateForm() {
        try {
            this.append("Device Debug");
            this.append(new StringItem("Platform: ", System.getProperty("microedition.platform"), StringItem.PLAIN));
            this.append(new StringItem("device: ", BarCodeDecoder.deviceConfig.platform, StringItem.PLAIN));
            this.append(new StringItem("locale: ", System.getProperty("microedition.locale"), StringItem.PLAIN));
            this.append(new StringItem("Text encoding: ", System.getProperty("microedition.encoding"), StringItem.PLAIN));
            this.append(new StringItem("video encoding: ", System.getProperty("video.snapshot.encodings"), StringItem.PLAIN));
            // These are the form's own reported width and height, which can differ from the
            // editable Width and Height fields that hold the deviceConfig values.
            this.append(new StringItem("screen: ", "" + " " + this.getWidth() + "x" + this.getHeight(), StringItem.PLAIN));
            this.append(widthField);
            this.append(heightField);
            this.append(screenSizeField);
            this.append(encodingField);
            this.append(snapDeviceField);
            this.append(snapParamsField);
            this.append(imeiField);
            this.append(autoResolutionField);
            this.append(mustDimField);
            this.append(mustQuitBrowseField);
            this.append(mustQuitDialField);
            this.append(supportsAudioField);
            this.append(autoFocusField);
            this.append(canScanField);
            this.append(ignoreCanvasField);
            this.append(showBannerField);
            this.append(fullBannerField);
            this.append(preferSmallFontField);
            this.append(buttonsLargeFontField);
            this.append(firstRunField);
            this.append(supportsVideoField);
            this.append(scanMenuField);
            this.append(bypassRotationField);
            this.append(startPlayerField);
            this.append(keepPlayerField);
            this.append(vidcxField);
            this.append(vidcyField);
            this.append(vidcwField);
            this.append(vidchField);
            this.append(rotateField);

            return true;
        } catch (Throwable t) {
            System.out.println("DeviceDebugView.Open: " + t);
            close();
            return false;
        }
    }

    public void close() {

    }

    //! The number in a field; a field cleared or not a number keeps the value
    private int parseNumber(TextField field, int value) {
        try {
            // Integer.parseInt does not trim. " 12" and values outside the int range therefore
            // keep the old value, while "-5" is accepted.
            return Integer.parseInt(field.getString());
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Dispatches on the screen that raised the command. Commands from this form are handled first,
     * then the Select and Back commands from the snapshot list.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            // Runs before every command that comes from the form, including OK and Exit.
            close();

            if (command == exitCommand) {
                BarCodeDecoder.exitApp();
                return;
            }
            if (command == okCommand) {
                // Numeric settings use parseNumber with the current value as the fallback. A
                // cleared or mistyped field therefore leaves that setting unchanged.
                BarCodeDecoder.deviceConfig.width = parseNumber(widthField, BarCodeDecoder.deviceConfig.width);
                BarCodeDecoder.deviceConfig.height = parseNumber(heightField, BarCodeDecoder.deviceConfig.height);
                BarCodeDecoder.deviceConfig.screenSize = parseNumber(screenSizeField, BarCodeDecoder.deviceConfig.screenSize);
                // Text settings are copied exactly as typed, so clearing the field stores an empty
                // string.
                BarCodeDecoder.deviceConfig.encoding = encodingField.getString();
                BarCodeDecoder.deviceConfig.captureDevice = snapDeviceField.getString();
                // Snap params is the one text setting protected from blanks. Only non-blank text
                // replaces it, and that text is trimmed first.
                String trimmed = snapParamsField.getString().trim();
                if (trimmed.length() > 0) BarCodeDecoder.deviceConfig.snapParams = trimmed;
                BarCodeDecoder.deviceConfig.imei = imeiField.getString();
                // Each flag compares the lowercased text with yes. "Yes" and "YES" give true,
                // while "y", "true" or " yes" give false.
                BarCodeDecoder.deviceConfig.autoResolution = autoResolutionField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.mustUseScreenDim = mustDimField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing = mustQuitBrowseField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.mustQuitAfterDialing = mustQuitDialField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.supportsAudio = supportsAudioField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.canAutoFocus = autoFocusField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.canScan = canScanField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.ignoreCanvasNotifications = ignoreCanvasField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.showBanner = showBannerField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.fullBanner = fullBannerField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.preferSmallFont = preferSmallFontField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.buttonsLargeFont = buttonsLargeFontField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.firstRun = firstRunField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.supportsVideo = supportsVideoField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.scanMenu = scanMenuField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.bypassViewfinderRotation = bypassRotationField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.startPlayerAfterVc = startPlayerField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.keepPlayer = keepPlayerField.getString().toLowerCase().equals("yes");
                BarCodeDecoder.deviceConfig.vidCx = parseNumber(vidcxField, BarCodeDecoder.deviceConfig.vidCx);
                BarCodeDecoder.deviceConfig.vidCy = parseNumber(vidcyField, BarCodeDecoder.deviceConfig.vidCy);
                BarCodeDecoder.deviceConfig.vidCw = parseNumber(vidcwField, BarCodeDecoder.deviceConfig.vidCw);
                BarCodeDecoder.deviceConfig.vidCh = parseNumber(vidchField, BarCodeDecoder.deviceConfig.vidCh);
                BarCodeDecoder.deviceConfig.rotate = parseNumber(rotateField, BarCodeDecoder.deviceConfig.rotate);

                BarCodeDecoder.showLogo();
                return;
            }
            if (command == keypadCommand) {
                new KeyInfoCanvas(display);
                return;
            }
            if (command == contactsCommand) {
                new ContactsView(display);
                return;
            }
            if (command == snapshotCommand) {
                // Building the list reads encodings without a null check. This holds because the
                // command exists only when parseEncodings found names.
                snapshotList = new List("Snapshot settings", List.IMPLICIT);
                for (int i = 0; i < encodings.size(); ++i) {
                    snapshotList.append((String) encodings.elementAt(i), null);
                }
                snapshotList.setCommandListener(this);
                snapshotList.addCommand(backCommand);
                display.setCurrent(snapshotList);
                return;
            }
        }
        if (displayable == snapshotList) {
            if (command == List.SELECT_COMMAND) {
                // List rows were appended in encodings order, so the selected index picks the same
                // name. The name only goes into the snap params field and becomes a setting on the
                // next OK.
                String encoding = (String) encodings.elementAt(snapshotList.getSelectedIndex());
                snapParamsField.setString(encoding);
                display.setCurrent(this);
                snapshotList = null;
                return;
            }
            if (command == backCommand) {
                display.setCurrent(this);
                snapshotList = null;
                return;
            }
        }
    }
}
