/**
 *
 * Handles the downloading of my stuff information in a separate thread
 *
 */
final class LoaderThread extends Thread 
{
	/** reference to the screen that invoked this thread */
	private final MyStuffView listener;

    LoaderThread(MyStuffView listener)
    {
        this.listener = listener;
    }

	public void run() {
		int result = 0;
		
		try {
			result = Executer.fetchMyStuff();
		} catch (Throwable e) {
			System.out.println("MyStuffView.OnLeftButton1: "+e);
		}
		listener.onCommand(result);
	}
}
