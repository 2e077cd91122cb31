import javax.microedition.lcdui.Font;

/**
 *
 * A generic base class that stores a number of values that are common
 * to any kind of displayable element on the screen, such as a piece
 * of text, an image, or a widget.
 *
 */
public class TextStyle {
    
    /** width of this element */
    protected int width = 0;
    /** height of this element */
    protected int height = 0;
    /** x position of this element */
    protected int x = 0;
    /** y position of this element */
    protected int y = 0;
    /** anchor code of this element, 4 is centered */
    protected int anchor = 4;
    /** text mode */
    protected int mode = 0;
    /** color used to draw the text */
    protected int textColor = 0xFFFFFF;
    /** color used to draw the element's background */
    protected int backgroundColor = 0;
    /** color used to draw the text when the element is not selectable */
    protected int disabledColor = 0x7F7F7F;
    /** color used to draw the text when the element is highlighted */
    protected int highlightColor = 0xFFFFFF;
    /** separation between one line of text and another (in case of text) */
    protected int lineSpacing = 1;
    /** the scroll offset of the text */
    protected int scrollOffset = 0;
    /** flag if the element is underlined or not */
    protected boolean underlined = false;
    /** flag if this element is selectable or not */
    protected boolean enabled = true;
    /** font used to draw the text in this element */
    Font font = Font.getDefaultFont();
    /**flag if the element is visible or not */
    protected boolean visible = true;
    /** flag if the element is focusable or not */
    protected boolean focusable = true;
    
    
    /**
     * Default constructor
     */
    public TextStyle() {
        
    }

    /**
     * Set the width of this element
     * @param width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     *  Get the width of this element
     * @return
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * @see #setWidth(int)
     * @return
     */
    public int getWidthCopy() {
        // Equal to getWidth() here. ButtonItem overrides it with its laid-out size, so callers
        // wanting the drawn area use the Copy getters.
        return width;
    }

    /**
     * Set the height of this element
     * @param height
     */
    public void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * Get the height of this element
     * @return
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Set the x coordinate of this element
     * @param x
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * @see #setHeight
     * @return
     */
    public int getHeightCopy() {
        // Equal to getHeight() here. ButtonItem overrides it with its laid-out height.
        return height;
    }
    
    /**
     * Set the y coordinate of this element
     * @param y
     */
    public void setY(int y) {
        this.y = y;
    }
    
    /**
     * Get the x coordinate of this element
     * @return
     */
    public int getX() {
        return x;
    }

    /**
     * Set the anchor strategy of this element
     * @param anchor
     */
    public void setAnchor(int anchor) {
        // Codes 0..8 run top, middle, bottom rows, each left, centered, right. Layout-based
        // subclasses read the code only on their next layout().
        this.anchor = anchor;
    }

    /**
     * @see #setX
     * @return
     */
    public int getXCopy() {
        // Equal to getX() here. ButtonItem overrides it with the anchored position.
        return x;
    }

    /**
     * Set the text mode of this element
     * @param mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @see #setY
     * @return
     */
    public int getY() {
        return y;
    }

    /**
     * Set the color used to draw the text with of this element
     * @param color
     */
    public void setTextColor(int color) {
        // Colors are 0xRRGGBB values, as the defaults 0xFFFFFF and 0x7F7F7F show.
        this.textColor = color;
    }
    
    /**
     * @see #setY
     * @return
     */
    public int getYCopy() {
        // Equal to getY() here. ButtonItem overrides it with the anchored position.
        return y;
    }

    /**
     * Set color used to paint the background of this element
     * @param color
     */
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * @see #setAnchor
     * @return
     */
    public int getAnchor() {
        return anchor;
    }

    /**
     * Set the color used when the text based element is disabled
     * @param color
     */
    public void setDisabledColor(int color) {
        this.disabledColor = color;
    }

    /**
     *  @see #setMode
     * @return
     */
    public int getMode() {
        return mode;
    }

    /** 
     * Set the color for this element when it is highlighted
     * @param color
     */
    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    /**
     * @see #setTextColor
     * @return
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Set the line spacing in number of pixels of this element
     * @param lineSpacing
     */
    public void setLineSpacing(int lineSpacing) {
        // Stored without a range check.
        this.lineSpacing = lineSpacing;
    }

    /**
     * @see #setBackgroundColor
     * @return
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Set the scroll offset of this element
     * @param offset
     */
    public void setScrollOffset(int offset) {
        // Stored without clamping.
        this.scrollOffset = offset;
    }

    /**
     * @see #setDisabledColor
     * @return
     */
    public int getDisabledColor() {
        return disabledColor;
    }

    /**
     * @see #setHighlightColor
     * @return
     */
    public int getHighlightColor() {
        return highlightColor;
    }

    /**
     * @see #setLineSpacing
     * @return
     */
    public int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * @see #setScrollOffset
     * @return
     */
    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Set the underlined format of the text
     * @param state
     */
    public void setUnderlined(boolean state) {
        this.underlined = state;
    }

    /**
     * @see #setUnderlined
     * @return
     */
    public boolean isUnderlined() {
        return underlined;
    }

    /**
     * Set whether this design element is active, or disabled.
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // Stored only; ButtonItem copies it to its label during layout().
        this.enabled = enabled;
    }

    /**
     * @see #setEnabled
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Set the font for this element
     *
     * @param font base font to use
     */
    public void setFont(Font font) {
        // A null font is stored as it is.
        this.font = font;
    }

    /**
     * Get the base font for this element
     *
     * @return a base font
     */
    public Font getFont() {
        return font;
    }
    
    /**
     * Set the visibility of this text element
     *
     * @param visible visibility flag
     */
    public void setVisible(boolean visible) {
        // ButtonItem passes this flag to its label in layout(); its own image is painted
        // regardless.
        this.visible = visible;
    }

    /**
     * Determine if this text item is visible
     *
     * @return a visibility flag
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Set the focusable property of this element
     *
     * @param focusable flag
     */
    public void setFocusable(boolean focusable) {
        // When false, ButtonItem.paint() draws nothing.
        this.focusable = focusable;
    }
    
    /**
     * Determine if this element is focusable
     *
     * @return focusable flag
     */
    public boolean isFocusable() {
        return focusable;
    }
    
    /**
     * Set the bounds of this design element
     * 
     */
    public void setBounds(int x, int y, int width, int height) {
    	// No range check and no layout; layout-based subclasses need layout() again afterwards.
    	this.x = x;
    	this.y = y;
    	this.width = width;
    	this.height = height;
    }
}
