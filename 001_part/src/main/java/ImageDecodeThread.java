import javax.microedition.lcdui.Image;

final class ImageDecodeThread extends Thread {
	private final ScanController owner;

	ImageDecodeThread(ScanController owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			ScanController.getView(owner).snapshotImage = Image.createImage(
				ScanController.getView(owner).snapshotBytes, 0,
				ScanController.getView(owner).snapshotBytes.length);
			ScanController.getView(owner).snapshotBytes = null;
			BarCodeDecoder.collectGarbage();

			// Check if already stopped or stopping!
			if(ScanController.getView(owner).closing
				|| ScanController.getView(owner).stopped)
				return;

			ScanController.getView(owner).handleSnapshot(
				ScanController.getView(owner).snapshotImage);

			if(ScanController.getView(owner).viewfinder != null)
				ScanController.getView(owner).viewfinder.setTimeout(
					ScanController.getView(owner).timeout);

			if(!BarCodeDecoder.decodeImage(ScanController.getView(owner).snapshotImage)) {
				ScanController.getView(owner).snapshotImage = null;
				BarCodeDecoder.collectGarbage();

				// Check if already stopped or stopping!
				if(ScanController.getView(owner).closing
					|| ScanController.getView(owner).stopped)
					return;

				ScanController.getView(owner).restartScan();
			}

			ScanController.getView(owner).snapshotImage = null;
		}
		catch(Throwable e) {
			ScanController.getView(owner).logError("222"+e.toString());
		}
	}
}
