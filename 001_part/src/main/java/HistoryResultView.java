import javax.microedition.lcdui.Display;

/**
 *
 * Displays one barcode of the user's history
 *
 */
public class HistoryResultView extends OneMoreResultView 
{
	/** name of this screen */ 
	 public final String getName() {
		return "OneMoreHistoryResultView";		
	}

	/**
	 * Constructor
	 */
	public HistoryResultView(Display display) {
		// Passes true where FavouriteResultView passes false.
		super(display, true);
	}
	
	protected void onRightSoftKey() {
		super.onRightSoftKey();
		// The base soft-key handling runs before the screen change.
		BarCodeDecoder.showOneHistoryView();
	}
	
}
