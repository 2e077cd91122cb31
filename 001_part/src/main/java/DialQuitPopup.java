import javax.microedition.lcdui.Display;

//! Tells that the application must quit after dialing, then dials and quits
//! (the dialing twin of BrowseQuitPopup and QuitChecker)
public class DialQuitPopup extends BrowseQuitPopup implements Runnable {

	public DialQuitPopup(Display display, ViewCanvas previousView) {
		super(display, previousView);
	}

	//! Show the popup for a number ("tel:...")
	public synchronized boolean dial(String number) {
		this.url = number;
		try {
			okMenu = createButton("STR_MENU_OK");
			backMenu = createButton("STR_MENU_BACK");

			showMessage(LanguageTable.decodeString("STR_DLG_APPLICATION_MUST_EXIT_AFTER_DIALING"));

			if (!BarCodeDecoder.isResultsActionMode())
				onLeftSoftKey();

			repaint();
			return true;
		} catch (Throwable t) {
			System.out.println("DialQuitPopup.Open: " + t);
			close();
		}
		return false;
	}

	protected void onLeftSoftKey() {
		if (okMenu != null && okMenu.isVisible()) {
			close();
			try {
				new Thread(this).start();
			} catch (Throwable t) {
				System.out.println("DialQuitPopup.OnLeftButton: " + t);
			}
		}
	}

	//! Dial, then quit after Timing.DialQuit
	public void run() {
		int result = BarCodeDecoder.dialNumber(url, true);
		if (result != 0) {
			int delay = Integer.valueOf(BarCodeDecoder.getProperty("Timing.DialQuit")).intValue();
			BarCodeDecoder.scheduleDelay(delay);
		}
	}
}
