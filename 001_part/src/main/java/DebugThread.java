/**
 * Sends a debug image on its own thread, then always passes the outcome to the view's showResult,
 * which gets false if the send throws.
 */
final class DebugThread
	extends Thread
{
	private final DebugView view;
	
	DebugThread(DebugView view)
	{
		this.view = view;
	}
	
	public void run()
	{
		boolean result = false;
		try
		{
			result = BarCodeDecoder.sendDebugImage("");
		}
		catch (Throwable t)
		{
			System.out.println("DebugView.OnLeftButton1: "+t);
		}
		view.showResult(result);
	}
}
