//! A plain text label, the soft-key buttons of the views
public class PlainTextLabel extends TextLabel {

	//! Constructor
	public PlainTextLabel(String text) {
		super(text);
	}
}
