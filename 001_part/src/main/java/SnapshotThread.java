/*
 * Gets one frame of image bytes, from a bundled resource or from the camera, stores it on the
 * view, and schedules the decode callback 100 ms later. On any failure it clears the frame fields
 * and reports a camera error to the view.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

final class SnapshotThread extends Thread {
	private final ScanView view;
	private final ScanView callback;

	SnapshotThread(ScanView view, ScanView callback) {
		this.view = view;
		this.callback = callback;
	}

	public void run() {
		BarCodeDecoder.collectGarbage();

		try {
			if (view.fromResource) {
				String fileName = view.imagePath;

				// Load the .jpg resource in place of a .gif one
				final String gifExt = ".gif";
				// For example, "scan.gif" becomes "scan.jpg"; other names are loaded unchanged.
				if (fileName.endsWith(gifExt)) {
					String jpgFileName = fileName.substring(0, fileName.length()
							- gifExt.length());
					fileName = jpgFileName + ".jpg";
				}

				InputStream in = getClass().getResourceAsStream(
						fileName);

				// The buffer is sized from available(), and readFully then fills exactly that many
				// bytes.
				view.frameData = new byte[in.available()];
				new DataInputStream(in).readFully(view.frameData);
				in.close();
			}
			else
				view.frameData = ScanView.videoController.captureSnapshot(true);

			view.decodeTimer = new Timer();
			view.decodeTask = new TimerCallbackTask(view.decodeTimer, callback);
			// Decoding runs later on the timer thread through TimerCallbackTask, which receives
			// callback.
			view.decodeTimer.schedule(view.decodeTask, 100L);
		} catch (Throwable t) {
			System.out.println("ScanView.Snapshot.run2: " + t);

			view.frameData = null;
			view.frameImage = null;

			view.onCameraError("ScanView.Snapshot.run2: " + t);
		}
	}
}
