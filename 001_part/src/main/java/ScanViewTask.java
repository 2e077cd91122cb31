/**
 * Runs the view's capture start on its own thread.
 */
final class ScanViewTask extends Thread {
	private final ScanView owner;

	ScanViewTask(ScanView owner) {
		this.owner = owner;
	}

	public void run() {
		owner.startCapture();
	}
}
