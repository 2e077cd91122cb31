/**
 * Opens the popup's URL on its own thread; unless browseUrl returns LAUNCH_ERROR, it reads the
 * Timing.Quit property as an integer and passes that delay to scheduleDelay.
 */
final class QuitChecker extends Thread {
	private final BrowseQuitPopup _fallback;
	
	private final BrowseQuitPopup popup;

	QuitChecker(BrowseQuitPopup fallback, BrowseQuitPopup popup) {
		_fallback = fallback;
		this.popup = popup;
	}

	public void run() {
		int result = BarCodeDecoder.browseUrl(popup.url, true);
		if (result != BarCodeDecoder.LAUNCH_ERROR) {
			int delay = Integer.valueOf(BarCodeDecoder.getProperty("Timing.Quit")).intValue();
			BarCodeDecoder.scheduleDelay(delay);
		}
	}
}
