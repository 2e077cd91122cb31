/**
 * Holds a layout tracker, a cursor, and index and mode values; both indices start at -1.
 */
public class ScanState {
	public LayoutState tracker = new LayoutState(this);
	public Cursor cursor = new Cursor(this);

	public int currentIndex = -1;
	public int lastIndex = -1;
	public int mode = 0;
	public static int instanceCount;

	public ScanState() {}
}
