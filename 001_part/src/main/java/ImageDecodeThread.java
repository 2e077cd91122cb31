/*
 * Turns captured frame bytes into an image off the calling thread and passes it to the barcode
 * decoder. Frame state lives on the view reached through the controller. If no code is found and
 * the view is still running, another snapshot is scheduled, and any exception goes to the camera
 * error handler.
 */
import javax.microedition.lcdui.Image;

final class ImageDecodeThread extends Thread {
	private final ScanController owner;

	ImageDecodeThread(ScanController owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			ScanController.getView(owner).frameImage = Image.createImage(
				ScanController.getView(owner).frameData, 0,
				ScanController.getView(owner).frameData.length);
			// The raw bytes are dropped once the image exists, to free memory before decoding.
			ScanController.getView(owner).frameData = null;
			BarCodeDecoder.collectGarbage();

			// Check if already stopped or stopping!
			if(ScanController.getView(owner).closed
				|| ScanController.getView(owner).stopped)
				return;

			ScanController.getView(owner).createSnapImage(
				ScanController.getView(owner).frameImage);

			if(ScanController.getView(owner).viewfinder != null)
				ScanController.getView(owner).viewfinder.setTimeout(
					ScanController.getView(owner).timeoutMs);

			if(!BarCodeDecoder.decodeImage(ScanController.getView(owner).frameImage)) {
				ScanController.getView(owner).frameImage = null;
				BarCodeDecoder.collectGarbage();

				// Check if already stopped or stopping!
				if(ScanController.getView(owner).closed
					|| ScanController.getView(owner).stopped)
					return;

				ScanController.getView(owner).scheduleSnapshot();
			}

			ScanController.getView(owner).frameImage = null;
		}
		catch(Throwable e) {
			ScanController.getView(owner).onCameraError("222"+e.toString());
		}
	}
}
