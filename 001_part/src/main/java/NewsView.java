/*
 * Asks the user to confirm loading news, then hands the load to a NewsLoaderThread built with this
 * view. The outcome is handled in onLoadResult: 1 returns to the options screen, 2 exits, and any
 * other value shows an error subtitle with Back enabled. open must run first, because it creates
 * both buttons; close and paint only touch buttons that exist.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 *
 * Displays the news to the user
 *
 */
public class NewsView extends ViewCanvas implements NamedScreen
{
	public final String getName() {
		return "NewsView";
	}
	
    /** back button */
	protected PlainTextLabel backButton = null;
	/** Ok button */
	protected PlainTextLabel okButton = null;
	
    /**
     * Sole constructor
     *
     */
    public NewsView(Display display) {
        super(display);
    }

    /**
     * Open the screen, is allowed to fail
     *
     */
    public synchronized boolean open() {
    	// Clearing the subtitle removes any earlier error, so paint shows the prompt again and
    	// Back goes to options instead of reopening.
    	subtitle = null;
    	closed = false;
        try {
            okButton = createButton("STR_MENU_OK");
            backButton = createButton("STR_MENU_BACK");
            // The prompt wording depends on whether the device must quit before browsing.
            showMessage(LanguageTable.decodeString(BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing? "STR_DLG_NEWS_MESSAGE_CLOSE":"STR_DLG_NEWS_MESSAGE"));
            message.setFont(getMediumFont());
            addScrollArrows();
            repaint();
        	return true;
        } catch(Throwable e) {
            System.out.println("NewsView.Open: "+e);
            close();
        }
        return false;
    }

    /**
     * Close the screen
     *
     */
    public void close() {
        // These null checks let close run after a partial open, for example when the first
        // createButton call threw.
        if( okButton != null ) {
            okButton.setVisible(false);
            okButton.layoutText();
        }

		if( backButton != null ) {
			backButton.setVisible(false);
			backButton.layoutText();
		}

        super.close();
    }

    /**
     * Paint the screen
     * 
     */
    public void paint(Graphics g) {
    	super.paint(g);
    	
        if( okButton != null ) {
            okButton.paint(g); 
        }
		 
		if( backButton != null ) {
			backButton.paint(g); 
		}
		
		if( subtitle != null ) {
			paintMessage(subtitle, g);
		}
    }

    /**
     * Handle a left soft key press
     *
     */
    protected void onLeftSoftKey() {
        // OK only acts while visible, so once an error has hidden it, further presses start no new
        // load.
        if( okButton != null && okButton.isVisible() ) {
            super.onLeftSoftKey();
            try {
            	(new NewsLoaderThread(this)).start();
            } catch (Throwable e) {
                System.out.println("NewsView.OnLeftButton2: "+e);
                // If the thread fails to start, this is treated as result 0, which reaches the
                // error branch.
                onLoadResult(0);
            }
        }
    }

    /**
     * Handle a right soft key press
     *
     */
    protected void onRightSoftKey() {
    	// A subtitle means the error is showing, so reopening clears it and rebuilds the buttons.
    	if( subtitle != null ) {
    		super.onRightSoftKey();
    		open();
    		return;
    	}
    	
    	super.onRightSoftKey();
    	BarCodeDecoder.showOptionsFromDebug();
    }
    
    /**
     * Performs the right soft key action when pressed
     */
    protected void onEndKey() {
    	onRightSoftKey();
    }
    
    /**
     * Called to process the result of a download
     *
     * @param result indicates the type of result
     */
    protected void onLoadResult(int result) {
        switch(result) {
            // When mustQuitBeforeBrowsing is true, no break is reached, so control falls into case
            // 2 and exits.
            case 1: {
            	if( !BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing ) {
            		BarCodeDecoder.showOptionsFromDebug();
			        break;
            	}
            }

            case 2: {
                BarCodeDecoder.exitApp();
                break;
            }

        default: {
        	subtitle = LanguageTable.decodeString("STR_ERROR_CAN_NOT_OPEN_NEWS");
		    if( backButton != null ){
		       	backButton.setVisible(true);
		    }
            if( okButton != null ) {
                okButton.setFocusable(false);
                okButton.setVisible(false);
            }
    	    closed = false;
            repaint();
        }

        }
    }
}
