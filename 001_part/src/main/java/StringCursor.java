/**
 * Simple data class that holds information about a string that is to be
 * manipulated. The text itself, the start offset and end offset into the text
 * that this slice represents.
 */
public class StringCursor {
	/**
	 * String of text being held by this cursor.
	 */
	String text;

	/**
	 * Number of characters in from the start of the string that this cursor
	 * begins.
	 */
	int start;

	/**
	 * Number of characters in from the start of the string that this cursor
	 * ends.
	 */
	int end;

	/**
	 * Construct an empty cursor with invalid range.
	 */
	public StringCursor() {
		start = -1;
		end = -1;
	}

	/**
	 * Construct a cursor with a slice over the entire given text.
	 * 
	 * @param text
	 *            string to hold
	 */
	public StringCursor(String text) {
		this.text = text;
		start = 0;
		end = text.length();
	}

	/**
	 * Simple copy constructor.
	 * 
	 * @param rhs
	 *            to duplicate
	 */
	public StringCursor(StringCursor rhs) {
		text = rhs.text;
		start = rhs.start;
		end = rhs.end;
	}

}
