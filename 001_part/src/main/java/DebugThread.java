final class DebugThread
	extends Thread
{
	private final DebugView _this;
	
	DebugThread(DebugView that)
	{
		_this = that;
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
		_this.showResult(result);
	}
}
