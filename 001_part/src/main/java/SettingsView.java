/*
 * Builds a settings screen that lets the user change the audio and history options in an
 * AppSettings object, using soft-key labels and a scrolling panel of choosers. open() creates
 * every widget, preselects each chooser from the stored settings and records the starting audio
 * and history values. Key handlers then move through the panel, and the select key switches edit
 * mode on and off, swapping which soft keys are shown. The back soft key writes the chooser values
 * into the settings. If edit mode is still active, it puts back the values saved at the last edit
 * toggle and shows the settings again. The settings object and the two saved values are the state
 * shared between open, onSelect and onRightSoftKey.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class SettingsView extends ViewCanvas implements NamedScreen {

    public final String getName() { return "SettingsView";}

    /**
     * Soft-key labels: save and cancel start hidden and unfocusable, and onSelect toggles them
     * against edit and back as edit mode changes.
     */
    protected PlainTextLabel saveButton = null;
    protected PlainTextLabel backButton = null;
    protected PlainTextLabel cancelButton = null;
    protected PlainTextLabel editButton = null;

    /**
     * One chooser per setting, each built in open() from localized labels paired with the integer
     * codes stored in AppSettings.
     */
    protected Chooser languageList = null;
    protected Chooser audioList = null;
    protected Chooser historyList = null;
    protected Chooser onlineList = null;
    protected Chooser scanModeList = null;
        
    protected ListPanel optionPanel = null;
    /**
     * Held by reference and changed in place by onRightSoftKey, so the caller sees the new values
     * without any copy being returned.
     */
    protected AppSettings settings = null;

    protected WrappedTextBox headerLabel = null;

    /**
     * Audio and history values taken at open and whenever edit mode is left; onRightSoftKey writes
     * them back to discard the edits made since.
     */
    private int savedAudio = 0;
    private int savedHistory = 0;

    public SettingsView(Display parentDisplay) {
        super(parentDisplay);
    }

    /**
     * Returns true once every widget is built; any Throwable is logged and triggers close(), which
     * null-checks each widget because the failure can happen partway through, and the method then
     * returns false.
     */
    public synchronized boolean open(AppSettings settings) {

        this.settings = settings;
        try {
            backButton = createButton("STR_MENU_BACK");
            saveButton = createButton("STR_MENU_SAVE");
            saveButton.setVisible(false);
            saveButton.setFocusable(false);
            cancelButton = createButton("STR_MENU_CANCEL");
            cancelButton.setVisible(false);
            cancelButton.setFocusable(false);
            editButton = createButton("STR_MENU_EDIT");

            TextSprite downImage = new TextSprite(
                loadImage(
                this.getScreenSizeClass(this),"down.png",true));
            // The down arrow gets the content area plus the soft-key strip as its bounds, so its
            // anchor places it relative to that larger box.
            downImage.setBounds(
                getContentX(),
                getContentY(),
                getContentWidth(),
                getContentHeight() + getSoftKeyHeight());
            downImage.setAnchor(7);
            downImage.layout();
            TextSprite upImage = new TextSprite(
                loadImage(
                this.getScreenSizeClass(this),"up.png",true));
            // The up arrow's box is shortened by the down arrow's height, which keeps the two
            // arrows from overlapping.
            upImage.setBounds(
                getContentX(),
                getContentY(),
                getContentWidth(),
                getContentHeight() + getSoftKeyHeight() - downImage.getHeightCopy());
            upImage.setAnchor(7);
            upImage.layout();

            // create language dialog
            String[] languageNames = BarCodeDecoder.getLanguageNames();
            // Slot 0 is a "default" entry with value 0, so the real language names move up by one;
            // with three names the values become 0,1,2,3.
            String [] languageLabels = new String[languageNames.length + 1];
            int [] languageValues = new int[languageNames.length + 1];
            languageLabels[0] = LanguageTable.decodeString("STR_SETTINGS_LANGUAGE_DEFAULT");
            languageValues[0] = 0;
            for (int idx = 0; idx < languageNames.length; ++idx) {
                languageLabels[idx + 1] = languageNames[idx];
                languageValues[idx + 1] = idx + 1;
            }
            this.languageList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_LANGUAGE"), languageLabels, languageValues);
            // The stored id is shifted by one to match those values: languageId 2 selects value 3,
            // the third name, and languageId -1 selects the default entry.
            this.languageList.selectByValue(settings.languageId + 1);  // Real langs start at 1

            languageList.setTitle(LanguageTable.decodeString("STR_DLG_SETTINGS_LANGUAGE_HEADER"));

            // create audio dialog
            if (BarCodeDecoder.deviceConfig.supportsAudio) {
                String [] audioLabels = {
                    LanguageTable.decodeString("STR_SETTINGS_AUDIO_OFF"), 
                    "Abracadabra", "Borealis", "Catalyst", "Contact", "Firebrand", "Katmandu"
                    }; 
                int [] audioValues = {  0, 1, 2, 3, 4, 5, 6 };    
                audioList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_AUDIO"), audioLabels, audioValues);
            } else {
                String [] audioLabels = {
                    LanguageTable.decodeString("STR_SETTINGS_AUDIO_OFF")
                    };
                int [] audioValues = {  0 };
                audioList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_AUDIO"), audioLabels, audioValues);
            }
            audioList.selectByValue(settings.audioMode);
            audioList.setTitle(LanguageTable.decodeString("STR_DLG_SETTINGS_AUDIO_HEADER"));
            // The chooser's resolved selection is stored, not settings.audioMode itself, so a
            // cancel restores what the chooser actually showed.
            savedAudio = audioList.getSelectedValue();

            // create history dialog
            String [] historyLabels = {
                LanguageTable.decodeString("STR_SETTINGS_HISTORY_YES"), 
                LanguageTable.decodeString("STR_SETTINGS_HISTORY_NO")
                }; 
            // "Yes" is listed first but stored as 1, so the list order and the stored values are
            // reversed.
            int [] historyValues = {  1, 0 }; 
            historyList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_KEEP_HISTORY"), historyLabels, historyValues);
            historyList.selectByValue(settings.historyMode);
            historyList.setTitle(LanguageTable.decodeString("STR_DLG_SETTINGS_KEEP_HISTORY_HEADER"));
            savedHistory = historyList.getSelectedValue();

            // create go online dialog
            if (BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing || BarCodeDecoder.isOneActionAndClose()) {
                String [] onlineLabels = {
                    LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE_CONFIRM_QUIT"), 
                    LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE_NO_CONFIRM_QUIT")
                    };
                int [] onlineValues = {   0, 1  };
                onlineList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE"), onlineLabels, onlineValues);
            } else {
                String [] onlineLabels = {
                    LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE_CONFIRM_QUIT"),
                    LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE_NO_CONFIRM_QUIT"),
                    LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE_CONFIRM"),
                    LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE_NO_CONFIRM")
                    };
                int [] onlineValues = {  0, 1, 2, 3 };
                onlineList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_GOING_ONLINE"), onlineLabels, onlineValues);
            }
            onlineList.selectByValue(settings.goOnline);
            onlineList.setTitle(LanguageTable.decodeString("STR_DLG_SETTINGS_GOING_ONLINE_HEADER"));
            
            // create scanmode dialog
            if (BarCodeDecoder.isContinuousEnabled()) {
                if (BarCodeDecoder.isCloseupEnabled()) {
                    String [] scanmodeLabels = {
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_NORMAL"), 
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_CLOSEUP"),
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_CONTINUOUS")
                        }; 
                    int [] scanmodeValues = { 0, 1, 2 }; 
                
                    scanModeList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_SCANMODE"), scanmodeLabels, scanmodeValues);
                } else {
                    String [] scanmodeLabels = {
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_NORMAL"), 
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_CONTINUOUS")
                        }; 
                    int [] scanmodeValues = { 0, 2 }; 
             
                    scanModeList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_SCANMODE"), scanmodeLabels, scanmodeValues);
                }
            } else {
                if (BarCodeDecoder.isCloseupEnabled()) {
                    String [] scanmodeLabels = {
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_NORMAL"), 
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_CLOSEUP")
                        }; 
                    int [] scanmodeValues = { 0, 1 }; 
                    
                    scanModeList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_SCANMODE"), scanmodeLabels, scanmodeValues);
                } else {
                    String [] scanmodeLabels = {
                        LanguageTable.decodeString("STR_SETTINGS_SCANMODE_NORMAL")
                        }; 
                    int [] scanmodeValues = { 0 }; 
                    
                    scanModeList = new Chooser(LanguageTable.decodeString("STR_SETTINGS_SCANMODE"), scanmodeLabels, scanmodeValues);
                }
            }
            scanModeList.selectByValue(settings.scanMode);
            scanModeList.setTitle(LanguageTable.decodeString("STR_DLG_SETTINGS_SCANMODE_HEADER"));

            // general header label
            int headerY = getContentY();
            int headerHeight = getContentHeight();

            // The header is built only for a non-empty string; when it is absent, the panel keeps
            // the whole content height.
            String headerText = LanguageTable.decodeString("STR_DLG_SETTINGS_HEADER");
            if (headerText != null && headerText.length() > 0) {
                headerLabel = new WrappedTextBox(headerText);
                headerLabel.setFont(getSmallFont());
                headerLabel.setWordWrap(true);
                headerLabel.setUnderlined(true);
                headerLabel.setTextColor(16777215);
                headerLabel.setHighlightColor(16777215);

                // Inset 10 pixels on each side and capped at three small-font lines; the wrapped
                // text height is then taken from the layout.
                headerLabel.setBounds(getContentX() + 10, headerY, getContentWidth() - 20, 3 * getSmallFont().getHeight());
                headerLabel.setAnchor(4);
                headerLabel.layoutText();

                // The panel starts below the header's laid-out text and loses the same height,
                // e.g. a 20-pixel header on a 200-pixel content area leaves 180 pixels from Y+20.
                headerY += headerLabel.getTextHeight();
                headerHeight -= headerLabel.getTextHeight();
            }

            // create panel for editing
            Chooser editableLists[] = {
                audioList,
                historyList
                };

            this.optionPanel = new ListPanel(editableLists);
            
            optionPanel.setBounds(getContentX(), headerY, getContentWidth(), headerHeight);
            optionPanel.setSpacing(10);
            // Clipping covers the full content area, not just the panel's own box below the
            // header.
            optionPanel.setClipBounds(getContentX(), getContentY(), getContentWidth(), getContentHeight());
            optionPanel.setAnchor(0);
            optionPanel.setTitleFont(getMediumFont());
            optionPanel.setValueFont(getSmallFont());
            optionPanel.setTextColor(16777215);
            optionPanel.setBackgroundColor(0);
            optionPanel.setHighlightColor(16777215);
            optionPanel.setHighlightColor(16777215);
            optionPanel.setSelectedFont(getMediumFont());
            optionPanel.setArrows(upImage, downImage);
            optionPanel.layoutText();

            repaint();

            return true;
        } catch (Throwable e) {
            System.out.println("SettingsView.Open: " + e.toString());
            close();
        }
        return false;
    }

    /**
     * Hides each widget and lays it out again before the base class closes; widgets never created
     * in a failed open are skipped.
     */
    public void close() {
        if (backButton != null) {
            backButton.setVisible(false);
            backButton.layoutText();
        }

        if (saveButton != null) {
            saveButton.setVisible(false);
            saveButton.layoutText();
        }

        if (cancelButton != null) {
            cancelButton.setVisible(false);
            cancelButton.layoutText();
        }

        if (editButton != null) {
            editButton.setVisible(false);
            editButton.layoutText();
        }

        if (optionPanel != null) {
            optionPanel.setVisible(false);
            optionPanel.layoutText();
        }

        if (headerLabel != null) {
            headerLabel.setVisible(false);
            headerLabel.layoutText();
        }

        super.close();
    }

    /**
     * The base screen is drawn first and then each widget in order, so the header is painted over
     * anything the panel draws beneath it.
     */
    public void paint(Graphics g) {
        super.paint(g);

        if (backButton != null) {
            backButton.paint(g);
        }

        if (saveButton != null) {
            saveButton.paint(g);
        }

        if (cancelButton != null) {
            cancelButton.paint(g);
        }

        if (editButton != null) {
            editButton.paint(g);
        }

        if (optionPanel != null) {
            optionPanel.paint(g);
        }

        if (headerLabel != null) {
            headerLabel.paint(g);
        }

        if (headerLabel != null && headerLabel.isFocusable()) {
            int right = headerLabel.getX() + headerLabel.getWidth();
            headerLabel.getY();
            int bottom = headerLabel.getY() + headerLabel.getHeight();
        }
    }

    /**
     * Runs only while the back label is visible; the base handler is called before the chooser
     * values are copied into the settings.
     */
    protected void onRightSoftKey() {
        if (backButton != null && backButton.isVisible()) {
            super.onRightSoftKey();

            try {
                settings.audioMode = audioList.getSelectedValue();
                settings.historyMode = historyList.getSelectedValue();

            } catch (Throwable e) {
                System.out.println("SettingsView.OnLeft: " + e);
            }

            // go back
            if (cancelButton.isFocusable()) {
                settings.audioMode = savedAudio;
                settings.historyMode = savedHistory;
                BarCodeDecoder.showSettingsAgain();
                return;
            }

            // Reached only outside edit mode, after the chooser values have already been written
            // into settings.
            BarCodeDecoder.refreshLanguageAndHistory();
        } else if (backButton == null) 
            System.out.println("******* back is null");
        else
            System.out.println("******* back not enabled");
    }

    /**
     * Edit is visible outside edit mode and save inside it, so either key goes to onSelect and
     * toggles the mode.
     */
    protected void onLeftSoftKey() {
        if (editButton != null && editButton.isVisible()) {
            onSelect();
            return;
        } 
        
        if (saveButton != null && saveButton.isVisible()) {
            onSelect();
            return;
        }
    }

    /**
     * The panel reports whether the move changed anything, and layout and repaint run only in that
     * case.
     */
    protected void onDown() {
        if (optionPanel != null && optionPanel.moveDown()) {
            optionPanel.layoutText();
            repaint();
        }
    }

    protected void onUp() {
        if (optionPanel != null && optionPanel.moveUp()) {
            optionPanel.layoutText();
            repaint();
        }
    }

    /**
     * Left and right are routed to the panel, which decides whether they change a value or do
     * nothing in the current mode.
     */
    protected void onLeft() {
        if (optionPanel != null && optionPanel.moveLeft()) {
            optionPanel.layoutText();
            repaint();
        } 
    }

    protected void onRight() {
        if (optionPanel != null && optionPanel.moveRight()) {
            optionPanel.layoutText();
            repaint();
        } 
    }

    protected void onSelect() {
        // Nothing changes unless the panel reports that the edit state flipped.
        if (optionPanel != null && optionPanel.toggleEdit()) {

            // Leaving edit mode acts as save: the current choices become the new baseline that a
            // later cancel restores.
            if (!optionPanel.isEditing()) {
                savedAudio = audioList.getSelectedValue();
                savedHistory = historyList.getSelectedValue();
            }

            optionPanel.layoutText();

            // Edit is shown only outside edit mode, while save and cancel are enabled only inside
            // it; back and the header lose focus while editing.
            if (editButton != null) {
                editButton.setVisible(!optionPanel.isEditing());
                editButton.setFocusable(!optionPanel.isEditing());
            }

            if (backButton != null) {
                backButton.setFocusable(!optionPanel.isEditing());
            }

            if (cancelButton != null) {
                cancelButton.setFocusable(optionPanel.isEditing());
            }

            if (saveButton != null) {
                saveButton.setVisible(optionPanel.isEditing());
                saveButton.setFocusable(optionPanel.isEditing());
            }

            if (headerLabel != null) {
                headerLabel.setFocusable(!optionPanel.isEditing());
            }

            // The icon is reloaded after the toggle because it depends on the new edit state and
            // the selected row.
            this.loadIcon(getIconName());
            repaint();
        }
    }

    /**
     * In edit mode the icon follows the selected panel row (0 audio, 1 history); any other index
     * or non-edit state uses the general settings icon.
     */
    protected String getIconName() {
        if (optionPanel != null && optionPanel.isEditing()) {
            switch (optionPanel.getSelectedIndex()) {
                case 0:
                    return "icons/sound-settings.png";
                case 1:
                    return "icons/history-settings.png";
                default:
                    break;
            }
        } 
        return "icons/settings.png";
    }

    protected boolean hasIconBorder() { return true; };

    protected boolean hasTitleStrip() { return false; }; 

    protected int getMarginX() { return 0; };

}
