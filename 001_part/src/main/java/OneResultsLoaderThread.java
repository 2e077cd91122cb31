/**
 *
 * Handles the logic of executing a given barcode in a separate thread
 *
 */
final class OneResultsLoaderThread extends Thread 
{
	/** screen that receives the result */
	private final BaseScreen listener;
	
	/** screen whose bar code is executed */
	private final BaseScreen view;
	
	OneResultsLoaderThread(BaseScreen listener, BaseScreen view) {
	    this.listener = listener;
		this.view = view;
    }
    
	public void run() {
		boolean result = false;
		try {
			result = Executer.executeBarCode(view.barCode, view.parameters);
		} catch (Throwable e) {
			System.out.println("OneResultsView.OnCenter1: "+e);
		}
		listener.onExecuteResult(result);
	}
}
