/*
 * Builds the per-device configuration from settings read through BarCodeDecoder.getProperty under
 * a "Device." prefix, from platform system properties and from the record store. The constructor
 * copies every setting into public fields. It then picks a manufacturer branch by the prefix of
 * the upper-cased platform name, and that branch fills defaults only for settings left empty.
 * Finally it derives a short uid from the IMEI. First-run status comes from a record store named
 * after the MIDlet version. It is computed in a field initializer, so it is ready before the
 * constructor reads the FIRSTRUN tag. When no IMEI can be found, a random 15-digit number is
 * generated and stored, so later runs reuse it.
 */
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public class DeviceConfig {

    // Accessible variables
    public String platform = "";
    /**
     * Comes from the platform.visual setting, falling back to platform when that is empty.
     */
    public String platformVisual = "";
    public String platformName = "";
    public String locale = "";
    public String captureDevice = "capture://video";
    /**
     * Stays null unless snapparams gives a value other than NULL, or a manufacturer branch
     * supplies its own default.
     */
    public String snapParams = null;
    /**
     * Name of the system property queried for the IMEI. It comes from the imeistring setting, or
     * else from a manufacturer branch's built-in name.
     */
    protected String imeiProperty = null;
    /**
     * Set from the imei setting, a system property or generateImei. buildUid reads it after the
     * constructor's setup block.
     */
    public String imei = null;
    public String encoding = "iso-8859-1";
    public boolean autoResolution = true;
    public boolean mustUseScreenDim = false;
    public boolean mustQuitBeforeBrowsing = false;
    public boolean mustQuitAfterDialing = false;
    public boolean supportsAudio = true;
    public boolean supportsVideo = true;
    public boolean canAutoFocus = false;
    public boolean canScan = false;
    public boolean ignoreCanvasNotifications = true;
    public boolean showBanner = true;
    public boolean fullBanner = true;
    public boolean preferSmallFont = false;
    public boolean buttonsLargeFont = false;
    public boolean startPlayerAfterVc = false;
    public boolean keepPlayer = false;
    public boolean scanMenu = false;
    public boolean bypassViewfinderRotation = false;
    /**
     * The -1 defaults remain until the matching vidcx, vidcy, vidcw or vidch setting parses as an
     * integer.
     */
    public int vidCx = -1;
    public int vidCy = -1;
    public int vidCw = -1;
    public int vidCh = -1;
    public int rotate = 0;
    public int width = 0;
    public int height = 0;
    /**
     * Default is 76800 pixels (320 × 240), replaced by the screensize setting.
     */
    public int screenSize = 320 * 240;
    /**
     * Key-code defaults, overridden by their settings. When a setting is empty, Motorola uses
     * -21/-22 for left/right, 0 for back and clear, and -8 for backandclear. Nokia and LG use 0
     * for back, and LG uses -16 for clear.
     */
    public int leftButtonCode = -6;
    public int rightButtonCode = -7;
    public int backCode = -11;
    public int clearCode = -8;
    public int backAndClearCode = 0;
    /**
     * Like the vid fields, these -1 defaults change only when the matching tlicon, ccicon or
     * bricon setting is present.
     */
    public int tlIconX = -1;
    public int tlIconY = -1;
    public int ccIconX = -1;
    public int ccIconY = -1;
    public int briIconX = -1;
    public int briIconY = -1;
    public int bgOffset = 0;
    /**
     * Filled by buildUid at the end of the constructor: two characters per group of up to three
     * IMEI digits.
     */
    public String uid = null;
    /**
     * Field initializers run in declaration order before the constructor body. So this
     * record-store check finishes before any setting compares against firstRunTag.
     */
    public boolean firstRun = checkFirstRun();
    public boolean ready = true;
    //! Settings no Device.* key sets, off here
    public boolean directCapture = false;
    public boolean viewfinderFrame = false;
    public boolean snapshotRetry = false;
    public boolean showTitleText = false;
    public boolean smallLayout = false;

    // Record name and setting tags
    protected final String uidRecordName = "UID";
    /**
     * Manufacturer tags are matched against the start of the upper-cased platform. TRUE, FALSE and
     * FIRSTRUN are matched against upper-cased setting values.
     */
    protected final String sonyEricssonTag = "SONYERICSSON";
    protected final String nokiaTag = "NOKIA";
    protected final String motorolaTag = "MOTOROLA";
    protected final String samsungTag = "SAMSUNG";
    protected final String lgTag = "LG";
    protected final String j2meTag = "J2ME";
    protected final String firstRunTag = "FIRSTRUN";
    protected final String trueTag = "TRUE";
    protected final String falseTag = "FALSE";
    /**
     * A snapparams value equal to this tag leaves snapParams null. On the known-manufacturer
     * branches a null still receives that maker's default.
     */
    protected final String nullTag = "NULL";

    public DeviceConfig() {
        // Known manufacturers leave this block early and skip the unknown device report
        deviceSetup: {
        try {
            // The platform setting is read first so it can serve as the last fallback for
            // platformName.
            platform = readSetting("platform");
            platformName = System.getProperty("microedition.platform");
            // An empty value or "J2ME" (compared after trim and upper-casing) moves on to the next
            // source. For example, microedition.platform "j2me", no device.model and a platform
            // setting "Nokia6600" give platformName "Nokia6600".
            if ((platformName == null) || (platformName.length() == 0) || platformName.trim().toUpperCase().equals(j2meTag)) {
                platformName = System.getProperty("device.model");
                if ((platformName == null) || (platformName.length() == 0) || platformName.trim().toUpperCase().equals(j2meTag)) {
                    platformName = platform;
                }
            }
            // readSetting returns "" rather than null, so platformName is non-null here even when
            // both system properties are missing.
            platformName = platformName.trim();
            // Without a platform setting, the device-reported name drives the manufacturer prefix
            // test below.
            if ((platform == null) || (platform.length() == 0)) {
                platform = platformName;
            }
            System.out.println("Running on " + platformName + " (" + platform + ")");

            platformVisual = readSetting("platform.visual");
            if ((platformVisual == null) || (platformVisual.length() == 0)) {
                platformVisual = platform;
            }

            locale = readSetting("locale");
            if ((locale == null) || (locale.length() == 0)) {
                // The locale setting wins. The system locale is used only when the setting is
                // empty, and "" when neither exists.
                locale = System.getProperty("microedition.locale");
                if ((locale == null) || (locale.length() == 0)) {
                    locale = "";
                } else {
                    locale = locale.trim();
                }
            }
            System.out.println("Locale is " + locale);

            String captureDeviceSetting = readSetting("snapdevice");
            if ((captureDeviceSetting != null) && (captureDeviceSetting.length() > 0)) {
                captureDevice = captureDeviceSetting;
            }

            String snapParamsSetting = readSetting("snapparams");
            if ((snapParamsSetting != null) && (snapParamsSetting.length() > 0) && !snapParamsSetting.equals(nullTag)) {
                snapParams = snapParamsSetting;
            }

            // An imei setting skips every IMEI property lookup below, because each branch queries
            // only when imei is still empty.
            String imeiSetting = readSetting("imei");
            if ((imeiSetting != null) && (imeiSetting.length() > 0)) {
                imei = imeiSetting;
            }

            String encodingSetting = readSetting("encoding");
            if ((encodingSetting != null) && (encodingSetting.length() > 0)) {
                encoding = encodingSetting;
            }

            // Three outcomes: TRUE forces true, FIRSTRUN copies firstRun, and anything else leaves
            // false. The raw string is kept so the manufacturer branches can tell an empty setting
            // from one set to another value.
            String mustQuitBeforeBrowsingSetting = readSettingUpper("mustquitbeforebrowsing");
            if (mustQuitBeforeBrowsingSetting.equals(trueTag)) {
                mustQuitBeforeBrowsing = true;
            }
            if (mustQuitBeforeBrowsingSetting.equals(firstRunTag)) {
                mustQuitBeforeBrowsing = firstRun;
            }

            // Same three-way handling as mustquitbeforebrowsing, with the raw string kept for the
            // Nokia branch.
            String mustQuitAfterDialingSetting = readSettingUpper("mustquitafterdialing");
            if (mustQuitAfterDialingSetting.equals(trueTag)) {
                mustQuitAfterDialing = true;
            }
            if (mustQuitAfterDialingSetting.equals(firstRunTag)) {
                mustQuitAfterDialing = firstRun;
            }

            // From here each flag is compared with a single tag only. Any other value, including
            // an empty one, leaves the field as initialized.
            String autoResolutionSetting = readSettingUpper("autoresolution");
            if (autoResolutionSetting.equals(falseTag)) {
                autoResolution = false;
            }

            String mustUseScreenDimSetting = readSettingUpper("mustusescreendim");
            if (mustUseScreenDimSetting.equals(falseTag)) {
                mustUseScreenDim = false;
            }

            String supportsAudioSetting = readSettingUpper("supportsaudio");
            if (supportsAudioSetting.equals(falseTag)) {
                supportsAudio = false;
            }

            String supportsVideoSetting = readSettingUpper("supportsvideo");
            if (supportsVideoSetting.equals(falseTag)) {
                supportsVideo = false;
            }

            String canAutoFocusSetting = readSettingUpper("canautofocus");
            if (canAutoFocusSetting.equals(trueTag)) {
                canAutoFocus = true;
            }

            String canScanSetting = readSettingUpper("canscan");
            if (canScanSetting.equals(trueTag)) {
                canScan = true;
            }

            String ignoreCanvasNotificationsSetting = readSettingUpper("ignorecanvasnotifications");
            if (ignoreCanvasNotificationsSetting.equals(falseTag)) {
                ignoreCanvasNotifications = false;
            }

            String showBannerSetting = readSettingUpper("showbanner");
            if (showBannerSetting.equals(falseTag)) {
                showBanner = false;
            }

            String fullBannerSetting = readSettingUpper("fullbanner");
            if (fullBannerSetting.equals(falseTag)) {
                fullBanner = false;
            }

            String preferSmallFontSetting = readSettingUpper("prefersmallfont");
            if (preferSmallFontSetting.equals(trueTag)) {
                preferSmallFont = true;
            }

            String buttonsLargeFontSetting = readSettingUpper("buttonslargefont");
            if (buttonsLargeFontSetting.equals(trueTag)) {
                buttonsLargeFont = true;
            }

            String startPlayerAfterVcSetting = readSettingUpper("startplayeraftervc");
            if (startPlayerAfterVcSetting.equals(trueTag)) {
                startPlayerAfterVc = true;
            }

            String keepPlayerSetting = readSettingUpper("keepplayer");
            if (keepPlayerSetting.equals(trueTag)) {
                keepPlayer = true;
            }

            String scanMenuSetting = readSettingUpper("scanmenu");
            if (scanMenuSetting.equals(trueTag)) {
                scanMenu = true;
            }

            String bypassViewfinderRotationSetting = readSettingUpper("bypassviewfinderrotation");
            if (bypassViewfinderRotationSetting.equals(trueTag)) {
                bypassViewfinderRotation = true;
            }

            // Integer.valueOf throws NumberFormatException on non-numeric text. That jumps to the
            // catch at the end, so later settings keep their defaults and no manufacturer branch
            // runs.
            String vidCxSetting = readSetting("vidcx");
            if ((vidCxSetting != null) && (vidCxSetting.length() > 0)) {
                vidCx = Integer.valueOf(vidCxSetting);
            }

            String vidCySetting = readSetting("vidcy");
            if ((vidCySetting != null) && (vidCySetting.length() > 0)) {
                vidCy = Integer.valueOf(vidCySetting);
            }

            String vidCwSetting = readSetting("vidcw");
            if ((vidCwSetting != null) && (vidCwSetting.length() > 0)) {
                vidCw = Integer.valueOf(vidCwSetting);
            }

            String vidChSetting = readSetting("vidch");
            if ((vidChSetting != null) && (vidChSetting.length() > 0)) {
                vidCh = Integer.valueOf(vidChSetting);
            }

            String rotateSetting = readSetting("rotate");
            if ((rotateSetting != null) && (rotateSetting.length() > 0)) {
                rotate = Integer.valueOf(rotateSetting);
            }

            String tlIconXSetting = readSetting("tliconx");
            if ((tlIconXSetting != null) && (tlIconXSetting.length() > 0)) {
                tlIconX = Integer.valueOf(tlIconXSetting);
            }

            String tlIconYSetting = readSetting("tlicony");
            if ((tlIconYSetting != null) && (tlIconYSetting.length() > 0)) {
                tlIconY = Integer.valueOf(tlIconYSetting);
            }

            String ccIconXSetting = readSetting("cciconx");
            if ((ccIconXSetting != null) && (ccIconXSetting.length() > 0)) {
                ccIconX = Integer.valueOf(ccIconXSetting);
            }

            String ccIconYSetting = readSetting("ccicony");
            if ((ccIconYSetting != null) && (ccIconYSetting.length() > 0)) {
                ccIconY = Integer.valueOf(ccIconYSetting);
            }

            String briIconXSetting = readSetting("briconx");
            if ((briIconXSetting != null) && (briIconXSetting.length() > 0)) {
                briIconX = Integer.valueOf(briIconXSetting);
            }

            String briIconYSetting = readSetting("bricony");
            if ((briIconYSetting != null) && (briIconYSetting.length() > 0)) {
                briIconY = Integer.valueOf(briIconYSetting);
            }

            String bgOffsetSetting = readSetting("bgoffset");
            if ((bgOffsetSetting != null) && (bgOffsetSetting.length() > 0)) {
                bgOffset = Integer.valueOf(bgOffsetSetting);
            }

            // Width and height stay 0 unless set here. Nothing in this class derives them from the
            // screen.
            String widthSetting = readSetting("width");
            if ((widthSetting != null) && (widthSetting.length() > 0)) {
                width = Integer.valueOf(widthSetting);
            }

            String heightSetting = readSetting("height");
            if ((heightSetting != null) && (heightSetting.length() > 0)) {
                height = Integer.valueOf(heightSetting);
            }

            String screenSizeSetting = readSetting("screensize");
            if ((screenSizeSetting != null) && (screenSizeSetting.length() > 0)) {
                screenSize = Integer.valueOf(screenSizeSetting);
            }

            String leftButtonCodeSetting = readSetting("leftbuttoncode");
            if ((leftButtonCodeSetting != null) && (leftButtonCodeSetting.length() > 0)) {
                leftButtonCode = Integer.valueOf(leftButtonCodeSetting);
            }

            String rightButtonCodeSetting = readSetting("rightbuttoncode");
            if ((rightButtonCodeSetting != null) && (rightButtonCodeSetting.length() > 0)) {
                rightButtonCode = Integer.valueOf(rightButtonCodeSetting);
            }

            String backCodeSetting = readSetting("backcode");
            if ((backCodeSetting != null) && (backCodeSetting.length() > 0)) {
                backCode = Integer.valueOf(backCodeSetting);
            }

            String clearCodeSetting = readSetting("clearcode");
            if ((clearCodeSetting != null) && (clearCodeSetting.length() > 0)) {
                clearCode = Integer.valueOf(clearCodeSetting);
            }

            String backAndClearCodeSetting = readSetting("backandclearcode");
            if ((backAndClearCodeSetting != null) && (backAndClearCodeSetting.length() > 0)) {
                backAndClearCode = Integer.valueOf(backAndClearCodeSetting);
            }

            // Names the system property that holds the IMEI. When present, it also stops the Sony
            // Ericsson, Nokia and Motorola branches from substituting their built-in property
            // names.
            String imeiStringSetting = readSetting("imeistring");
            if ((imeiStringSetting != null) && (imeiStringSetting.length() > 0)) {
                imeiProperty = imeiStringSetting;
            }

            // The first matching prefix handles the device. For example, "SonyEricssonK800i"
            // becomes "SONYERICSSONK800I" and takes the first branch. Every branch ends with break
            // deviceSetup, which skips the snapshot-encodings check and the unknown-device log.
            String platformUpper = platform.toUpperCase();
            if (platformUpper.startsWith(sonyEricssonTag)) {
                // Sony Ericsson
                if ((imei == null) || (imei.length() == 0)) {
                    if ((imeiStringSetting == null) || (imeiStringSetting.length() == 0)) {
                        imeiProperty = "com.sonyericsson.imei";
                    }
                    imei = System.getProperty(imeiProperty);
                    // Retrieved Sony Ericsson device IMEI
                }
                if ((snapParams == null) || (snapParams.length() == 0)) {
                    snapParams = "encoding=jpeg&width=640&height=480";
                    // No snapshot params set for Sony Ericsson device
                }
                // The test is on the raw setting, not the field. An explicit value such as FALSE
                // keeps the field false; only an empty setting takes firstRun.
                if ((mustQuitBeforeBrowsingSetting == null) || (mustQuitBeforeBrowsingSetting.length() == 0)) {
                    mustQuitBeforeBrowsing = firstRun;
                    // No mustquitbeforebrowsing setting read for Sony Ericsson device
                }
                if ((startPlayerAfterVcSetting == null) || (startPlayerAfterVcSetting.length() == 0)) {
                    startPlayerAfterVc = true;
                    // No startPlayerAfterVc setting read for Sony Ericsson device
                }
                // This branch forces keepPlayer to false regardless of the keepplayer setting.
                keepPlayer = false;
                break deviceSetup;
            }

            if (platformUpper.startsWith(nokiaTag)) {
                // Nokia
                if ((imei == null) || (imei.length() == 0)) {
                    if ((imeiStringSetting == null) || (imeiStringSetting.length() == 0)) {
                        imeiProperty = "com.nokia.mid.imei";
                    }
                    imei = System.getProperty(imeiProperty);
                    // Retrieved Nokia device IMEI
                }
                if ((snapParams == null) || (snapParams.length() == 0)) {
                    snapParams = "width=240&height=320";
                    // No snapshot params set for Nokia device
                }
                if ((mustQuitBeforeBrowsingSetting == null) || (mustQuitBeforeBrowsingSetting.length() == 0)) {
                    mustQuitBeforeBrowsing = true;
                    // No mustquitbeforebrowsing setting read for Nokia device
                }
                if ((mustQuitAfterDialingSetting == null) || (mustQuitAfterDialingSetting.length() == 0)) {
                    mustQuitAfterDialing = true;
                    // No mustquitafterdialing setting read for Nokia device
                }
                // Probes the image locator. Both a thrown exception and a null player lead to the
                // devcam0 fallback, because the explicit throw routes null into the same catch.
                if ((captureDeviceSetting == null) || (captureDeviceSetting.length() == 0)) {
                    captureDevice = "capture://image";
                    try {
                        if (Manager.createPlayer(captureDevice) == null) {
                            throw new Throwable();
                        }
                    } catch (Throwable t0) {
                        captureDevice = "capture://devcam0";
                    }
                }
                // Both paths leave the block. The 0 back code applies only when the backcode
                // setting is empty.
                if ((backCodeSetting == null) || (backCodeSetting.length() == 0)) {
                    backCode = 0;
                    // No backcode retrieved for Nokia device
                    break deviceSetup;
                } else {
                    break deviceSetup;
                }
            }

            if (platformUpper.startsWith(motorolaTag)) {
                // Motorola
                if ((imei == null) || (imei.length() == 0)) {
                    if ((imeiStringSetting == null) || (imeiStringSetting.length() == 0)) {
                        imeiProperty = "phone.imei";
                    }
                    // Three properties are tried in turn, each only when the previous one gave
                    // null or an empty string.
                    imei = System.getProperty(imeiProperty);
                    if ((imei == null) || (imei.length() == 0)) {
                        imei = System.getProperty("IMEI");
                    }
                    if ((imei == null) || (imei.length() == 0)) {
                        imei = System.getProperty("device.imei");
                    }
                    // Retrieved Motorola device IMEI
                }
                if ((snapParams == null) || (snapParams.length() == 0)) {
                    snapParams = "encoding=jpeg&width=240&height=320";
                    // No snapshot params set for Motorola device
                }
                // Motorola soft-key defaults apply only when the corresponding setting is empty,
                // so configured codes are kept.
                if ((leftButtonCodeSetting == null) || (leftButtonCodeSetting.length() == 0)) {
                    leftButtonCode = -21;
                    // No leftbuttoncode retrieved for Motorola device
                }
                if ((rightButtonCodeSetting == null) || (rightButtonCodeSetting.length() == 0)) {
                    rightButtonCode = -22;
                    // No rightbuttoncode retrieved for Motorola device
                }
                if ((backCodeSetting == null) || (backCodeSetting.length() == 0)) {
                    backCode = 0;
                    // No backcode retrieved for Motorola device
                }
                if ((clearCodeSetting == null) || (clearCodeSetting.length() == 0)) {
                    clearCode = 0;
                    // No clearcode retrieved for Motorola device
                }
                if ((backAndClearCodeSetting == null) || (backAndClearCodeSetting.length() == 0)) {
                    backAndClearCode = -8;
                    // No backandclearcode retrieved for Motorola device
                }
                if ((startPlayerAfterVcSetting == null) || (startPlayerAfterVcSetting.length() == 0)) {
                    startPlayerAfterVc = true;
                    // No startPlayerAfterVc setting read for Motorola device
                    break deviceSetup;
                } else {
                    break deviceSetup;
                }
            }

            if (platformUpper.startsWith(samsungTag)) {
                // Samsung
                if (((imei == null) || (imei.length() == 0)) && ((imeiStringSetting != null) && (imeiStringSetting.length() > 0))) {
                    imeiProperty = imeiStringSetting;
                    imei = System.getProperty(imeiProperty);
                    // Retrieved Samsung device IMEI
                }
                if ((mustQuitBeforeBrowsingSetting == null) || (mustQuitBeforeBrowsingSetting.length() == 0)) {
                    mustQuitBeforeBrowsing = firstRun;
                    // No mustquitbeforebrowsing setting read for Samsung device
                }
                if ((startPlayerAfterVcSetting == null) || (startPlayerAfterVcSetting.length() == 0)) {
                    startPlayerAfterVc = true;
                    // No startPlayerAfterVc setting read for Samsung device
                    break deviceSetup;
                } else {
                    break deviceSetup;
                }
            }

            if (platformUpper.startsWith(lgTag)) {
                // LG
                if (((imei == null) || (imei.length() == 0)) && ((imeiStringSetting != null) && (imeiStringSetting.length() > 0))) {
                    imeiProperty = imeiStringSetting;
                    imei = System.getProperty(imeiProperty);
                    // Retrieved LG device IMEI
                }
                if ((mustQuitBeforeBrowsingSetting == null) || (mustQuitBeforeBrowsingSetting.length() == 0)) {
                    mustQuitBeforeBrowsing = true;
                    // No mustquitbeforebrowsing setting read for LG device
                }
                if ((backCodeSetting == null) || (backCodeSetting.length() == 0)) {
                    backCode = 0;
                    // No backcode retrieved for LG device
                }
                if ((clearCodeSetting == null) || (clearCodeSetting.length() == 0)) {
                    clearCode = -16;
                    // No clearcode retrieved for LG device
                }
                // The raw upper-cased setting is tested, so an explicit FALSE keeps the small font
                // off while an empty value turns it on.
                if ((preferSmallFontSetting == null) || (preferSmallFontSetting.length() == 0)) {
                    preferSmallFont = true;
                    // No preferSmallFont setting read for LG device
                }
                if ((mustUseScreenDimSetting == null) || (mustUseScreenDimSetting.length() == 0)) {
                    mustUseScreenDim = false;
                    // No mustUseScreenDim setting read for LG device
                }
                if ((snapParams == null) || (snapParams.length() == 0)) {
                    snapParams = "encoding=jpeg";
                    // No snapshot params set for LG device
                    break deviceSetup;
                } else {
                    break deviceSetup;
                }
            }

            // Reached only by platforms matching no manufacturer prefix. A missing
            // video.snapshot.encodings property clears supportsVideo even when the supportsvideo
            // setting left it true.
            if (System.getProperty("video.snapshot.encodings") == null) {
                supportsVideo = false;
            }

            logUnknownDevice("");
        } catch (Throwable t) {
            System.out.println("MyDevice: " + t);
            logUnknownDevice("");
        }
        }

        // Runs after the labeled block on every path, including early breaks and the catch, so uid
        // is always attempted.
        buildUid();
    }

    /**
     * Opening with create=false throws when the store does not exist. In that case the store is
     * created and true is returned, so the next run for the same MIDlet-Version sees false. If
     * creation itself fails, the next run reports a first run again.
     */
    private boolean checkFirstRun() {
        String firstRunRecordName = "FirstRun" + BarCodeDecoder.getProperty("MIDlet-Version");
        try {
            RecordStore.openRecordStore(firstRunRecordName, false).closeRecordStore();
        } catch (Throwable t0) {
            try {
                RecordStore.openRecordStore(firstRunRecordName, true).closeRecordStore();
            } catch (Throwable t) {
                System.out.println("BarCodeDecoder.CheckFirstRun: " + t);
            }
            System.out.println("Firstrun!!!!!!!!!!!!!!!");
            return true;
        }
        return false;
    }

    /**
     * Only prints a marker line. The manufacturer argument is printed as given, and both callers
     * pass "".
     */
    private void logUnknownDevice(String manufacturer) {
        System.out.println("*********************UNKNOWN DEVICE OF MANUFACTURER " + manufacturer + "****************************");
    }

    /**
     * For example, imei "123456" splits into 123 and 456. 123 gives indices 3 and 27, which is
     * "D1". 456 gives 14 and 8, which is "OI". So the uid is "D1OI".
     */
    private void buildUid() {
        System.out.println("imei=" + imei);
        if ((imei == null) || (imei.length() == 0)) {
            generateImei();
        }

        // Every group of up to three IMEI digits becomes two characters of the uid
        uid = "";
        int index = 0;
        while (index < imei.length()) {
            String partialIMEI = "";
            // Non-digit characters are skipped and do not count toward the three, so "12-3" still
            // forms the group 123.
            while ((index < imei.length()) && (partialIMEI.length() < 3)) {
                char c = imei.charAt(index++);
                if ((c >= '0') && (c <= '9')) {
                    partialIMEI += c;
                }
            }
            if (partialIMEI.length() == 0) { //! no digit after the last group
                break;
            }
            // A group is at most 999, which fits in 10 bits. The high five bits and the low five
            // bits each index the 32-character table, so distinct groups give distinct character
            // pairs.
            int n = Integer.valueOf(partialIMEI).intValue();
            uid = uid + "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt((n & 0x03e0) >> 5) +
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt(n & 0x001f);
        }
        System.out.println("uid=" + uid);
    }

    /**
     * Reuses the IMEI saved by an earlier run when record 1 of the UID store can be read.
     * Otherwise it creates and saves a new one.
     */
    private void generateImei() {
        System.out.println("GenerateIMEI");
        imei = null;
        try {
            try {
                RecordStore recordStore = RecordStore.openRecordStore(uidRecordName, false);
                imei = new String(recordStore.getRecord(1));
                recordStore.closeRecordStore();
            } catch (Throwable t0) {
                System.out.println("MyDevice.GenerateIMEI1: " + t0);
            }
            // Any failure in the read above leaves imei null, which leads to generating a fresh
            // value.
            if (imei == null) { // Existing IMEI not found
                try {
                    // The random long is cut to its first 15 characters or left-padded with zeros
                    // to 15. For example, "12345" becomes "000000000012345".
                    imei = String.valueOf(Math.abs(new Random(System.currentTimeMillis()).nextLong()));
                    if (imei.length() > 15) {
                        imei = imei.substring(0, 15);
                    } else {
                        while (imei.length() < 15) {
                            imei = "0" + imei;
                        }
                    }
                    // Opening with create=true makes the store if needed. The added record becomes
                    // the record 1 read back on later runs.
                    RecordStore recordStore = RecordStore.openRecordStore(uidRecordName, true);
                    recordStore.addRecord(imei.getBytes(), 0, imei.length());
                    recordStore.closeRecordStore();
                } catch (Throwable t1) {
                    System.out.println("MyDevice.GenerateIMEI2: " + t1);
                }
            }
        } catch (Throwable t2) {
            System.out.println("MyDevice.GenerateIMEI3: " + t2);
        }
        System.out.println("imei=" + imei);
    }

    /**
     * Returns the trimmed "Device."-prefixed value, or "" when the lookup throws. That includes a
     * null result, because trim on null throws. Callers therefore get a non-null string.
     */
    protected String readSetting(String name) {
        String ret = "";
        try {
            ret = BarCodeDecoder.getProperty("Device." + name).trim();
        } catch (Throwable t0) {
            ret = "";
        }
        return ret;
    }

    /**
     * Trims and upper-cases so "true", " True " and "TRUE" all equal trueTag. Failures give "", so
     * callers can use equals without a null check.
     */
    protected String readSettingUpper(String setting) {
        String ret = null;
        try {
            ret = readSetting(setting);
            if (ret == null) {
                ret = "";
                return ret;
            }
            ret = ret.trim().toUpperCase();
        } catch (Throwable t0) {
            ret = "";
        }
        return ret;
    }
}
