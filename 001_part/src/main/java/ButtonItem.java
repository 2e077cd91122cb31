import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ButtonItem class integrates a TextLabel
 * with a background image to create a button
 */
public class ButtonItem extends TextStyle {
	/** label of this button */
	protected TextLabel label = null;

	/** non focused icon */
	protected Image icon = null;
	/** focused icon */
	protected Image focusedIcon = null;
	/** actual drawn x position */
	protected int drawX = 0;
	/** actual drawn y position */
	protected int drawY = 0;

	/** actual drawn width if any */
	protected int drawWidth = 0;	
	/** actual drawn height if any */
	protected int drawHeight = 0;	
	/** anchor code used for the label text */
	protected int textAnchor = 4;

	/** focus flag */
	protected boolean focused = false;

	/** font to use for the selected text */
	Font labelFont = null;
	
	/**
	 * Create a ButtonItem with a text label and a graphical
	 * button frame that paints the label
	 * 
	 * @param label text label
	 * @param icon border image
	 */
	public ButtonItem(String label, Image icon) {
		// The label is built here, so it is never null unless replaced later; paint() and layout()
		// still check for null.
		this.label = new TextLabel(label);
		this.icon = icon;
	}

	/**
	 * Create a ButtonItem with a text label and a graphical
	 * button frame that paints the label
	 * 
	 * @param label text label
	 * @param off border image that paints the label inactive
	 * @param on border image that paints the label active
	 */
	public ButtonItem(String label, Image off, Image on) {
		this.label = new TextLabel(label);
		this.icon = off;
		this.focusedIcon = on;
	}
	
	/**
	 * Paint the associated text and the border images
	 * 
	 * @param g graphics handle
	 */
	public void paint(Graphics g) {
		// A button that is not focusable paints nothing, neither the image nor the label.
		if( !focusable ) {
			return;
		}
		
		if( icon != null ) {
			// Without a focused image, the normal image is also used while focused.
			Image image = focused && focusedIcon != null? focusedIcon: icon;
			g.drawImage(image, drawX, drawY, Graphics.LEFT | Graphics.TOP);
		}
		
		if( label != null ) {
			label.paint(g);
		}
	}

	/**
	 * Change the font used to display the label
	 * 
	 * @param font to use
	 */
	public void setLabelFont(Font font) {
		this.labelFont = font;
	}

	/**
	 * Change the alignment that should
	 * be used to paint the text on a button
	 * 
	 * @param anchor 
	 */
	public void setTextAnchor(int anchor) {
		this.textAnchor = anchor;
	}

	/**
	 * Layout the elements of this button, calculate
	 * their width and height and layout any associated
	 * text with it
	 */
	public void layout() {
		
		// With an image, the drawn size is the image size and the bounds only set where it sits.
		// Without one, the bounds are used as they are.
		if( icon != null ) {
			drawWidth = icon.getWidth();
			drawHeight = icon.getHeight();
		} else {
			drawWidth = width;
			drawHeight = height;
		}
	
		/* anchor codes: 0-2 top, 3-5 middle, 6-8 bottom; each row left, centered, right */
		switch( anchor ) {
			case 0: {
				drawX = x;
				drawY = y;
				break;
				}
			case 1: 
				drawX = x + ((width-drawWidth)>> 1);
				drawY = y;
				break;
				
			case 2: 
				drawX = x + (width-drawWidth);
				drawY = y;
				break;

			case 3: {
				drawX = x;
				drawY = y + ((height-drawHeight)>> 1);
				break;
				}

			// Code 4 and any code outside 0..8 land here, so unknown codes center the image.
			// Example: width 200, image 100 wide gives drawX = x + (100 >> 1) = x + 50.
			default:
				drawX = x + ((width-drawWidth)>> 1);
				drawY = y + ((height-drawHeight)>> 1);
				break;

			case 5: 
				drawX = x + (width-drawWidth);
				drawY = y + ((height-drawHeight)>> 1);
				break;

			case 6: {
				drawX = x;
				drawY = y + (height-drawHeight); 
				break;
				}

				
			case 7: 
				drawX = x + ((width-drawWidth)>> 1);
				drawY = y + (height-drawHeight);
				break;

			case 8: 
				drawX = x + (width-drawWidth);
				drawY = y + (height-drawHeight);
				break;
		}

	
		if( label != null ) {
			label.setTextColor(getTextColor());
			// The label state is copied only here, so after setFocused() layout() must run again
			// before the label shows the change.
			label.setMode(focused? getMode(): getDisabledColor());
			label.setDisabledColor(getDisabledColor());
			label.setVisible(isVisible());
			// labelFont stays null until setLabelFont() is called, so a focused layout before that
			// hands null to the label.
			label.setFont(focused? labelFont: getFont());
            
            // This must follow the anchor switch, because it reads drawX and drawWidth. The label
            // sits 1 px in from the left edge and is 1 px narrower.
            label.setX(getXCopy()+1);
            label.setY(getYCopy());
            label.setWidth(getWidthCopy()-1);
            label.setHeight(getHeightCopy());
			
            label.setEnabled(isEnabled());
			label.setAnchor(textAnchor);
			label.setTruncate(true);
			label.layoutText();
		}
		
	}
	
	/**
	 * Get the current used width, this could be the width from an image,
	 * or when there is none, it maps to the width for this button
	 * 
	 * @return width of this button
	 */
	public int getWidthCopy() {
		// Stays 0 until layout() has run.
		return drawWidth;
	}
	
	/**
	 * @see #getWidthCopy()
	 * @return height of this button
	 */
	public int getHeightCopy() {
		return drawHeight;
	}
	
	/**
	 * Get the x position of this button, which is either the
	 * original x, or the one calculated with the border image
	 * 
	 * @return x position
	 */
	public int getXCopy() {
		return drawX;
	}
	
	/**
	 * @see #getXCopy()
	 * 
	 * @return y position
	 */
	public int getYCopy() {
		return drawY;
	}

	/**
	 * Change the focused state of this button,
	 * depending on this state, the button
	 * will have the focus image painted on
	 * it or not
	 * 
	 * @param focused focused state
	 */
	public void setFocused(boolean focused) {
		// The image swap shows at the next paint; the label font and mode change only at the next
		// layout().
		this.focused = focused;
	}

	//! The label sits 1 px inside the button image; the callers ask for
	//! no further margin or spacing, which is what layout() gives
	public void setMarginX(int margin) {
	}

	public void setMarginY(int margin) {
	}

	public void setSpacing(int spacing) {
	}

}
