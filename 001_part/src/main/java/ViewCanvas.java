/*
 * A full-screen canvas that the application's views build on: it lays out a title band, an
 * optional icon, a content area and a soft key bar, and paints them over a background image. The
 * constructor makes the canvas current, then loads its images through the static loadImage. That
 * method searches size-class resource directories from the screen's own class down to the
 * smallest, and shares a cache of hits and a list of misses across all views. keyPressed turns raw
 * key codes, game actions, device-configured codes and key names into on* hooks, which subclasses
 * override; by default these either close the view or fall through to onOtherKey. An optional
 * WrappedTextBox message is painted over the content and scrolled by the up and down keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for all view classes. Handles background and softkey images as well
 * as scaling among the screen resolutions
 */
public class ViewCanvas extends Canvas implements NamedScreen
{
    // frequently used fonts (some views use others)
    public static final Font largePlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font defaultBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Fixed name reported through NamedScreen.
     */
    public String getName() { return "View"; }
    
    /**
     * Drawn at backgroundX/backgroundY with the anchors chosen by loadBackground; null means only
     * the black fill shows.
     */
    protected Image backgroundImage = null;
    /**
     * When present, its height (plus the strip's) is the title height used by all layout methods.
     */
    protected Image titleImage = null;
    protected Image headerImage = null;
    /**
     * Drawn directly below titleImage, and counted in the title height, only when hasTitleStrip()
     * is true.
     */
    protected Image titleStripImage = null;
    /**
     * When present, its height replaces the fixed soft key bar height.
     */
    protected Image softKeyBarImage = null;
    /**
     * While non-null it is painted over the content, and onUp/onDown scroll it.
     */
    protected WrappedTextBox message = null;    // transient popup text elements - text or scrollable text
    protected String title = null;    // transient title for the view - shown instead of titleImage
    
    /**
     * Position and anchors for backgroundImage; loadBackground resets them to the bottom-right
     * corner and centres an axis when the image is smaller than the screen.
     */
    protected int backgroundX = 0;
    protected int backgroundAnchorX = Graphics.LEFT;
    protected int backgroundY = 0;
    protected int backgroundAnchorY = Graphics.TOP;
    /**
     * Set by close(); keyPressed then ignores every key, though keyReleased still reaches onKeyUp.
     */
    protected boolean closed = false;
    
    // shared image cache to save memory
    protected static Vector imageCache =
        new Vector();
    // shared list for which images we don't have (saves looking in
    // a jar that has no images of that type)
    protected static Vector missingImages =
        new Vector();
    
	/**
	 * Static, so one value applies to the title text of every view.
	 */
	protected static int titleColor = 0xFFFFFF;
    /**
     * Optional sprite below the title; its height, plus 2 when hasIconBorder(), pushes the content
     * area down.
     */
    protected TextSprite icon = null;
    protected String subtitle = null;
    
    /**
     * Creates a new instance of View
     * @param display
     */
    protected ViewCanvas(Display display)
    {
        // Full-screen mode and setCurrent come before loading, because the loads and layout query
        // getWidth/getHeight and the title height.
        BarCodeDecoder.collectGarbage();      
		setFullScreenMode(true);
        display.setCurrent(this);
        // Loading holds the same lock as paint and the key handlers, so neither sees half-loaded
        // images.
        synchronized(this)
        {
            // These hooks run inside the super constructor, before any subclass field
            // initialisers, so overrides must not depend on subclass fields.
            loadBackground(hasTitle());
            // Loaded after the background because the icon's bounds use getTitleHeight(), which
            // depends on titleImage.
            loadIcon(getIconName());
        }
    }
    
    public synchronized void close()
    {
        closed = true;
        // Deactivating the popup text before the final repaint stops it from reacting further.
        if (message != null)
        {
            message.setActive(false);
        }
        BarCodeDecoder.collectGarbage();
        repaint();
    }
    
