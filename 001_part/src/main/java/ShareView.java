/*
 * Share screen offering two buttons, share history and share favourites, in an ItemSelector,
 * together with a back button, an optional command strip and a message. open builds and lays out
 * these widgets and returns false if anything throws. paint draws them over the base canvas, and
 * close hides them before the base close. Select closes the screen and hands off to
 * BarCodeDecoder.showShareHistory or showShareFavourites. The right soft key returns to the
 * options screen only while the back button is selected.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShareView extends ViewCanvas implements NamedScreen {

    public final String getName() {
        return "ShareView";
    }

    private PlainTextLabel backButton = null;
    protected TextSprite commandStrip = null;
    protected ItemSelector shareList = null;

    public ShareView(Display display) {
        super(display);
    }

    protected boolean hasTitleStrip() {
        return true;
    }

    protected String getIconName() {
        return "icons/invite_share.png";
    }

    /**
     * Resets the widget references first, so a failure part-way leaves the unbuilt widgets null,
     * and paint and close skip them.
     */
    public synchronized boolean open() {
        closed = false;
        commandStrip = null;
        shareList = null;
        String[] buttonItems = new String[]{
            LanguageTable.decodeString("STR_MENU_SHARE_HISTORY"),
            LanguageTable.decodeString("STR_MENU_SHARE_FAVOURITES")
        };
        try {
            // Create the commandStrip with the rightCommand
            backButton = createButton("STR_MENU_BACK");
            int contentBottom = getContentY() + getContentHeight();
            int commandStripHeight = 0;
            Image commandStripImage = loadImage(getScreenSizeClass(this), "command_strip.png", false);
            if (commandStripImage != null) {
                commandStrip = new TextSprite(commandStripImage);
                // The strip's top is placed 3 px lower than its image height would require, so it
                // reaches 3 px below the content bottom. The stored height drops those 3 px. For
                // example, if getHeightCopy returns the image's 30 px height, 27 px are reserved.
                commandStrip.setBounds(getContentX(), contentBottom - commandStripImage.getHeight() + 3, getContentWidth(), commandStripImage.getHeight());
                commandStrip.setAnchor(7);
                commandStrip.layout();
                commandStripHeight = commandStrip.getHeightCopy() - 3;
            }
            Image buttonOff = ViewCanvas.loadImage(getScreenSizeClass(this), "button_off.png", false);
            Image buttonOn = ViewCanvas.loadImage(getScreenSizeClass(this), "button_on.png", false);
            ButtonItem[] items = new ButtonItem[buttonItems.length];
            int contentHeightPart = getContentHeight();
            for (int index = 0; index < buttonItems.length; index++) {
                ButtonItem button = new ButtonItem(buttonItems[index], buttonOff, buttonOn);
                // With a strip and a button image, the two buttons get fixed y positions 212 and
                // 248. The other cases use y 230 with the remaining content height.
                if (commandStripHeight > 0) {
                    if (buttonOff != null) {
                        if (buttonItems.length == 2) {
                            if (index == 0) {
                                button.setBounds(25, 212, getContentWidth(), buttonOff.getHeight());
                            } else {
                                button.setBounds(25, 248, getContentWidth(), buttonOff.getHeight());
                            }
                        } else {
                            button.setBounds(25, 230, getContentWidth(), buttonOff.getHeight());
                        }
                        button.setAnchor(0);
                    } else {
                        button.setBounds(25, 230, getContentWidth(), contentHeightPart);
                        button.setAnchor(0);
                    }
                } else {
                    button.setBounds(25, 230, getContentWidth(), contentHeightPart);
                    button.setAnchor(0);
                }
                button.setTextAnchor(4);
                button.setLabelFont(getMediumFont());
                button.setFont(getSmallFont());
                button.setMarginX(0);
                button.setMarginY(0);
                button.setAnchor(0);
                button.layout();
                // Records how much content height lies above this button. The next button uses it
                // as its height only in the fallback layouts.
                contentHeightPart = button.getYCopy() - getContentY();
                items[index] = button;
            }
            shareList = new ItemSelector(items);
            shareList.setSelectedIndex(0);
            shareList.layout();
            if (commandStripHeight > 0) {
                contentBottom -= commandStripHeight;
            }
            showMessage(LanguageTable.decodeString("STR_DLG_SHARE"));
            // The message area ends above the reserved command-strip height so the text does not
            // run under the strip.
            message.setBounds(getContentX(), getContentY() - 3, getContentWidth(), getContentHeight() - commandStripHeight);
            message.setAnchor(4);
            addScrollArrows();
            repaint();
        } catch (Throwable t) {
            System.out.println("ShareView.Open: " + t);
            close();
            return false;
        }
        return true;
    }

    public void close() {
        if (backButton != null) {
            backButton.setVisible(false);
            backButton.layoutText();
        }
        if (shareList != null) {
            shareList.setFocused(false);
            shareList.layout();
        }
        if (commandStrip != null) {
            commandStrip.setVisible(false);
            commandStrip.layout();
        }
        super.close();
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (backButton != null) {
            backButton.paint(g);
        }
        if (commandStrip != null) {
            commandStrip.paint(g);
        }
        if (shareList != null) {
            shareList.paint(g);
        }
    }

    protected void onLeftSoftKey() {
    }

    protected void onRightSoftKey() {
        // Does nothing unless the back button reports itself selected. It then runs the base
        // handling before switching to the options screen.
        if ((backButton != null) && (backButton.isSelected())) {
            super.onRightSoftKey();
            BarCodeDecoder.showOptionsFromShare();
        }
    }

    protected void onSelect() {
        if (shareList != null) {
            // The selected index is read before close, which unfocuses and re-lays the list. Index
            // 0 opens history and any other index opens favourites.
            int selIdx = shareList.getSelectedIndex();
            close();
            if (selIdx == 0) {
                BarCodeDecoder.showShareHistory();
                return;
            }
            BarCodeDecoder.showShareFavourites();
        }
    }

    public void onUp() {
        if (shareList != null) {
            // The list is re-laid and repainted only when the selection actually moved.
            if (shareList.selectNext()) {
                shareList.layout();
                repaint();
            }
        }
    }

    public void onDown() {
        if (shareList != null) {
            if (shareList.selectPrevious()) {
                shareList.layout();
                repaint();
            }
        }
    }
}
