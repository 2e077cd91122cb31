/**
 * Holds a row and column position, both -1 until assigned.
 */
public class Cursor {

	public int row;

	public int column;
	private final ScanState owner;

	Cursor(ScanState owner) {
		this.owner = owner;
		column = -1;
		row = -1;

	}
}
