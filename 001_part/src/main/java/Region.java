public class Region {

	int left, top, right, bottom;

	int centerX, centerY;

	int widthHint, heightHint;

	private final BarcodeLocator owner;

	public Region(BarcodeLocator owner) {
		this.owner = owner;
	}
}
