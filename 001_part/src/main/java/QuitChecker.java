final class QuitChecker extends Thread {
	private final BrowseQuitPopup _fallback;
	
	private final BrowseQuitPopup _result;

	QuitChecker(BrowseQuitPopup fallback, BrowseQuitPopup result) {
		_fallback = fallback;
		_result = result;
	}

	public void run() {
		int result = BarCodeDecoder.browseUrl(_result.url, true);
		if (result != 0) {
			int delay = Integer.valueOf(BarCodeDecoder.getProperty("Timing.Quit")).intValue();
			BarCodeDecoder.scheduleDelay(delay);
		}
	}
}
