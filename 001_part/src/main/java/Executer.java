/**
 * Carries out the action a decoded barcode calls for and builds the server links the app opens.
 * executeBarCode picks the action from the string the parsed result's toString returns, casts the
 * result to the matching type and hands its fields to helpers that dial, send an SMS, save a
 * contact or open a link. The link builders join configuration properties read from BarCodeDecoder
 * with a query of client, language, lid and version, and percent-encode values through urlEncode.
 * They then pass the address to openLink or straight to BarCodeDecoder.browseUrl. For the browse
 * and dial calls, code 1 means success and code 2 also schedules a quit delay.
 */
public class Executer {

    /**
     * Returns false for any format name it does not know. barCodeType 1 swaps the default action:
     * a number is saved as a contact under its name instead of dialled, and a contact's phone is
     * dialled instead of saved. Each name must belong to the class it is cast to, or the cast
     * throws ClassCastException to the caller.
     */
    public static boolean executeBarCode(ResultParser r, int barCodeType) {
        boolean result = false;
        String formatName = r.toString();
        if (formatName.equals("BinBarCode")) {
            result = handleBinary(((BinBarCode) r).data);
            return result;
        }
        if (formatName.equals("TextBarCode")) {
            result = handleText(((TextBarCode) r).text);
            return result;
        }
        if (formatName.equals("NumberBarCode")) {
            switch(barCodeType) {
                case 1:
                    result = addContact(((NumberBarCode) r).name, "", "", ((NumberBarCode) r).number, "", "", "", "", "", "");
                    break;
                default:
                    result = dialNumber(((NumberBarCode) r).number);
                    break;
            }
            return result;
        }
        if (formatName.equals("SMSBarCode")) {
            result = sendSms(((SmsBarCode) r).recipient, ((SmsBarCode) r).body);
            return result;
        }
        if (formatName.equals("EmailBarCode")) {
            result = handleEmail(((EmailBarCode) r).email);
            return result;
        }
        if (formatName.equals("ContactBarCode")) {
            switch(barCodeType) {
                case 1:
                    result = dialNumber(((ContactBarCode) r).phone);
                    break;
                default:
                    // Fields go to addContact in its parameter order; the note gets the contact's
                    // other field, while company and city stay empty.
                    result = addContact(((ContactBarCode) r).name, ((ContactBarCode) r).nickname, ((ContactBarCode) r).phoneAv, ((ContactBarCode) r).phone, ((ContactBarCode) r).email, ((ContactBarCode) r).other, "", "", ((ContactBarCode) r).address, ((ContactBarCode) r).url);
                    break;
            }
            return result;
        }
        if (formatName.equals("URLBarCode")) {
            result = openUrl(((BarCodeUrl) r).url);
            return result;
        }
        if (formatName.equals("DirectURLBarCode")) {
            result = openDirectUrl(((DirectURLBarCode) r).host, ((DirectURLBarCode) r).url, ((DirectURLBarCode) r).forceEncoding);
            return result;
        }
        if (formatName.equals("ShortCodeBarCode")) {
            result = openShortCode(((ShortCodeBarCode) r).code);
        }
        return result;
    }

    /**
     * Logs the message, then returns false without sending when isSmsAvailable reports no SMS
     * support; otherwise returns SmsSender's result.
     */
    public static boolean sendSms(String recipient, String body) {
        System.out.println("Sms to:" + recipient + " message:" + body);
        if (!isSmsAvailable()) return false;
        return SmsSender.send(recipient, body);
    }

    /**
     * Builds the update-check address on the installation server and returns
     * BarCodeDecoder.browseUrl's status code unchanged. Only lid is percent-encoded; the other
     * query values are inserted as they are.
     */
    public static final int fetchUpdateStatus() {
        String baseUrl = BarCodeDecoder.getProperty("Urls.InstallationServer") + BarCodeDecoder.getProperty("Urls.Name") + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.Update");
        String query = "?client=" + BarCodeDecoder.getProperty("General.Client") + "&lang=" + LanguageTable.decodeString("STR_LANGUAGE_CODE") + "&lid=" + urlEncode(BarCodeDecoder.getProperty("lid")) + "&ver=" + BarCodeDecoder.getProperty("MIDlet-Version");
        return BarCodeDecoder.browseUrl(baseUrl + query, true);
    }

