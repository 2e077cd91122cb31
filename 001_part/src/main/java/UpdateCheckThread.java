//! Asks the installation server for the latest version (twin of UpdatesThread)
final class UpdateCheckThread extends Thread 
{
	private final UpdatesView owner;
	UpdateCheckThread(UpdatesView owner)
	{
		this.owner = owner;
	}

	public void run() 
	{
		String version = null;

		try 
		{
			version = Executer.getLatestVersion();
		} 
		catch (Throwable e) 
		{
			System.out.println("UpdatesView.OnSelect1: " + e);
		}

		owner.showUpdateResult(version);
	}
}
