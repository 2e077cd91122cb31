/*
 * Shows the content of one decoded bar code as a word-wrapped message, with an icon picked by bar
 * code type and a back button. showBarCode picks the branch by the name that barCode.toString()
 * returns and builds the message text from the matching subtype's fields. It keeps the bar code so
 * onRightSoftKey can rebuild the same view after a subtitle is dismissed. paint draws the base
 * canvas first, then the back button, the icon and any subtitle. Subclasses rename the screen and
 * extend onRightSoftKey.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Displays one barcode encoded data
 *
 */
public class OneMoreResultView extends ViewCanvas implements NamedScreen {

	/** name of this screen */  
	public String getName() {
		return "OneMoreResultView";		
	}

	protected PlainTextLabel backButton = null;
	protected TextSprite iconSprite = null;
	/**
	 * Last bar code passed to showBarCode; onRightSoftKey passes it back in to rebuild this view.
	 */
	protected ResultParser barCode;
	private boolean compact;
	
	public OneMoreResultView(Display display, boolean compact) {
		super(display);
		this.compact = compact;
	}
	
	/**
	 * Returns true once the message is shown. Returns false, after calling close(), when the type
	 * name is unknown or when any step throws.
	 */
	public synchronized boolean showBarCode(ResultParser barCode) {
		try {
			// Clears any subtitle so paint no longer draws it over the new content.
			subtitle = null;
			
			String qrCode;
			String tip = null;
			String icon = null;
			this.barCode = barCode;
			
			// The branch is chosen by this name, not by instanceof. Each branch casts to the class
			// that goes with the name, so a mismatch throws and is caught below, which closes the
			// view.
			String barCodeType = barCode.toString();
			
		    if( barCodeType.equals("BinBarCode") ) {
		    	qrCode =  ((BinBarCode)barCode).data;
		    	icon = "icons/decode_text.png";
		    } else if( barCodeType.equals("TextBarCode") ) {
		    	qrCode =  ((TextBarCode)barCode).text;
		    	icon = "icons/decode_text.png";
		    } else if( barCodeType.equals("NumberBarCode") ) {
		    	qrCode = ((NumberBarCode)barCode).number;
		    	icon = "icons/decode_phone.png";
		    } else if( barCodeType.equals("SMSBarCode") ) {
		    	// SMS text has two lines: a prefix from LanguageTable with the recipient, then the
		    	// body.
		    	qrCode = LanguageTable.decodeString("STR_DLG_TO")+": "+
		    					 ((SmsBarCode)barCode).recipient+"\n"+
		    					 ((SmsBarCode)barCode).body;
		    	icon = "icons/decode_sms.png";
		    } else if( barCodeType.equals("ContactBarCode") ) {
	    		// The name line is always present. Each non-empty field adds one line, so phone
	    		// "123" with every other field empty gives two lines.
	    		qrCode = LanguageTable.decodeString("STR_ITEM_CONTACT_INFO")+": "+((ContactBarCode)barCode).name;
	    		if( ((ContactBarCode)barCode).phone.length() > 0) {
	    			qrCode += "\n"+LanguageTable.decodeString("STR_DLG_TEL")+": "+((ContactBarCode)barCode).phone;
	    		}
	    		if( ((ContactBarCode)barCode).email.length() > 0) {
	    			qrCode += "\n"+LanguageTable.decodeString("STR_DLG_EMAIL")+": "+((ContactBarCode)barCode).email;
	    		}
	    		if( ((ContactBarCode)barCode).other.length() > 0) {
	    			qrCode += "\n"+LanguageTable.decodeString("STR_DLG_OTHER")+": "+((ContactBarCode)barCode).other;
	    		}
	    		if( ((ContactBarCode)barCode).url.length() > 0) {
	    			qrCode += "\n"+LanguageTable.decodeString("STR_DLG_URL")+": "+((ContactBarCode)barCode).url;
	    		}
		    	icon = "icons/decode_contact.png";
        	} else if( barCodeType.equals("EmailBarCode") ) {
		    	qrCode = ((EmailBarCode)barCode).email;
	        } else if( barCodeType.equals("URLBarCode") ) {
		    	// The title is preferred; an empty title falls back to the raw url.
		    	qrCode = ((BarCodeUrl)barCode).title;
		    	if (qrCode.length() == 0) {
		    		qrCode = ((BarCodeUrl)barCode).url;
		    	}
		    	icon = "icons/decode_web.png";
        	} else if( barCodeType.equals("ShortCodeBarCode") ) {
		    	qrCode = "Going online";
		    	icon = "icons/decode_web.png";
        	} else if( barCodeType.equals("DirectURLBarCode") ) {
		    	qrCode = Executer.formatDirectUrl(((DirectURLBarCode)barCode).host, ((DirectURLBarCode)barCode).path);
		    	icon = "icons/decode_web.png";
        	} else {
        		// Unknown type name: nothing is shown.
        		close();
        	    return false;
        	}

		    backButton = createButton("STR_MENU_BACK");
		    
			// Margins are 1/32 of the content size; a content width of 240 gives m = 7.
			int m = getContentWidth() >> 5;
			int vm = getContentHeight() >> 5;

			Image image = loadImage(getScreenSizeClass(this), icon, true);
		    if( image != null ) {
			    int y = getContentY()+vm;
			    int h = getContentHeight()-(vm << 1);

			    iconSprite = new TextSprite(image);
		        // Fixed icon box; anchor 4 centres the image in it.
		        iconSprite.setBounds(65, 48, 110, 80);
			    iconSprite.setAnchor(4);			    
			    iconSprite.layout();
		    }
		    
		    // Message area: content height minus a top and bottom margin, then shifted down by the
		    // icon height. Example: content y 20, height 256 gives vm 8, y 28, h 240; a 48 px icon
		    // makes y 76, h 192.
		    int y = getContentY()+vm;
		    int h = getContentHeight()-(vm << 1);
		    
		    if( iconSprite != null ) {	    
		    	y += iconSprite.getHeightCopy();
		    	h -= iconSprite.getHeightCopy();
		    }

		    // showMessage sets up message, so its bounds and word wrap can only be applied after
		    // this call.
		    showMessage(qrCode);
		    message.setBounds(getContentX()+m, y, getContentWidth()-(m << 1), h);
	    	message.setWordWrap(true);
		    addScrollArrows();
		    
		    repaint();
	        return true;
	     
	    } catch(Throwable e) {
	        System.out.println("OneMoreResultView.Open: "+e);
	        close();
	    }

	    return false;
	}

