import javax.microedition.lcdui.Display;

/**
 *
 * Displays one favourite of the user
 *
 */
public class FavouriteResultView extends OneMoreResultView {
	
	/** name of this screen */ 
	public final String getName() {
		return "OneMoreFavouriteView";		
	}
	
	
	/**
	 * Constructor
	 * @param display 
	 */
	public FavouriteResultView(Display display) {
		// Passes false where HistoryResultView passes true.
		super(display, false);
	}
	
	protected void onRightSoftKey() {
		super.onRightSoftKey();
		// The base soft-key handling runs before the screen change.
		BarCodeDecoder.showOneFavouriteView();
	}
	  
}
