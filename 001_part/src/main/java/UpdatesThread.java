/**
 * Background thread that fetches the update status and passes it to its owner view, passing zero
 * if the fetch throws.
 */
final class UpdatesThread extends Thread 
{
	private final UpdatesView owner;
	UpdatesThread(UpdatesView owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() 
	{
		int result = 0;

		try 
		{
			result = Executer.fetchUpdateStatus();
		} 
		catch (Throwable e) 
		{
			System.out.println("UpdatesView.OnLeftButton1: " + e);
		}

		owner.handleCheckResult(result);
	}
}
