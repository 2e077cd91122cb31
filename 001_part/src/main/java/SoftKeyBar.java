/*
 * Builds a command strip at the bottom of a ViewCanvas, with one ButtonItem per label. The strip
 * and button images are loaded for the screen's size class. An ItemSelector owns the buttons and
 * the current selection. selectNext and selectPrevious wrap around, lay the buttons out again and
 * repaint the screen. Making the bar visible resets the selection to the first button. paint draws
 * the strip, then the buttons, and does not check the visible flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The SoftKeyBar class adds a softkey bar to any
 * view canvas.
 */

public class SoftKeyBar {

	/** reference to the screen containing the softkey bar */
	private ViewCanvas screen;
	/** labels for the softkey strip */
	private String[] labels;
	
	/** softkey strip image */
	protected TextSprite topStrip = null;
	
	/** selectable buttons */
	protected ItemSelector buttons = null;
	
	/** visibility status of the bar */
	private boolean visible = false;
	
	/**
	 * 
	 * @param labels
	 * @param screen
	 */
	public SoftKeyBar(String[] labels, ViewCanvas screen) {
		this.screen = screen;
		
	    // With null or empty labels, no strip or buttons are built; paint draws nothing and
	    // getSelectedIndex returns -1.
	    if( labels == null || labels.length == 0 ) {
	    	this.labels = null;
	    	return;
	    }
	    this.labels = labels;
	    
	    Image background = ViewCanvas.loadImage(getScreenSizeClass(screen), "command_strip.png", false);
	    
	    /* place the strip at the bottom of the content area */
	    int h = 0;
	    
	    if( background != null ) {
		    // The strip's bottom edge sits 3 px below the content area. h is the strip height
		    // minus those 3 px, and stays 0 when the image is missing.
		    int y = screen.getContentY() + screen.getContentHeight() - background.getHeight()+3;
	    	topStrip = new TextSprite(background);
	    	topStrip.setBounds(screen.getContentX(), y, screen.getContentWidth(), background.getHeight());
	    	topStrip.setAnchor(7);
	    	topStrip.layout();
	    	h = topStrip.getHeightCopy()-3;
	    }
	    
	    /* add buttons */
	    Image buttonOff = ViewCanvas.loadImage(getScreenSizeClass(screen), "button_off.png", false);
	    Image buttonOn = ViewCanvas.loadImage(getScreenSizeClass(screen), "button_on.png", false);
	    ButtonItem[] items = new ButtonItem[labels.length];
	    int oy = screen.getContentHeight();
	    
	    for(int i = 0; i < labels.length; i++ ) {
	        ButtonItem item = new ButtonItem(labels[i], buttonOff, buttonOn);
	        int m = 0;
	        int vm = 0;
	   
	        if( h > 0 && buttonOff != null ) {
		    	int eh = (h-(labels.length*buttonOff.getHeight()));
		    	int oh = eh/labels.length;
	        	int y = screen.getContentY()+screen.getContentHeight()-(h/2) + ((((i << 1)-(labels.length-1))*(buttonOff.getHeight()+(oh/4)))/2);
	        	
	        	if (labels.length > 1) {
	        		y+=oh;
	        		if (i == 0) {
	        			y+=2;
	        		}
	        	}
	   
	        	// With a strip and a button image, positions are fixed: x 25, with y 212 and 248
	        	// for two labels and 230 otherwise. The height is the button image height.
	        	if (labels.length == 2) {
	        		item.setBounds(25,i == 0? 212: 248,
	            			screen.getContentWidth()-(m << 1), buttonOff.getHeight());    
	        	} else {	 
	        		item.setBounds(25,230,
	            			screen.getContentWidth()-(m << 1), buttonOff.getHeight());    
	   
	        	}
	        	item.setAnchor(0);	        	
	        	
	        	
	        } else {
	    		// Without a strip or button image, the height is oy: the content height for the
	    		// first item, then the distance from the content top to the previous item's drawn
	    		// y.
	    		item.setBounds(25,230,
	        			screen.getContentWidth()-(m << 1), oy-(vm << 1));    
	        	 item.setAnchor(0);
	        }
            
            // Labels are centred. The unfocused font comes from getFont and the focused font from
            // getSelectedFont, which ButtonItem.layout uses while the button is focused.
            item.setTextAnchor(4);
            item.setFont(getFont());
            item.setLabelFont(getSelectedFont());
            item.setMode(0);
            item.setTextColor(0);
            item.setDisabledColor(0x000000);
            item.layout();
            // getYCopy is only valid after layout() has computed the drawn position.
            oy = item.getYCopy()-screen.getContentY();
	        items[i] = item;
	    }

	    /* create a selector */
	    buttons = new ItemSelector(items);
	    // Index 0 is set before layout, because layout passes the focus flag to each item.
	    buttons.setSelectedIndex(0);
	    buttons.layout();
	    
	    if( h > 0 ) {
		    int y = screen.getContentY() + screen.getContentHeight() - h;
	    }
	}

