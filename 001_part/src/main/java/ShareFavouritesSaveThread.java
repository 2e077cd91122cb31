/**
 *
 * Handles the sharing of favourites in a separate thread
 *
 */
final class ShareFavouritesSaveThread extends Thread 
{

	private final OneShareFavouritesView view;
	private final String shareText;

	ShareFavouritesSaveThread(OneShareFavouritesView view, String shareText) {
	     this.view = view;
		 this.shareText = shareText;
    }

	/**
	 * Sends shareText and the view's share text with Executer.sendSms off the UI thread. A
	 * Throwable is printed and leaves result false; showSmsResult is called in both cases.
	 */
	public void run() {
		boolean result = false;
		try {
			result = Executer.sendSms(shareText,OneShareFavouritesView.getShareText(view));
		} catch (Throwable e) {
			System.out.println("OneShareFavouritesView.OnCenter1: "+e);
		}
		view.showSmsResult( result);
	}
}
