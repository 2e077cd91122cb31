//! Continuous scanning: grabs a frame from the camera and hands it to
//! ImageDecodeThread, which decodes it and asks for the next frame
final class ScanController extends Thread {
	private final ScanView view;

	ScanController(ScanView view) {
		this.view = view;
	}

	static ScanView getView(ScanController controller) {
		return controller.view;
	}

	public void run() {
		try {
			view.frameData = ScanView.videoController.captureSnapshot(false);
			new ImageDecodeThread(this).start();
		} catch (Throwable t) {
			System.out.println("ScanView.Scan.run: " + t);
			view.onCameraError("ScanView.Scan.run: " + t.toString());
		}
	}
}