	/**
	 * Hides the back button and the icon, and lays them out again, before the base close runs.
	 */
	public void close() {
		if( backButton != null ) {
			backButton.setVisible(false);
			backButton.layoutText();
		}
		
		if( iconSprite != null ) {
			iconSprite.setVisible(false);
			iconSprite.layout();
		}
		
		subtitle = null;
		super.close();
	}

	public void paint(Graphics g) {
		super.paint(g);

		if( backButton != null ) {
			backButton.paint(g); 
		}
		
		if( iconSprite != null ) {
			iconSprite.paint(g);
		}
		
		// The subtitle is painted last, so it sits on top of everything else.
		if( subtitle != null ) {
			paintMessage(subtitle, g);
		}
	}

	/**
	 * Select and the left soft key do nothing on this screen.
	 */
	protected void onSelect() {
	}
	
	
	protected void onLeftSoftKey() {
	}

	
	/**
	 * Perform a return action when pressed
	 * 
	 */
	protected void onRightSoftKey() {
		
		
		// While a subtitle is shown, the key runs the base handler, reopens the view and redraws
		// the same bar code instead of leaving.
		if( subtitle != null ) {
    		super.onRightSoftKey();
    		closed = false;
    		showBarCode(barCode);
    		return;
    	}
		
		super.onRightSoftKey();
		// closed is set back to false after the base handler runs, before BarCodeDecoder shows the
		// result again.
		closed = false;			
		BarCodeDecoder.showOneResultAgain();		
	}
    /**
     * Performs a return command when pressed
     */
    protected void onEndKey() {
    	// The end key goes through onRightSoftKey, so subclass overrides of it apply here as well.
    	onRightSoftKey();
    }
	

}