    protected synchronized void paint(Graphics g)
    {
        // A repaint whose clip is exactly the title band at the origin, as showTitleText requests,
        // redraws only the title and skips everything below it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (clipX == 0 && clipY == 0 &&
            clipWidth == getWidth() && clipHeight == getTitleHeight())
        {
            paintTitle(g);
            return;
        }
        try{            
			// The whole screen is cleared first because the background may be smaller than the
			// screen and centred, leaving uncovered borders.
			g.setColor(0);
			g.fillRect(0,0,getWidth(),getHeight());                        
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, backgroundX, backgroundY, backgroundAnchorX | backgroundAnchorY);
            }
            // Order matters: title, soft keys, message, then icon, with each later layer drawn
            // over the earlier ones.
            paintTitle(g);
			paintSoftKeys(g);
            if (message != null)
            {
                message.paint(g);
            }
            if (icon != null)
            {
                icon.paint(g);
                // Both border lines start at x = 0, since getContentX() equals getMarginX(). They
                // sit at y = title height + icon height and one pixel lower, which are the 2 extra
                // rows that getIconHeight adds.
                if (hasIconBorder())
                {
                    int y = getTitleHeight()+icon.getHeightCopy();
                    g.setColor(0x33);
                    g.drawLine(getContentX()-getMarginX(), y,
                        getWidth(), y);
                    g.setColor(0x6699CC);
                    g.drawLine(getContentX()-getMarginX(), y+1,
                        getWidth(), y+1);
                }
            }
        }
        catch(Throwable t)
        {
            // Errors are logged and swallowed so that a drawing failure does not escape paint.
            System.out.println("View.paint: "+t.toString());
        }
    }
    
    protected void paintSoftKeys(Graphics g)
    {
		if (softKeyBarImage !=null){
			// getContentY() + getContentHeight() works out to height - getSoftKeyHeight() -
			// getExtraBottom(), so the bar image sits just above any extra bottom space.
			g.drawImage(softKeyBarImage, 0, getContentY()+getContentHeight(), Graphics.TOP|Graphics.LEFT); 			
			return;
		}
		// Without a bar image, the bottom getSoftKeyHeight() rows are filled black.
		g.setColor(0);
		g.fillRect(0,getHeight() - getSoftKeyHeight(),getWidth(),getSoftKeyHeight());
    }

    protected void paintTitle(Graphics g)
    {
        // Title text is drawn only when a title was set and the device configuration allows it;
        // otherwise the title image is used.
        if (title != null && BarCodeDecoder.deviceConfig.showTitleText)
        {
            try{
                // instead of title image, draw this
                g.setColor(0);
                g.fillRect(0,0,getWidth(),getTitleHeight());
				if(headerImage != null){
                
					g.drawImage(headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
				}
				else{
					g.setColor(0);
					g.fillRect(0,0,getWidth(),getTitleHeight());
				}                
                g.setColor(titleColor);
                g.setFont(getTitleFont());
                // Centres the text: with a width of 240 and a string 100 wide, x = 70. A string
                // wider than the screen gets a negative x and is clipped on both sides.
                int x = (getWidth() - getTitleFont().stringWidth(title)) >> 1;
                int y = (getTitleHeight() - getTitleFont().getHeight()) >> 1;
                g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
            }
            catch(Throwable t)
            {
                System.out.println("View.DrawTitle: "+t.toString());
            }
        }
        else
        {
            // With no title image and no title text, nothing is drawn in the title band here.
            if (titleImage != null)
            {
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (hasTitleStrip() && titleStripImage != null)
                {
                    g.drawImage(titleStripImage, 0, titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }		
    }
    
    protected void showTitleText(String title)
    {
        // show text instead of an image in titlebar
        this.title = title;
        // Repaints only the title band, which paint recognises and handles with paintTitle alone.
        repaint(0, 0, getWidth(), getTitleHeight());
    }
    
    /**
     * Generic button creation.
     *
     * @param label string key of the button label
     */
    protected PlainTextLabel createButton(String label)
    {
        int MARGIN_Y;
        int MARGIN_X;

        // Margins depend on the size class; only class 36608 scales the vertical margin, and every
        // other class, including 20480 and 146432, takes the default branch.
        switch(getScreenSizeClass(this))
        {
            case 36608:
                // With a height of 208, for example, MARGIN_Y = 208 >> 6 = 3.
                MARGIN_Y = getHeight()>>6;
                MARGIN_X = getWidth()>>5;
                break;
            case 76800:
            default:
                MARGIN_Y = 4;
                MARGIN_X = getWidth()>>5;
        }

        // label is a string key that LanguageTable decodes into the shown text. The bounds cover
        // the whole screen minus the margins on each side, and the anchor then places the text
        // within them.
        PlainTextLabel button = new PlainTextLabel(LanguageTable.decodeString(label));
        button.setTextColor(0xFFFFFF);
        button.setBackgroundColor(0);
        button.setHighlightColor(0xFFFFFF);
        button.setBounds(MARGIN_X, MARGIN_Y, 
            getWidth() - (MARGIN_X<<1), getHeight() - (MARGIN_Y<<1));
        // The anchor code passed to setAnchor is chosen by label key. Keys not listed keep 4, and
        // because the checks are independent, the last matching check decides.
        int margin = 4;
        if(label.equals("STR_MENU_SNAPSHOT"))
        {
            margin = 6;
        }
        if(label.equals("STR_MENU_OPTIONS"))
        {
            margin=6;
        }
        if(label.equals("STR_DLG_DELETE"))
        {
            margin=6;
        }
        if(label.equals("STR_MENU_RESUME"))
        {
            margin=6;
        }
        if(label.equals("STR_MENU_EXIT"))
        {
            margin=8;
        }
        if(label.equals("STR_MENU_DEBUG"))
        {
            margin=8;
        }
        if(label.equals("STR_MENU_BACK"))
        {
            margin=8;
        }
        if(label.equals("STR_MENU_CANCEL"))
        {
            margin=8;
        }
        if(label.equals("STR_MENU_CLEAR"))
        {
            margin=8;
        }
        if(label.equals("STR_MENU_OK"))
        {
            margin=6;
        }
        if(label.equals("STR_MENU_EDIT"))
        {
            margin=6;
        }
        if(label.equals("STR_MENU_SAVE"))
        {
            margin=6;
        }
        if(label.equals("STR_MENU_SELECT"))
        {
            margin=6;
        }
        if(label.equals("STR_MENU_OPTIONS"))
        {
            margin=6;
        }
        if(label.equals("STR_MENU_MORE")){
            margin=6;
        }
        if(label.equals("STR_MENU_FAVOURITE")){
            margin=6;
        }
        if(label.equals("STR_MENU_USE")){
            margin=6;
        }
        if(label.equals("STR_OPTIONS_OPTIONS")){
            margin=6;
        }
        if(label.equals("STR_MENU_SCAN")){
            margin=7;
        }
       
        button.setAnchor(margin);
                
        button.setFont(getItemFont());
        // STR_MENU_SCAN is the only label that gets the hint font instead of the item font.
        if(label.equals("STR_MENU_SCAN"))
            button.setFont(getHintFont());

        // Layout runs last so that it measures with the final font and anchor.
        button.layoutText();
        return button;
    }
    
    /** Paints full screen message text */
    protected void paintMessage(String messageText, Graphics graphics)
    {
        // Builds a fresh box on each call and paints it straight away, leaving the message field
        // untouched; no arrow sprites are attached.
        WrappedTextBox text = new WrappedTextBox(messageText);
        text.setFont(getMessageFont());
        text.setWordWrap(true);
        text.setScrollArrowsVisible(true);
        text.setEnabled(false);
        text.setBackgroundColor(0x072052);
        text.setTextColor(0xFFFFFF);
        text.setUnderlined(true);
        text.setLineSpacing(1);
        text.setHighlightColor(0x6699CC);
        
        text.setBounds(getContentX(), getContentY(), getContentWidth(), getContentHeight());
        
        text.setScrollOffset(10);
        text.layoutText();
        // If the large font does not fit, one retry is made with the medium font; any text still
        // too long stays truncated.
        if(text.isTruncated())
        {
            text.setFont(getMediumFont());
            text.layoutText();
        }
        
        text.paint(graphics);
    }
    
    /** Shows a message on a put-up screen */
    protected synchronized void showMessage(String msg)
    {
        try{
            // Cleared first, so a null msg removes any current popup.
            message = null;
            if (msg != null)
            {
                message = new WrappedTextBox(msg);
                message.setFont(getMediumFont());
                message.setWordWrap(true);
                message.setScrollArrowsVisible(true);
                message.setTextColor(0xffffff);
                message.setBackgroundColor(0x072052);
                message.setHighlightColor(0xFFFFFF);                
                message.setBounds(getContentX(),getContentY(),
                    getContentWidth(), getContentHeight());
                
                message.setAnchor(4);
                // Arrows are added only when the text overflows even at the medium font.
                addScrollArrows();
            }
        }catch(Throwable t)
        {
            System.out.println("View.ShowMessage: "+t.toString());
            System.out.println("msg="+msg);
        }
    }

    /** Adds scroll arrows into the current message (if the text is long enough) */
    protected void addScrollArrows()
    {
        try{
            // Two-step fit: lay out with the current font, switch to the medium font if truncated,
            // and add the arrow sprites only if it is still truncated.
            message.layoutText();
            if(message.isTruncated())
            {
                message.setFont(getMediumFont());
                message.layoutText();
                if(message.isTruncated())
                {
                    // arrow down
                    TextSprite arrow = new TextSprite(
                        loadImage(getScreenSizeClass(this), "down.png", true));
                    
                    // The down arrow's bounds reach into the soft key bar (content height + soft
                    // key height), so anchor 7 places it within that larger area.
                    arrow.setBounds(getContentX(),getContentY(),
                        getContentWidth(), getContentHeight()+getSoftKeyHeight());
                    
                    arrow.setAnchor(7);           
                    
                    arrow.layout();
                    
                    // arrow up, placed above the down arrow
                    
                    TextSprite arrow1 = new TextSprite(
                        loadImage(getScreenSizeClass(this), "up.png", true));
                    
                    // The up arrow's area is shortened by the down arrow's height, which puts it
                    // directly above the down arrow.
                    arrow1.setBounds(getContentX(),getContentY(),
                        getContentWidth(), getContentHeight()+getSoftKeyHeight()-arrow.getHeightCopy());
                    arrow1.setAnchor(7);           
                    arrow1.layout();
                    
                    message.setArrows(arrow1, arrow);
                    // Laid out again so the text takes the attached arrows into account.
                    message.layoutText();
                }
            }
        }catch(Throwable t)
        {
            System.out.println("View.MainMessagePrepare: "+t.toString());
        }
    }
    
    /** Shows the message in scrollable area */
    protected synchronized void showScrollableMessage(String msg)
    {
        // Unlike showMessage, the arrows are attached whatever the text length, and no layoutText
        // call is made here.
        try{
            message = null;
            if (msg != null)
            {
                message = new WrappedTextBox(msg);                
                message.setWordWrap(true);
                message.setScrollArrowsVisible(true);
                message.setTextColor(0xffffff);
                message.setBackgroundColor(0x072052);
                message.setHighlightColor(0xFFFFFF);
                message.setBounds(getContentX(),getContentY(),
                    getContentWidth(), getContentHeight());
                
                message.setAnchor(4);
                                                
                message.setFont(getMediumFont());                
                
                // down arrow
                TextSprite arrow = new TextSprite(loadImage(getScreenSizeClass(this), "down.png", true));
                arrow.setBounds(getContentX(),getContentY(),
                        getContentWidth(), getContentHeight()+getSoftKeyHeight());
                
                arrow.setAnchor(7);           
                
                arrow.layout();
                
                // arrow up, placed above the down arrow
                
                TextSprite arrow1 = new TextSprite(loadImage(getScreenSizeClass(this), "up.png", true));
                arrow1.setBounds(getContentX(),getContentY(),
                                getContentWidth(), getContentHeight()+getSoftKeyHeight()-arrow.getHeightCopy());
                arrow1.setAnchor(7);           
                arrow1.layout();
                
                message.setArrows(arrow1, arrow);                
            }
        }catch(Throwable t)
        {
            System.out.println("View.ShowMessage: "+t.toString());
            System.out.println("msg="+msg);
        }
    }
    
    protected Font getMessageFont()
    {
        return largePlainFont; 
    }
    
    protected Font getMediumFont()
    {
        Font font;
        // buttonsLargeFont overrides everything. Otherwise a bold small font is used for class
        // 36608 and above, unless smallLayout is set and the class is below 76800. For example,
        // class 36608 with smallLayout set gives the plain small font, while class 76800 with
        // smallLayout set gives the bold one.
        if (BarCodeDecoder.deviceConfig.buttonsLargeFont)
        {
            font = largeBoldFont;
        }
        else if (getScreenSizeClass(this) >= 36608 && (!BarCodeDecoder.deviceConfig.smallLayout || getScreenSizeClass(this) >= 76800))
        {
            font = smallBoldFont;
        }
        else
        {
            font = smallPlainFont;
        }
        return font;
    }

    protected Font getSmallFont()
    {
        if (BarCodeDecoder.deviceConfig.buttonsLargeFont)
        {
            return largePlainFont;
        }
        else
        {
            return smallPlainFont;
        }
    }
    
    protected Font getTitleFont()
    {
        return smallBoldFont;
    }

    protected Font getItemFont()
    {
        if (BarCodeDecoder.deviceConfig.buttonsLargeFont)
        {
            return largeBoldFont;
        }
        else
        {
            return smallBoldFont;
        }
    }
    
    protected Font getHintFont()
    {
        Font hintFont;
        if (BarCodeDecoder.deviceConfig.buttonsLargeFont)
        {
            hintFont = largeBoldFont;
        }
        else
        {
            hintFont = defaultBoldFont;
        }
        return hintFont;
    }
    
    protected int getTitleHeight()
    {
        // Without a title image, the height is 45 in the large-layout case (same test as
        // getMediumFont) and 18 otherwise.
        if (titleImage != null)
        {
            int height = titleImage.getHeight();
            if (hasTitleStrip() && titleStripImage != null)
            {
                height += titleStripImage.getHeight();
            }
            return height;
        }
        else
        {
            if (getScreenSizeClass(this) >= 36608 && (!BarCodeDecoder.deviceConfig.smallLayout || getScreenSizeClass(this) >= 76800))
            {
                return 45;
            }
            else
            {
                return 18;
            }
        }
    }
    
    protected int getSoftKeyHeight()
    {
        // Mirrors getTitleHeight: the image height when present, otherwise 30 or 20 under the same
        // layout test.
        if (softKeyBarImage != null)
        {
            return softKeyBarImage.getHeight();
        }
        else
        {
            if (getScreenSizeClass(this) >= 36608 && (!BarCodeDecoder.deviceConfig.smallLayout || getScreenSizeClass(this) >= 76800))
            {
                
                return 30; // 30 is button line
            }
            else
            {
                return 20; // 20 is button line
            }
        }
    }
    
    protected int getMarginX()
    {
        // Used on both sides: as the content X and twice in the content width.
        return 4;
    }
    
    /**
     * Hooks for extra space above and below the content; both shrink getContentHeight.
     */
    protected int getExtraTop()
    {
        return 0;
    }
    
    protected int getExtraBottom()
    {
        return 0;
    }

	public synchronized void keyReleased(int keyCode) 
	{
        // Runs even after close(), unlike keyPressed.
        onKeyUp(keyCode);
	}

	public synchronized void keyRepeated(int keyCode) 
	{
        // A held key is treated as repeated presses, so holding up or down keeps scrolling.
        keyPressed(keyCode);
	}

	public synchronized void keyPressed(int keyCode) 
	{
        if(closed)
            return;
        // getKeyName and getGameAction may throw for codes the device does not recognise; the
        // catches fall back to an empty name and no game action.
        String keyName = "";
        try{
            keyName = getKeyName(keyCode).toUpperCase();
        }
        catch(Throwable t)
        {
            keyName = "";
        }
        int gameCode = 0;
        try{
            gameCode = getGameAction(keyCode);
        }
        catch(Throwable t)
        {
            gameCode = 0;
        }

        // Digits, star and pound are handled first, so the keypad navigation in handleKey takes
        // priority over any game action those keys map to.
        switch (keyCode)
        {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
                handleKey(keyCode);
                return;
            case 'c':   // clear key on keyboards
            case 'C':   // clear key on keyboards
                onClear();
                return;
        }

        // Game actions come before the device-configured codes, so a configured soft key code that
        // also maps to a game action fires the game action instead.
        switch (gameCode)
        {
            case Canvas.UP:
                onUp();
                return;
            case Canvas.DOWN:
                onDown();
                return;
            case Canvas.LEFT:
                onLeft();
                return;
            case Canvas.RIGHT:
                onRight();
                return;
            case Canvas.FIRE:
                onSelect();
                return;
        }
        
        if (keyCode == BarCodeDecoder.deviceConfig.leftButtonCode)
        {
            onLeftSoftKey();
            return;
        }
        if (keyCode == BarCodeDecoder.deviceConfig.rightButtonCode)
        {
            onRightSoftKey();
            return;
        }
        if (keyCode == BarCodeDecoder.deviceConfig.backCode)
        {
            onEndKey();
            return;
        }
        if (keyCode == BarCodeDecoder.deviceConfig.clearCode)
        {
            onClear();
            return;
        }
        if (keyCode == BarCodeDecoder.deviceConfig.backAndClearCode)
        {
            onMenuKey();
            return;
        }

        // if none of the standard methods caught it, raise it as key events
        // (so that custom keys can work)
        if (keyName.equals("UP"))
        {
            onUp();
            return;
        }
        if (keyName.equals("DOWN"))
        {
            onDown();
            return;
        }
        if (keyName.equals("LEFT"))
        {
            onLeft();
            return;
        }
        if (keyName.equals("RIGHT"))
        {
            onRight();
            return;
        }
        if (keyName.equals("SELECT") || keyName.equals("FIRE"))
        {
            onSelect();
            return;
        }
        if (keyName.equals("END") || keyName.equals("BACK"))
        {
            onEndKey();
            return;
        }
        if (keyName.equals("CLEAR") || keyName.equals("C"))
        {
            onClear();
            return;
        }
        // Name-based checks are a last resort; the trailing space keeps plain LEFT/RIGHT out, and
        // those were already handled above.
        if (keyName.equals("SOFT1") ||
            keyName.startsWith("LEFT ") ||
            keyName.length() == 0 && keyCode == -6)     // -6 is soft key number 1
        {
            onLeftSoftKey();
            return;
        }
        if (keyName.equals("SOFT2") ||
            keyName.startsWith("RIGHT ") ||
            keyName.length() == 0 && keyCode == -7)     // -7 is soft key number 2
        {
            onRightSoftKey();
            return;
        }
        // Anything unmatched reaches handleKey, which sends non-navigation codes to onOtherKey.
        handleKey(keyCode);
	}
    
    protected void onEndKey()
    {
        onOtherKey();
    }
    
    /**
     * Both soft keys close the view by default; subclasses replace them with their own actions.
     */
    protected void onLeftSoftKey()
    {
        close();
    }
    
    protected void onRightSoftKey()
    {
        close();
    }

    /**
     * Select acts as the left soft key unless overridden.
     */
    protected void onSelect()
    {
        onLeftSoftKey();

    }

    protected void onLeft()
    {
        onOtherKey();
    }
    
    protected void onRight()
    {
        onOtherKey();
    }
    
    protected void onUp()
    {
        // onOtherKey runs even after a successful scroll, so subclasses see every up press.
        if (message != null && message.scrollUp())
        {
            repaint();
        }
        onOtherKey();
    }
    
    protected void onDown()
    {
        if (message != null && message.scrollDown())
        {
            repaint();
        }
        onOtherKey();
    }
    
    protected void onClear()
    {
        onOtherKey();
    }
    
    /**
     * The menu key is chained through onEndKey, and by default ends in onOtherKey.
     */
    protected void onMenuKey()
    {
        onEndKey();
    }
    
    // numeric keypad keys used for navigation
    protected void handleKey(int keyCode)
    {
        // Keypad mapping: 2 up, 4 left, 5 select, 6 right, 8 down; every other digit, star, pound
        // and unmatched code goes to onOtherKey.
        switch (keyCode)
        {
            case KEY_NUM2:
                onUp();
                return;
            case KEY_NUM4:
                onLeft();
                return;
            case KEY_NUM5:
                onSelect();
                return;
            case KEY_NUM6:
                onRight();
                return;
            case KEY_NUM8:
                onDown();
                return;
            default:
                onOtherKey();
        }
    }

    /**
     * Empty hooks; onOtherKey is the default sink for keys that have no specific action.
     */
    protected void onKeyUp(int keyCode) 
    {
    }

    protected void onOtherKey()
    {
    }

    public final int getContentX()
    {
        return getMarginX();
    }
    
    public final int getContentY()
    {
        // The content starts below the title, the icon (with its border) and any extra top space.
        return getTitleHeight() + getIconHeight() + getExtraTop();
    }
    
    public final int getContentWidth()
    {
        return getWidth() - (getMarginX() << 1);
    }
    
    public final int getContentHeight()
    {
        // With a height of 320, a title of 45, a soft key bar of 30, no icon and no extras, the
        // content height is 245.
        return getHeight()
        - getTitleHeight()
        - getSoftKeyHeight()
        - getIconHeight()
        - getExtraTop()
        - getExtraBottom();
    }
    
    public final int getIconHeight()
    {
        int h = 0;
        if (icon != null)
        {
            h += icon.getHeightCopy(); 
            if (hasIconBorder())
            {
                // The 2 rows belong to the border lines that paint draws under the icon.
                h += 2;
            }
        }
        return h;
    }
    // image manager stuff that is now static
    
    /*
     * gets the screen size class from the screen area
     */
    protected static final int getScreenSizeClass(Canvas c)
    {
        // A non-zero screenSize in the device configuration replaces the measured area; the
        // measurement uses the canvas's getWidth/getHeight, which a ViewCanvas overrides.
        int area = BarCodeDecoder.deviceConfig.screenSize;
        if (area == 0)
        {
            area = c.getWidth() * c.getHeight();
        }
        // Rounds the area down to the nearest class threshold; an area of 50000, for example,
        // gives 36608, and anything below 36608 gives 20480.
        if (area >= 146432)
        {
            return 146432;
        }
        else if (area >= 76800)
        {
            return 76800;
        }
        else if (area >= 36608)
        {
            return 36608;
        }
        else
        {
            return 20480;
        }
    }
    
    public static String getAnimPath(int sizeClass)
    {
        // Any value other than the three larger classes maps to the petit directory.
        switch (sizeClass)
        {
            case 36608:
                return "/anim/small/";
            case 76800:
                return "/anim/medium/";
            case 146432:
                return "/anim/large/";
            default:
                return "/anim/petit/";
        }
    }
    
    /**
     * index 0 is the class's own directory, and higher indexes step through each smaller class
     * down to 20480. Past the last one, or for an unknown class, it returns null, which ends
     * loadImage's search.
     */
    public static String getAnimDir(final int sizeClass, int index)
    {
        switch (sizeClass)
        {
            case 20480:
                switch (index)
                {
                    case 0:
                        return getAnimPath(20480);
                }
                return null;
            case 36608:
                switch (index)
                {
                    case 0:
                        return getAnimPath(36608);
                    case 1:
                        return getAnimPath(20480);
                }
                return null;
            case 76800:
                switch (index)
                {
                    case 0:
                        return getAnimPath(76800);
                    case 1:
                        return getAnimPath(36608);
                    case 2:
                        return getAnimPath(20480);
                }
                return null;
            case 146432:
                switch (index)
                {
                    case 0:
                        return getAnimPath(146432);
                    case 1:
                        return getAnimPath(76800);
                    case 2:
                        return getAnimPath(36608);
                    case 3:
                        return getAnimPath(20480);
                }
                break;
            default:
                return null;
        }
        return null;
    }
    
    protected static Image getCachedImage(String filename)
    {
        // Linear search by bare filename, not by path, so an image cached for one size class is
        // returned for every class; the first match wins.
        int i = 0;
        do
        {
            if (i >= imageCache.size())
            {
                break;
            }
            NamedIcon ni = (NamedIcon)imageCache.elementAt(i);
            if (filename.equals(ni.label))
            {
                return ni.icon;
            }
            i++;
        } while (true);
        return null;
    }
    
    protected static void cacheImage(String filename, Image img)
    {
        // Appends without checking for duplicates; lookups return the earliest entry.
        imageCache.addElement(new NamedIcon(filename, img));
    }
    
    public static Image loadImage(final int sizeClass, String filename, boolean useCache)
    {
        // A null or empty name returns null without being recorded as missing; this is how
        // getIconName's default null results in no icon.
        if (filename == null || filename.length() <= 0)
        {
            return null;
        }
        // check the quick list of missing images
        int i = 0;
        // The missing list is checked even when useCache is false, so a name that failed once is
        // never tried again in any size class.
        do
        {
            if (i >= missingImages.size())
            {
                break;
            }
            String missing = (String)missingImages.elementAt(i);
            if (filename.equals(missing))
            {
                return null;
            }
            i++;
        } while (true);
        // check the cache
        Image img = null;
        if (useCache)
        {
            img = getCachedImage(filename);
        }
        if (img == null)
        {
            // Stops at the first directory that yields an image. For class 76800 and "down.png",
            // it tries /anim/medium/, then /anim/small/, then /anim/petit/.
            for (i = 0; img == null; i++)
            {
                String dir = getAnimDir(sizeClass, i);
                if (dir == null)
                {
                    break;
                }
                String name = dir + filename;
                try
                {
                    img = Image.createImage(name);
                    if(img != null && useCache)
                    {
                        cacheImage(filename, img);
                    }
                }
                catch(java.lang.Throwable e)
                {
                    // A failed load is logged and the next fallback directory is tried.
                    System.out.println("LoadImage ("+filename+" ss="+sizeClass+"): " + e.toString());
                }
            }
            if(img == null)
            {
                // Recorded only after every fallback directory has failed.
                missingImages.addElement(new String(filename));
            }
            return img;
        }
        else
        {
            return img;
        }
        
    }
    
    protected boolean hasTitle()
    {
        // Its value is passed to loadBackground as withBackground, so returning false skips only
        // background.png.
        return true;
    }
    
    protected void loadBackground(boolean withBackground)
    {
        backgroundImage = null;
        titleImage = null;
        headerImage = null;
        titleStripImage = null;
        softKeyBarImage = null;
        // Default placement anchors the background's bottom-right corner to the screen's
        // bottom-right corner.
        backgroundX = getWidth();
        backgroundAnchorX = Graphics.RIGHT;
        backgroundY = getHeight();
        backgroundAnchorY = Graphics.BOTTOM;
        
        // these images are not put into the shared cache
        
		try
		{
            // These loads bypass the shared cache but still consult and update the missing-image
            // list.
            titleImage = loadImage(
                getScreenSizeClass(this), "title.png", false);
			headerImage = loadImage(
                    getScreenSizeClass(this), "header.png", false);
			
            titleStripImage =
                loadImage(getScreenSizeClass(this), "title_strip.png", false);
		}
		catch (Throwable ex)
		{
			System.out.println("View.LoadBackground1: "+ex.toString());
		}
        try{
		softKeyBarImage =
            loadImage(getScreenSizeClass(this), "softkey_bar.png", false);
        
		}catch(Throwable t)
        {
            System.out.println("View.LoadBackground2: "+t.toString());
        }
        if (!withBackground)
        {
            return;
        }
		try
		{
            // only load background if it exists in this resolution
            backgroundImage =
                loadImage(getScreenSizeClass(this),"background.png", false);
            // Centres along an axis only where the image is smaller than the screen. An image 200
            // wide on a 240-wide screen gets x = 120 with HCENTER; a wider image stays
            // right-aligned, and its left part falls off screen.
            if (backgroundImage.getWidth() < getWidth())
            {
                backgroundX = getWidth() / 2;
                backgroundAnchorX = Graphics.HCENTER;
            }
            if (backgroundImage.getHeight() < getHeight())
            {
                backgroundY = getHeight() / 2;
                backgroundAnchorY = Graphics.VCENTER;
            }
            // The subclass offset shifts the background vertically whichever vertical anchor was
            // chosen.
            backgroundY += getBackgroundOffset();
		}
		catch (Throwable ex)
		{
			System.out.println("View.LoadBackground3: "+ex.toString());
		}
    }
    
    public int getWidth()
    {
        // A positive configured width replaces the real canvas width in all layout here, including
        // the size class.
        if (BarCodeDecoder.deviceConfig.width > 0)
        {
            return BarCodeDecoder.deviceConfig.width;
        }
        else
        {
            return super.getWidth();
        }
    }
    
    public int getHeight()
    {
        if (BarCodeDecoder.deviceConfig.height > 0)
        {
            return BarCodeDecoder.deviceConfig.height;
        }
        else
        {
            return super.getHeight();
        }
    }
    
    protected String getIconName()
    {
        return null;
    }
    
    protected boolean hasIconBorder()
    {
        return false;
    }
    
    protected boolean hasTitleStrip()
    {
        return true;
    }

    /**
     * Vertical shift applied to the background; the default is none.
     */
    protected int getBackgroundOffset()
    {
        return 0;
    }
    
    protected void loadIcon(String iconName)
    {
        try
        {
            icon = null;
            // Icons use the shared cache, unlike the background images.
            Image ic = loadImage(getScreenSizeClass(this), iconName, true);
            if (ic != null)
            {
                int titleHeight = getTitleHeight();
                
                icon = new TextSprite(ic);
                
                // An icon exactly 240 wide is centred across the content width directly under the
                // title; any other width gets fixed bounds with left anchoring.
                if(ic.getWidth() == 240){
                    icon.setBounds(getContentX(), titleHeight,
                        getContentWidth(), ic.getHeight());
                    icon.setAnchor(Graphics.HCENTER);
                }
                else
                {
                    icon.setBounds(64, 48, 110, 80);
                    icon.setAnchor(Graphics.LEFT);
                }
                icon.layout();
			
            }
        }
        catch (Throwable t)
        {
            // Any failure leaves the view without an icon, so the content area is not reduced.
            icon = null;
        }
    }
}
