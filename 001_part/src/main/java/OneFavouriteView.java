/*
 * A result screen for one favourite: the left soft key moves to another favourite when its button
 * is shown, and the right soft key returns to the favourites list.
 */
import javax.microedition.lcdui.Display;

public class OneFavouriteView extends BaseScreen {
	public String getName() {
		return "OneFavouriteView";
	}

	public OneFavouriteView(Display display) {
		super(display);
	}

	protected void onLeftSoftKey() {
		// The base handler and the move to another favourite run only when a visible left button
		// exists, so the key does nothing otherwise.
		if(leftButton != null && leftButton.isVisible()) {
			super.onLeftSoftKey();
			BarCodeDecoder.showOneMoreFavourite();
		}
	}


	protected void onRightSoftKey() {
		super.onRightSoftKey();
		BarCodeDecoder.showFavouritesList();
	}
}
