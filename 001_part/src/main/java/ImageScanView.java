import javax.microedition.lcdui.Display;

public class ImageScanView extends BaseScreen {
	public ImageScanView(Display display) {
		super(display);
	}

	protected void onLeftSoftKey() {
		if(item != null && item.isVisible()) {
			super.onLeftSoftKey();
			BarCodeDecoder.showOneMoreHistory();
		}
	}


	protected void onRightSoftKey() {
		super.onRightSoftKey();
		BarCodeDecoder.showHistoryList();
	}
}
