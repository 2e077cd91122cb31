/*
 * Shows a nine-option menu as an ItemRing of icon-and-text items, with select and back soft keys,
 * and makes the highlighted option blink. openMenu builds each option through createOption, sets
 * the ring to the requested index and starts the blink cycle. onTimer then toggles the ring's
 * enabled state and reschedules on a fresh one-shot Timer each round. Keys move the highlight,
 * jump to an option by digit or select it, and onSelect closes the view before opening the
 * matching BarCodeDecoder screen by ring index. blinkTimer is shared by startBlink, stopTimers and
 * onTimer, and the synchronized methods stop a stale timer callback from acting after close.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsView extends ViewCanvas implements NamedScreen, TimerCallback
{
    public final String getName() { return "OptionsView"; }

    /*
        Menu screen
    */
    protected PlainTextLabel selectSoftKey = null;
    protected PlainTextLabel backSoftKey = null;
    protected ItemRing menuList = null;
    /**
     * Holds the raw openMenu argument until getSelectedIndex refreshes it from menuList.
     */
    protected int selectedIndex = -1;

    private Timer blinkTimer = null;
    private TimerCallbackTask blinkTask = null;
    protected boolean blinkState = true; // toggled on every blink

    public OptionsView(Display display)
    {
        super(display);
    }
    
    /**
     * Builds the soft keys and all nine options, selects index and starts blinking. If any step
     * throws, it prints the error, closes the view and returns false. selectedIndex keeps the raw
     * argument in every case, even when it is out of range.
     */
    public synchronized boolean openMenu(int index)
    {
        selectedIndex = index;
        
        try
        {
            selectSoftKey = createButton("STR_MENU_SELECT");
            backSoftKey = createButton("STR_MENU_BACK");
            TextItem shareItem = createOption("STR_MENU_SHARE", "share_link.png", "share_link_on.png");
            TextItem historyItem = createOption("STR_MENU_HISTORY", "history.png", "history_on.png");
            TextItem shortCodeItem = createOption("STR_MENU_ENTER_SHORT_CODE", "type.png", "type_on.png");
            TextItem updatesItem = createOption("STR_MENU_CHECK_FOR_UPDATES", "updates.png", "updates_on.png");
            TextItem settingsItem = createOption("STR_MENU_SETTINGS", "settings.png", "settings_on.png");
            TextItem inviteItem = createOption("STR_MENU_INVITE_FRIEND", "invite.png", "invite_on.png");
            TextItem helpItem = createOption("STR_MENU_HELP", "help.png", "help_on.png");
            TextItem favouritesItem = createOption("STR_MENU_FAVOURITES", "favourites.png", "favourites_on.png");
            TextItem aboutItem = createOption("STR_MENU_ABOUT", "about.png", "about_on.png");

            // This order fixes each option's ring index: 0 updates, 1 invite, 2 short code, 3
            // history, 4 share, 5 favourites, 6 help, 7 settings, 8 about. onSelect, handleKey's
            // digit mapping and the icon anchors in createOption all rely on it, so a reorder must
            // change them together.
            TextItem[] items = new TextItem[]{updatesItem, inviteItem, shortCodeItem, historyItem, shareItem, favouritesItem, helpItem, settingsItem, aboutItem};
            
            menuList = new ItemRing(items, 3); 
            
            // Example: -1 or 9 both become 4, so the ring opens on Share.
            if (index < 0 || index >= items.length) index = 4; // Share

            menuList.setIndex(index);
            menuList.update();
                
            repaint();

            // Blinking starts only after the ring exists, because onTimer uses menuList without a
            // null check.
            startBlink();
            
            return true;
        }
        catch (Throwable ex)
        {
            System.out.println("OptionsView: " + ex.toString());
            close();
            return false;
        }
    }
    
    /**
     * Reads the live index from the ring once it exists, so the value follows navigation. Before
     * openMenu has built the ring, it returns the stored value.
     */
    public final int getSelectedIndex()
    {
        // get current highlighted index
        if (menuList != null) selectedIndex = menuList.getIndex();
        return selectedIndex;
    }

    /**
     * When every deviceConfig icon column and row is non-negative, the item sits at a fixed grid
     * cell from deviceConfig with anchor 0. Otherwise its bounds come from margins around the
     * content area and its anchor is its grid position, 0 to 8.
     */
    protected TextItem createOption(String stringKey, String normalIconFile, String activeIconFile)
    {
        Image normalIcon = null, activeIcon = null;
        String text = LanguageTable.decodeString(stringKey);
        
        try
        {
            // Icons load only when an active icon name is given. A load failure is printed and the
            // item is still built, with null icons, so one bad image does not stop the menu from
            // opening.
            if (activeIconFile != null)
            {
                normalIcon = loadImage(getScreenSizeClass(this), "menu/" + normalIconFile, true);
                activeIcon = loadImage(getScreenSizeClass(this), "menu/" + activeIconFile, true);
            }
        }
        catch (Throwable e)
        {
            System.out.println("OptionsView.CreateOption (" + activeIconFile + "): " + e.toString());
        }
        
        TextItem item = new TextItem(text, normalIcon, activeIcon);
        
        item.setFont(getSmallFont());
        item.setMode(0xFFFFFF); // text on icon
        
        item.setSelectedFont(getMediumFont());
        item.setTextColor(0xFFFFFF); // bottom text
        item.setBackgroundColor(0x000000);
        
        item.setDisabledColor(0xFFFFFF);
        
        item.setLimit(0);
        // Screen classes are width times height products, so 176*208 is 36608. Any class at or
        // above that gets layout mode 2, and smaller ones get mode 1.
        item.setLayoutMode(getScreenSizeClass(this) >= 176*208 ? 2 : 1);
        
        // based on the settings from BarCodeDecoder, we determine the location of each menu option 
        // by computing the size of the button and also by setting the location of each option.
        if (BarCodeDecoder.deviceConfig.tlIconX >= 0 && BarCodeDecoder.deviceConfig.tlIconY >= 0 &&
            BarCodeDecoder.deviceConfig.ccIconX >= 0 && BarCodeDecoder.deviceConfig.ccIconY >= 0 && 
            BarCodeDecoder.deviceConfig.briIconX >= 0 && BarCodeDecoder.deviceConfig.briIconY >= 0)
        {
            int left = 0, right = 0, top = 0, bottom = 0, offset = 0;
            
            switch (getScreenSizeClass(this))
            {
                case 176*208:
                    left = getContentWidth() >> 4;
                    top = getContentHeight() >> 6;
                    bottom = getContentHeight() >> 5;
                    offset = 6;
                    break;

                case 320*240:
                    left = getContentWidth() >> 4;
                    top = bottom = getContentHeight() >> 4;
                    offset = 10;
                    break;

                default:
                    if (getHeight() <= 128)
                    {
                        left = getContentWidth() >> 6;
                        top = -4;
                        bottom = 0;
                        offset = 4;
                    }
                    else
                    {
                        left = getContentWidth() >> 6;
                        top = getContentHeight() >> 6;
                        bottom = getContentHeight() >> 5;
                        offset = 2;
                    }
                    break;
            }
            
            // right and bottom end up holding the width and height of the item
            right = getContentWidth() - (left << 1);
            // Width is the content width less a margin on each side, and height is what remains
            // after the top and bottom margins and the offset. For a 176 by 208 content area:
            // width 176 - 2*11 = 154, height 208 - 3 - 6 - 6 = 193.
            bottom = getContentHeight() - top - bottom - offset;
            // The margins are dropped here. The position becomes the content origin, and each of
            // the nine known keys then replaces it with a deviceConfig column (tl, cc or bri X)
            // and row (tl, cc or bri Y). An unknown key stays at the content origin.
            left = getContentX();
            top = getContentY();
            
            // set in content area
            if (stringKey.equals("STR_MENU_CHECK_FOR_UPDATES")) { left = BarCodeDecoder.deviceConfig.tlIconX; top = BarCodeDecoder.deviceConfig.tlIconY; }
            else if (stringKey.equals("STR_MENU_INVITE_FRIEND")) { left = BarCodeDecoder.deviceConfig.ccIconX; top = BarCodeDecoder.deviceConfig.tlIconY; }
            else if (stringKey.equals("STR_MENU_ENTER_SHORT_CODE") || stringKey.equals("STR_MENU_ENTER_SHORT_CODE")) { left = BarCodeDecoder.deviceConfig.briIconX; top = BarCodeDecoder.deviceConfig.tlIconY; }
            
            else if (stringKey.equals("STR_MENU_HISTORY")) { left = BarCodeDecoder.deviceConfig.tlIconX; top = BarCodeDecoder.deviceConfig.ccIconY; }
            else if (stringKey.equals("STR_MENU_SHARE")) { left = BarCodeDecoder.deviceConfig.ccIconX; top = BarCodeDecoder.deviceConfig.ccIconY; }
            else if (stringKey.equals("STR_MENU_FAVOURITES")) { left = BarCodeDecoder.deviceConfig.briIconX; top = BarCodeDecoder.deviceConfig.ccIconY; } 

            else if (stringKey.equals("STR_MENU_HELP")) { left = BarCodeDecoder.deviceConfig.tlIconX; top = BarCodeDecoder.deviceConfig.briIconY; }
            else if (stringKey.equals("STR_MENU_SETTINGS")) { left = BarCodeDecoder.deviceConfig.ccIconX; top = BarCodeDecoder.deviceConfig.briIconY; }
            else if (stringKey.equals("STR_MENU_ABOUT")) { left = BarCodeDecoder.deviceConfig.briIconX; top = BarCodeDecoder.deviceConfig.briIconY; }
            
            item.setBounds(left, top, right, bottom);
            
            item.setAnchor(0);
            item.setOffset(offset);
        }
        else
        {
            int left = 0, right = 0, top = 0, bottom = 0, offset = 0;
            
            switch (getScreenSizeClass(this))
            {
                case 176*208:
                    left = getContentWidth() >> 4;
                    top = getContentHeight() >> 6;
                    bottom = getContentHeight() >> 5;
                    offset = 18;
                    break;

                case 320*240:
                    left = getContentWidth() >> 4;
                    top = bottom = getContentHeight() >> 4;
                    offset = 20;
                    break;

                default:
                    if (getHeight() <= 128)
                    {
                        left = getContentWidth() >> 6;
                        top = -4;
                        bottom = 0;
                        offset = 6;
                    }
                    else
                    {
                        left = getContentWidth() >> 6;
                        top = getContentHeight() >> 6;
                        bottom = getContentHeight() >> 5;
                        offset = 12;
                    }
                    break;
            }
            
            // right and bottom end up holding the width and height of the item
            right = getContentWidth() - (left << 1);
            // Sizing works as in the configured branch but with larger offsets. For a 176 by 208
            // content area the height is 208 - 3 - 6 - 18 = 181. Here the margins are added to the
            // content origin instead of being dropped.
            bottom = getContentHeight() - top - bottom - offset;
            left += getContentX();
            top += getContentY();
            
            item.setBounds(left, top, right, bottom);
            item.setOffset(offset);
        
            // map index to icon index
            
            int icon = 4;
            
            // Each anchor equals the option's index in openMenu's array. An unknown key keeps 4.
            if (stringKey.equals("STR_MENU_CHECK_FOR_UPDATES")) icon = 0;
            else if (stringKey.equals("STR_MENU_INVITE_FRIEND")) icon = 1;
            else if (stringKey.equals("STR_MENU_ENTER_SHORT_CODE") || stringKey.equals("STR_MENU_ENTER_SHORT_CODE")) icon = 2;
            
            else if (stringKey.equals("STR_MENU_HISTORY")) icon = 3;
            else if (stringKey.equals("STR_MENU_SHARE")) icon = 4;
            else if (stringKey.equals("STR_MENU_FAVOURITES")) icon = 5;

            else if (stringKey.equals("STR_MENU_HELP")) icon = 6;
            else if (stringKey.equals("STR_MENU_SETTINGS")) icon = 7;
            else if (stringKey.equals("STR_MENU_ABOUT")) icon = 8;
            
            item.setAnchor(icon);
        }
        
        return item;
    }

    /**
     * Timers stop first so no callback toggles the ring during teardown. menuList is deactivated
     * but not cleared, so onSelect can still read its index after calling close.
     */
    public synchronized void close()
    {
        stopTimers();
        
        if (selectSoftKey != null) { selectSoftKey.setVisible(false); selectSoftKey.layoutText(); }
        if (backSoftKey != null) { backSoftKey.setVisible(false); backSoftKey.layoutText(); }
        if (menuList != null) { menuList.setActive(false); menuList.update(); }
        
        super.close();
    }

    /**
     * Clearing blinkTimer makes any callback already in flight fail onTimer's identity check and
     * return without effect.
     */
    protected void stopTimers() 
    {
        if (blinkTimer != null) { blinkTimer.cancel(); blinkTimer = null; }
        if (blinkTask != null) { blinkTask.cancel(); blinkTask = null; }
    }    

    protected void startBlink() 
    {
        blinkTimer = new Timer();
        blinkTask = new TimerCallbackTask(blinkTimer, this);

        // One-shot delay: 1500 ms while the highlight is shown and 500 ms while hidden, so it is
        // visible three quarters of each 2-second cycle.
        blinkTimer.schedule(blinkTask, blinkState ? 1500 : 500);
    }    
    
    /**
     * Runs on the timer thread. Because it is synchronized with close and openMenu, it cannot
     * toggle the ring while they swap or stop the timer.
     */
    public synchronized void onTimer(Timer timer)
    {
        if (timer != blinkTimer) return; //! stopped by close or a key meanwhile
        // toggle FOCUS color between on and off
        stopTimers();
        
        blinkState = !blinkState; // blink
        menuList.setEnabled(blinkState);
        menuList.update();
        
        repaint();
        
        startBlink();
    }
    
    /**
     * Draws the base canvas first, then the soft keys and the ring over it. Each part is skipped
     * until openMenu has created it.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        
        if (selectSoftKey != null) selectSoftKey.paint(g);
        if (backSoftKey != null) backSoftKey.paint(g);
        
        if (menuList != null) menuList.paint(g);
    }

    /**
     * The left soft key acts as select.
     */
    protected void onLeftSoftKey()
    {
        onSelect();
    }

    /**
     * After the base handling, back returns to the scan screen. The End key is routed here as
     * well.
     */
    protected void onRightSoftKey()
    {
        super.onRightSoftKey();
        BarCodeDecoder.showScanAgain();
    }
    
    protected void onEndKey()
    {
        onRightSoftKey();
    }
    
    /**
     * Any key not handled elsewhere forces the highlight visible and restarts the cycle with the
     * long wait, so the highlight does not vanish while keys are being pressed.
     */
    protected void onOtherKey()
    {
        // keep focus on selected option
        stopTimers();
        
        blinkState = true;
        menuList.setEnabled(blinkState);
        menuList.update();
        
        repaint();
        
        startBlink();
    }

    /**
     * Closes first, so the blink timer is stopped before the next screen opens. History and
     * favourites clear shareMode and Share sets it. Every other option leaves it unchanged.
     */
    protected void onSelect()
    {
        close();
        
        switch (menuList.getIndex()) // based on selected option
        {
            case 0:
                BarCodeDecoder.showUpdates();
                break;
                
            case 1:
                BarCodeDecoder.showInvite();
                break;

            case 2:
                BarCodeDecoder.showManual();
                break;

            case 3:
                BarCodeDecoder.shareMode = false;
                BarCodeDecoder.showHistoryResults();
                break;

            case 4:
                BarCodeDecoder.shareMode = true;
                BarCodeDecoder.showShare();
                break;

            case 5:
                BarCodeDecoder.shareMode = false;
                BarCodeDecoder.showFavourites();
                break;
            
            case 6:
                BarCodeDecoder.showHelp();
                break;

            case 7:
                BarCodeDecoder.showSettings();
                break;

            case 8:
                BarCodeDecoder.showAbout();
                break;
        }
    }

    /**
     * Digit keys select at once: the key code minus KEY_NUM0 minus one gives the ring index. So
     * KEY_NUM1 opens updates (0) and KEY_NUM5 opens share (4). KEY_NUM0 and all other keys go to
     * the base handler.
     */
    protected void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_NUM1: // jump to selected option (1..9)
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                
                menuList.setIndex(keyCode - Canvas.KEY_NUM0 - 1); 
                onSelect();
                break;
                
            default:
                super.handleKey(keyCode);
                break;
        }
    }

    /**
     * Up and down use prev and next, and left and right use the wrapping calls. Each repaints only
     * when the ring call returns true.
     */
    protected void onUp()
    {
        super.onUp();
        
        if (menuList.prev())
        {
            menuList.update();
            repaint();
        }
    }

    protected void onDown()
    {
        super.onDown();
        
        if (menuList.next())
        {
            menuList.update();
            repaint();
        }
    }

    protected void onLeft()
    {
        super.onLeft();
        
        if (menuList.retreatWrap())
        {
            menuList.update();
            repaint();
        }
    }
    
    protected void onRight()
    {
        super.onRight();
        
        if (menuList.advanceWrap())
        {
            menuList.update();
            repaint();
        }
    }
 
    /**
     * Overrides the base canvas hook with the device-specific background offset from deviceConfig.
     */
    protected int getBackgroundOffset() 
    { 
        return BarCodeDecoder.deviceConfig.bgOffset; 
    }
}