	/**
	 * Enable or disable the bar's visibility
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Showing the bar always starts with the first button selected.
		if( this.visible && buttons != null ) {
			buttons.setSelectedIndex(0);
			buttons.layout();			
		}
	}
	
	/**
	 * Check whether this bar is visible
	 * 
	 * @return a visibility state
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Map the screen area to one of the supported size classes
	 * 
	 * @param screen
	 * @return a screen area in pixels
	 */
    private final int getScreenSizeClass(Canvas screen) {
    	// A configured screen size takes precedence; 0 means use the canvas pixel area. Example: a
    	// 200x300 canvas gives 60000, which is below 240*320 (76800) and at least 176*208 (36608),
    	// so it maps to 176*208.
    	int screenSize = BarCodeDecoder.deviceConfig.screenSize;
        if( screenSize == 0 ) {
        	screenSize = screen.getWidth()*screen.getHeight();
        }
        
   	    if( screenSize >= 352*416 )  {
            return 352*416;
        } else if( screenSize >= 240*320 )  {
            return 240*320;
        } else if( screenSize >= 176*208 ) {
            return 176*208;
        } else {
            return 128*160;
        }       
    } 

    /**
     * @return font for the selected button label
     */
    protected Font getSelectedFont() {
    	if( BarCodeDecoder.deviceConfig.buttonsLargeFont ) {
    		return ViewCanvas.largeBoldFont;
    	}
    	
    	// Below the 176x208 class, or below 240x320 when preferSmallFont is set, the selected
    	// label uses small plain; otherwise it uses small bold.
    	return (getScreenSizeClass(screen) < (176*208)) || (BarCodeDecoder.deviceConfig.preferSmallFont && (getScreenSizeClass(screen) < 240*320))?
    			 ViewCanvas.smallPlainFont: ViewCanvas.smallBoldFont;
    }

    /**
     * @return font for the button labels
     */
    protected Font getFont() {
    	if( BarCodeDecoder.deviceConfig.buttonsLargeFont ) {
    		return ViewCanvas.largePlainFont; 
    	}
    	
    	return ViewCanvas.smallPlainFont;
    }

	public void paint(Graphics g) {	
		if( topStrip != null ) {
			topStrip.paint(g);
		}
		if( buttons != null ) {
			buttons.paint(g);
		}
	}
	
	public void selectNext() {
		if( buttons != null ) {
			if( buttons.selectNext() ) {
				// Layout is needed to move focus to the newly selected button before repainting.
				buttons.layout();
				screen.repaint();
			}
		}
	}

	public void selectPrevious() {
		if( buttons != null ) {
			if( buttons.selectPrevious() ) {
				buttons.layout();
				screen.repaint();
			}
		}
	}
	
	public int getSelectedIndex() {
		if( buttons != null ) {
			return buttons.getSelectedIndex();
		}
		// -1 means no buttons exist.
		return -1;
	}
}
