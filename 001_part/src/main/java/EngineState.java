/**
 * Holds mutable integer engine fields for the BarcodeLocator passed in at construction, with no
 * behaviour of its own.
 */
public class EngineState {

	int threshold, darkLevel, brightLevel, bottom;

	int centerX, centerY;

	int widthHint, status;

	int spanX, spanY;

	int engineMode, cursorX, cursorY, trackerX, trackerY, trackerZ, lastIndex;

	private final BarcodeLocator owner;

	public EngineState(BarcodeLocator owner) {
		this.owner = owner;
	}
}
