/**
 *
 * Handles the downloading of news to the user
 *
 */
final class NewsLoaderThread extends Thread 
{
	/** reference to the screen that invoked this thread */
	private final NewsView view;

    NewsLoaderThread(NewsView view) {
        this.view = view;
    }

    
	public void run() {
		int result = 0;
		
		try {
			result = Executer.fetchNews();
		} catch (Throwable e) {
			System.out.println("NewsView.OnLeftButton1: "+e);
		}
		view.onLoadResult(result);
	}
}
