import javax.microedition.lcdui.Display;

//! Displays the details of a manually entered code
public class ManualResultMoreView extends OneMoreResultView
{
	//! name of this screen
	public final String getName() {
		return "OneMoreManualResultView";
	}

	//! Constructor
	public ManualResultMoreView(Display display) {
		super(display, true);
	}

	/**
	 * Runs the parent's back handling first, then opens the manual result screen.
	 */
	protected void onRightSoftKey() {
		super.onRightSoftKey();
		BarCodeDecoder.showOneManual();
	}
}
