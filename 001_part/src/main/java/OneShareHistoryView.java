import javax.microedition.lcdui.Display;

//! Shares one history entry by SMS (the history twin of OneShareFavouritesView)
public class OneShareHistoryView extends OneShareFavouritesView {

	public OneShareHistoryView(Display display) {
		super(display);
	}

	//! name of this screen
	public String getName() {
		// Overrides the inherited name with this class's own.
		return "OneShareHistoryView";
	}
}
