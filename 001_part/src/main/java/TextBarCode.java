//! Plain text, trimmed at its end
public class TextBarCode extends ResultParser {

	//! The trimmed text
	public String content;

	/**
	 * content is stored as given; no trimming happens here.
	 */
	public TextBarCode(String text, String content) {
		super(text);
		this.content = content;
	}

	public final String toString() {
		return "TextBarCode";
	}
}
