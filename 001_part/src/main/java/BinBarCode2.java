//! Plain text, trimmed at its end
public class BinBarCode2 extends ResultParser {

	//! The trimmed text
	public String content;

	public BinBarCode2(String text, String content) {
		super(text);
		this.content = content;
	}

	public final String toString() {
		return "TextBarCode";
	}
}
