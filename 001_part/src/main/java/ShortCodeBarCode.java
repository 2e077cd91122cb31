/**
 * Keeps a code with its source text and reuses the code as the inherited summary.
 */
public class ShortCodeBarCode extends ResultParser {

	public String code;
	
	public ShortCodeBarCode(String text, String code) {
		super(text);
		this.code = code;
		this.summary = code;
	}

	public final String toString() {
		return "ShortCodeBarCode";
	}

	
}