    /**
     * Case-insensitive search that lowers both sides at each position. It returns the first match
     * at or after fromIndex, or -1 once the needle no longer fits, e.g. ("xVER=3", "ver=", 0)
     * gives 1.
     */
    protected static int indexOfIgnoreCase(String haystack, String needle, int fromIndex) {
        for (int i = fromIndex; i <= haystack.length() - needle.length(); i++) {
            String lowerNeedle = needle.toLowerCase();
            if (lowerNeedle.equals(haystack.substring(i, i + lowerNeedle.length()).toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks the version server for the newest version. It returns null when the reply is unusable
     * or anything throws, an empty string when the version is not newer than the running one, and
     * the new version as major.minor otherwise. In debug mode an equal version also counts as
     * newer.
     */
    public static final String getLatestVersion() {
        String result = null;
        try {
            String versionUrl = BarCodeDecoder.getProperty("Urls.InstallationServer") + BarCodeDecoder.getProperty("Urls.Name") + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.Version");
            String params = "client=" + BarCodeDecoder.getProperty("General.Client") + "&lang=" + LanguageTable.decodeString("STR_LANGUAGE_CODE") + "&lid=" + urlEncode(BarCodeDecoder.getProperty("lid")) + "&jmodel=" + urlEncode(BarCodeDecoder.deviceConfig.platform);
            String code = new HttpPoster(versionUrl, params).toString();
            if (code != null) {
                int verIndex = indexOfIgnoreCase(code, "ver=", 0);
                if (verIndex >= 0) {
                    // The version runs from after "ver=" up to the next "=", so a reply "ver=205="
                    // gives a length of 3. Without a later "=" the length goes negative and the
                    // result stays null.
                    int versionLength = indexOfIgnoreCase(code, "=", verIndex + "ver=".length()) - verIndex - "ver=".length();
                    // At least three digits are needed because the last two are read as the minor
                    // part.
                    if (versionLength > 2) {
                        String version = code.substring(verIndex + "ver=".length(), verIndex + "ver=".length() + versionLength);
                        // A non-numeric version throws NumberFormatException, which the catch
                        // turns into null.
                        int versionNumber = Integer.valueOf(version).intValue();
                        String currentVersion = BarCodeDecoder.getProperty("MIDlet-Version");
                        // A running version without a dot makes substring throw, which also ends
                        // in null.
                        int dotIndex = currentVersion.indexOf('.');
                        String major = currentVersion.substring(0, dotIndex);
                        String minor = currentVersion.substring(dotIndex + 1, currentVersion.length());
                        // versions are compared as major * 100 + minor
                        int currentNumber = Integer.valueOf(major).intValue() * 100 + Integer.valueOf(minor).intValue();
                        // Example: running 2.4 counts as 204, so a reply of 205 is newer; it is
                        // split into "2" and "05" and returned as 2.05.
                        if (versionNumber > currentNumber || (BarCodeDecoder.isDebugMode() && versionNumber == currentNumber)) {
                            String newMajor = version.substring(0, version.length() - 2);
                            String newMinor = version.substring(version.length() - 2, version.length());
                            result = newMajor + "." + newMinor;
                        } else result = "";
                    }
                }
            }
        } catch (Throwable e) {
            System.out.println("Executer.Update: " + e.toString());
        }
        return result;
    }

    /**
     * Same query as fetchUpdateStatus, but sent to the operational server with the Urls.News path.
     */
    public static final int fetchNews() {
        String baseUrl = BarCodeDecoder.getProperty("Urls.OperationalServer") + BarCodeDecoder.getProperty("Urls.Name") + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.News");
        String query = "?client=" + BarCodeDecoder.getProperty("General.Client") + "&lang=" + LanguageTable.decodeString("STR_LANGUAGE_CODE") + "&lid=" + urlEncode(BarCodeDecoder.getProperty("lid")) + "&ver=" + BarCodeDecoder.getProperty("MIDlet-Version");
        return BarCodeDecoder.browseUrl(baseUrl + query, true);
    }

    /**
     * Same query again, on the operational server with the Urls.MyStuff path.
     */
    public static final int fetchMyStuff() {
        String baseUrl = BarCodeDecoder.getProperty("Urls.OperationalServer") + BarCodeDecoder.getProperty("Urls.Name") + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.MyStuff");
        String query = "?client=" + BarCodeDecoder.getProperty("General.Client") + "&lang=" + LanguageTable.decodeString("STR_LANGUAGE_CODE") + "&lid=" + urlEncode(BarCodeDecoder.getProperty("lid")) + "&ver=" + BarCodeDecoder.getProperty("MIDlet-Version");
        return BarCodeDecoder.browseUrl(baseUrl + query, true);
    }

    public static boolean openUrl(String urlText) {
        String fullUrl = urlText;
        if (fullUrl.indexOf("://") < 0) {
            fullUrl = "http://" + fullUrl;
        }
        String url = "";
        // With a redirect path configured, the target goes, encoded, into the url parameter of the
        // redirect service; with an empty one the target is opened directly.
        if (BarCodeDecoder.getProperty("Urls.Redirect").length() > 0) {
            url = BarCodeDecoder.getProperty("Urls.OperationalServer") + BarCodeDecoder.getProperty("Urls.Name") + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.Redirect");
            String query = "?client=" + BarCodeDecoder.getProperty("General.Client") + "&lang=" + LanguageTable.decodeString("STR_LANGUAGE_CODE") + "&lid=" + urlEncode(BarCodeDecoder.getProperty("lid")) + "&ver=" + BarCodeDecoder.getProperty("MIDlet-Version") + "&url=" + urlEncode(fullUrl);
            url = url + query;
        } else url = fullUrl;
        return openLink(url);
    }

    /**
     * Percent-encodes every character except letters, digits and - _ . ! ~ * ' ( ), writing
     * lowercase hex; a null input gives null.
     */
    public static String urlEncode(final String u) {
        if (u == null) return null;
        String encoded = "";
        for (int i = 0; i < u.length(); i++) {
            final char c = u.charAt(i);
            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '-') || (c == '_') || (c == '.') || (c == '!') || (c == '~') || (c == '*') || (c == '\'') || (c == '(') || (c == ')')) {
                encoded = encoded + c;
                continue;
            }
            //! two hex digits for each byte of the character's UTF-8 form
            if (c >= 0x800) encoded = encoded + '%' + Integer.toHexString(0xe0 | (c >> 12)) + '%' + Integer.toHexString(0x80 | ((c >> 6) & 0x3f));
            else if (c >= 0x80) encoded = encoded + '%' + Integer.toHexString(0xc0 | (c >> 6));
            // For ASCII the 0x100 bit keeps a leading zero that substring(1) then drops: a space,
            // 0x20, gives 120 and so %20. For é (0xE9) the branch above writes %c3 and this line
            // writes %a9.
            encoded = encoded + '%' + Integer.toHexString(0x100 | (c >= 0x80 ? 0x80 | (c & 0x3f) : c)).substring(1);
        }
        return encoded;
    }

    /**
     * With forceEncoding the link is only the encoded url and host is ignored. Without it, the
     * encoded url is appended to a direct-URL page on host and the usual query follows.
     */
    public static boolean openDirectUrl(String host, String url, boolean forceEncoding) {
        String url2 = "";
        if (forceEncoding) {
            url2 = urlEncode(url);
        }
        if (!forceEncoding) {
            url = urlEncode(url);
            url2 = BarCodeDecoder.getProperty("Urls.OperationalServer") + host + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.DirectURL") + url;
            String query = "?client=" + BarCodeDecoder.getProperty("General.Client") + "&lang=" + LanguageTable.decodeString("STR_LANGUAGE_CODE") + "&lid=" + urlEncode(BarCodeDecoder.getProperty("lid")) + "&ver=" + BarCodeDecoder.getProperty("MIDlet-Version");
            url2 = url2 + query;
        }
        System.out.println("DirectURL=" + url2);
        return openLink(url2);
    }

    /**
     * Finds a resolver page for the short code, appends the query with the code added unencoded,
     * and opens the result through openLink.
     */
    public static boolean openShortCode(String shortCode) {
        String shortCodeBase = null;
        int prefixIndex = 0;
        // Checks ShortCodes.Prefix0, Prefix1 and so on until one is empty; the first prefix the
        // code starts with selects ShortCodes.Url.
        while (true) {
            String prefix = BarCodeDecoder.getProperty("ShortCodes.Prefix" + prefixIndex);
            if (prefix.length() == 0) break;
            if (!shortCode.startsWith(prefix)) {
                prefixIndex++;
                continue;
            }
            shortCodeBase = BarCodeDecoder.getProperty("ShortCodes.Url");
            break;
        }
        // With no prefix match, or an empty ShortCodes.Url, Urls.ShortCodeResolve is tried next.
        if ((shortCodeBase == null) || (shortCodeBase.length() == 0)) shortCodeBase = BarCodeDecoder.getProperty("Urls.ShortCodeResolve");
        if ((shortCodeBase == null) || (shortCodeBase.length() == 0)) {
            // the last digit of the code selects how many digits before it name the host
            String host = null;
            // Example: 9876543 ends in 3, so the three digits before it, 654, become the host.
            // Codes too short for their suffix, or ending in any other character, fall back to
            // Urls.Name.
            if (host == null) host = matchSuffix(shortCode, '1', 2);
            if (host == null) host = matchSuffix(shortCode, '3', 3);
            if (host == null) host = matchSuffix(shortCode, '5', 4);
            if (host == null) host = matchSuffix(shortCode, '7', 6);
            if (host == null) host = matchSuffix(shortCode, '9', 9);
            if (host == null) host = BarCodeDecoder.getProperty("Urls.Name");
            shortCodeBase = BarCodeDecoder.getProperty("Urls.OperationalServer") + host + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.Resolve");
        }
        String query = "?client=" + BarCodeDecoder.getProperty("General.Client") + "&lang=" + LanguageTable.decodeString("STR_LANGUAGE_CODE") + "&lid=" + urlEncode(BarCodeDecoder.getProperty("lid")) + "&ver=" + BarCodeDecoder.getProperty("MIDlet-Version") + "&code=" + shortCode;
        String shortCodeContact = shortCodeBase + query;
        System.out.println("shortcode to " + shortCodeContact);
        boolean result = openLink(shortCodeContact);
        return result;
    }

    /**
     * Returns the suffixLen characters just before the last one when the last character is
     * lastChar and at least suffixLen characters precede it; otherwise returns null.
     */
    private static String matchSuffix(String shortCode, char lastChar, int suffixLen) {
        int lastIndex = shortCode.length() - 1;
        if (lastIndex < suffixLen) return null;
        if (lastChar != shortCode.charAt(lastIndex)) return null;
        return shortCode.substring(lastIndex - suffixLen, lastIndex);
    }

    /**
     * Returns false for an empty recipient. Otherwise it texts the localized header, the install
     * page and the tailer, separated by spaces. Urls.Invite is used when set; otherwise the
     * install page is built from the installation server. Any throwable is logged and gives false.
     */
    public static boolean sendInvite(String recepient) {
        if (recepient.length() == 0) return false;
        try {
            String installUrl = BarCodeDecoder.getProperty("Urls.Invite");
            if ((installUrl == null) || (installUrl.length() == 0)) installUrl = BarCodeDecoder.getProperty("Urls.InstallationServer") + BarCodeDecoder.getProperty("Urls.Name") + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.Install");
            return sendSms(recepient, LanguageTable.decodeString("STR_DLG_PLEASE_LOOK_AT_HEADER") + " " + installUrl + " " + LanguageTable.decodeString("STR_DLG_PLEASE_LOOK_AT_TAILER"));
        } catch (Throwable e) {
            System.out.println("Excuter.Invite: " + e);
            return false;
        }
    }

    /**
     * Opens the link with BarCodeDecoder.browseUrl and maps its code. Code 1 is success; code 2
     * schedules a delay of Timing.Quit and then falls through to false; any other code gives
     * false.
     */
    protected static boolean openLink(String link) {
        System.out.println("going to " + link);
        switch(BarCodeDecoder.browseUrl(link, false)) {
            case 1:
                return true;
            case 2:
                // Timing.Quit must hold an integer, or Integer.valueOf throws
                // NumberFormatException to the caller.
                BarCodeDecoder.scheduleDelay(Integer.valueOf(BarCodeDecoder.getProperty("Timing.Quit")).intValue());
            default:
                return false;
        }
    }

    /**
     * Lowercases the number and adds tel: when missing, so 123 and TEL:123 both become tel:123.
     * The dial result maps as in openLink, with Timing.DialQuit for code 2.
     */
    public static boolean dialNumber(String number) {
        String number2 = number.toLowerCase();
        if (!number2.startsWith("tel:")) number2 = "tel:" + number2;
        switch(BarCodeDecoder.dialNumber(number2, false)) {
            case 1:
                return true;
            case 2:
                BarCodeDecoder.scheduleDelay(Integer.valueOf(BarCodeDecoder.getProperty("Timing.DialQuit")).intValue());
            default:
                return false;
        }
    }

    public static boolean handleText(String text) {
        return false;
    }

    public static boolean handleBinary(String data) {
        return false;
    }

    /**
     * Returns false when contacts are unavailable; otherwise passes the fields to
     * PimContacts.addContact in that method's own order and returns its result.
     */
    public static boolean addContact(String name, String nickName, String phoneAv, String phone, String email, String note, String company, String city, String address, String url) {
        System.out.println("Adding contact " + name);
        if (!isContactsAvailable()) return false;
        return PimContacts.addContact(name, nickName, phone, company, email, url, address, city, note);
    }

    //! The page a direct URL opens, without its query
    public static String formatDirectUrl(String host, String path) {
        // Unlike openDirectUrl, this adds the path without percent-encoding.
        return BarCodeDecoder.getProperty("Urls.OperationalServer") + host + BarCodeDecoder.getProperty("Urls.Domain") + BarCodeDecoder.getProperty("Urls.DirectURL") + path;
    }

    public static boolean handleEmail(String email) {
        return false;
    }

    /**
     * Trims the name and, when capitalizeFirst is set, uppercases its first character: " hello "
     * becomes Hello, and an all-blank name gives an empty string.
     */
    public static String capitalizeFirst(String name, boolean capitalizeFirst) {
        String name2 = name.trim();
        if (capitalizeFirst) if (name2.length() > 0) name2 = name2.substring(0, 1).toUpperCase() + name2.substring(1, name2.length());
        return name2;
    }

    /**
     * These checks return true unconditionally, so sendSms and addContact always go on to their
     * send and save calls.
     */
    public static boolean isNetworkAvailable() {
        return true;
    }

    public static boolean isSmsAvailable() {
        return true;
    }

    public static boolean isContactsAvailable() {
        return true;
    }

    public static boolean isEmailAvailable() {
        return true;
    }

    /**
     * Maps a format name to its localized menu label. Both URL kinds share STR_OPTIONS_URL, and an
     * unknown name gives null.
     */
    public static String getTypeLabel(String formatName) {
        String label = null;
        if (formatName.equals("BinBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_BINARY_CONTENT"); else if (formatName.equals("TextBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_TEXT"); else if (formatName.equals("NumberBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_NUMBER"); else if (formatName.equals("SMSBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_SMS"); else if (formatName.equals("EmailBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_EMAIL"); else if (formatName.equals("ContactBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_CONTACT_INFO"); else if (formatName.equals("URLBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_URL"); else if (formatName.equals("DirectURLBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_URL"); else if (formatName.equals("ShortCodeBarCode")) label = LanguageTable.decodeString("STR_OPTIONS_SHORT_CODE");
        return label;
    }
}
