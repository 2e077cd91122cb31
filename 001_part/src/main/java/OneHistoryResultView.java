/*
 * A result screen for one history entry: the left soft key moves to another entry when its button
 * is shown, and the right soft key returns to the history list.
 */
import javax.microedition.lcdui.Display;

public class OneHistoryResultView extends BaseScreen {
	public String getName() {
		return "OneHistoryResultView";
	}

	public OneHistoryResultView(Display display) {
		super(display);
	}

	protected void onLeftSoftKey() {
		// The base handler and the move to another entry run only when a visible left button
		// exists, so the key does nothing otherwise.
		if(leftButton != null && leftButton.isVisible()) {
			super.onLeftSoftKey();
			BarCodeDecoder.showOneMoreHistory();
		}
	}


	protected void onRightSoftKey() {
		super.onRightSoftKey();
		BarCodeDecoder.showHistoryList();
	}
}
