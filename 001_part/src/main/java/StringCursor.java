/**
 * Simple data class that holds information about a string that is to be
 * manipulated. The text itself, the start offset and end offset into the text
 * that this slice represents.
 */
public class StringCursor {
	/**
	 * String of text being held by this cursor.
	 */
	String _text;

	/**
	 * Number of characters in from the start of the string that this cursor
	 * begins.
	 */
	int _start;

	/**
	 * Number of characters in from the start of the string that this cursor
	 * ends.
	 */
	int _end;

	/**
	 * Construct an empty cursor with invalid range.
	 */
	public StringCursor() {
		_start = -1;
		_end = -1;
	}

	/**
	 * Construct a cursor with a slice over the entire given text.
	 * 
	 * @param text
	 *            string to hold
	 */
	public StringCursor(String text) {
		_text = text;
		_start = 0;
		_end = text.length();
	}

	/**
	 * Simple copy constructor.
	 * 
	 * @param rhs
	 *            to duplicate
	 */
	public StringCursor(StringCursor rhs) {
		_text = rhs._text;
		_start = rhs._start;
		_end = rhs._end;
	}

}
