import javax.microedition.lcdui.Display;

public class TextScanView extends BaseScreen {
	public TextScanView(Display display) {
		super(display);
	}

	protected void onLeftSoftKey() {
		if(item != null && item.isVisible()) {
			super.onLeftSoftKey();
			BarCodeDecoder.showOneMoreFavourite();
		}
	}


	protected void onRightSoftKey() {
		super.onRightSoftKey();
		BarCodeDecoder.showFavouritesList();
	}
}
