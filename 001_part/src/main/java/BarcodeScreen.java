/*
 * Screen whose soft keys run the base handling, then open another manual entry or the manual
 * history through BarCodeDecoder.
 */
import javax.microedition.lcdui.Display;

public class BarcodeScreen extends BaseScreen {
    public String getName() {
        return "OneManualResultView";
    }

    public BarcodeScreen(final Display d) {
        super(d);
        customSoftKeys = true;
    }
    
    protected void onLeftSoftKey() {
        // The left key does nothing unless its button exists and is visible; the right key has no
        // such check.
        if (leftButton != null && leftButton.isVisible()) {
            super.onLeftSoftKey();
            BarCodeDecoder.showOneMoreManual();
        }
    }
    
	protected void onRightSoftKey() {
        super.onRightSoftKey();
		BarCodeDecoder.showManualFromHistory();
	}
}
