import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Take snapshots and hold information about the video that is displayed on the
 * screen.
 */
public class VideoDisplay {
	private VideoControl _videoControl = null;

	protected int _offsetX = 0, _offsetY = 0, _width = 0, _height = 0;

	private boolean _visible = false;

	/**
	 * Construct a new video display by setting the player that has been
	 * initialized with a video stream. The screen location and size of the
	 * display area are given. If the image size is explicitly given for the
	 * device then that value will be used, otherwise it will be
	 * programmatically scaled.
	 * 
	 * @param player
	 *            player instance that has been initialized with a video stream
	 * @param x
	 *            pixel offset in terms of the screen
	 * @param y
	 *            pixel offset in terms of the screen
	 * @param width
	 *            number of pixels across the screen to use for the display
	 * @param height
	 *            number of pixels up-down the screen to use for the display
	 * @param canvas
	 *            device interface used to display the image
	 */
	public VideoDisplay(Player player, int x, int y, int width, int height,
			Canvas canvas) {

		System.out.println("Screen settings are " + width + "x" + height
				+ " offset " + x + "x" + y);

		try {
			_videoControl = (VideoControl) player.getControl("VideoControl");
			// Video is drawn directly on the canvas, so the size and location below are in canvas
			// pixels.
			_videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			int videoWidth = _videoControl.getSourceWidth();
			int videoHeight = _videoControl.getSourceHeight();

			// Use explicitly given size where possible.
			if (BarCodeDecoder.deviceConfig.mustUseScreenDim) {
				// On devices flagged to use screen dimensions, the given area is used as is, with
				// no aspect scaling. The stored size and offset keep the requested values even if
				// the set call fails.
				try {
					_width = width;
					_height = height;
					_videoControl.setDisplaySize(width, height);
				} catch (Throwable t) {
				}
				try {
					_offsetX = x;
					_offsetY = y;
					_videoControl.setDisplayLocation(_offsetX, _offsetY);
				} catch (Throwable t) {
				}

				System.out.println("video size " + videoWidth + "x"
						+ videoHeight);
				System.out.println("video offset " + x + "x" + y);
				return;
			}

			// Pick the smaller of the 2 scale values and apply it.
			FixedPoint xScale = new FixedPoint(width)
					.divideByScalar(videoWidth);
			FixedPoint yScale = new FixedPoint(height)
					.divideByScalar(videoHeight);
			// Scaling by the smaller ratio keeps the source aspect ratio while fitting both sides.
			FixedPoint scale = FixedPoint.min(xScale, yScale);

			System.out.println("WOWOWOWOWOW screen " + width + "x" + height);
			System.out.println("image " + videoWidth + "x" + videoHeight);
			System.out.println("factor " + scale.toInt());
			// For example, a 240x200 area and a 320x240 source give a scale of 0.75 and a 240x180
			// display.
			int scaledWidth = new FixedPoint(videoWidth).multiply(scale).toInt();
			int scaledHeight = new FixedPoint(videoHeight).multiply(scale).toInt();
			new FixedPoint(scaledWidth).multiply(scale);

			System.out.println("video size " + scaledWidth + "x" + scaledHeight);

			// The stored size is the requested one even if the device rejects it. The offsets
			// below use the size the control reports.
			try {
				_width = scaledWidth;
				_height = scaledHeight;
				_videoControl.setDisplaySize(scaledWidth, scaledHeight);
			} catch (Throwable t) {
			}
			// Centres the actual display in the area. For example, an area 200 tall at y 20 with a
			// 180-pixel display gives offset 30.
			_offsetX = x + ((width - _videoControl.getDisplayWidth()) >> 1);
			_offsetY = y + ((height - _videoControl.getDisplayHeight()) >> 1);

			System.out.println("width=" + width + " height=" + height
					+ " vidc width=" + _videoControl.getSourceWidth()
					+ " vidc height=" + _videoControl.getSourceHeight());

			System.out.println("video offset " + _offsetX + "x" + _offsetY);

			try {
				_videoControl.setDisplayLocation(_offsetX, _offsetY);
			} catch (Throwable t) {
			}

		} catch (Throwable ex) {
			System.out.println("MyVideoControl2: " + ex);
			// Any failure leaves the control null. Snapshots then return null, and setVisible does
			// nothing.
			_videoControl = null;
		}
	}

	/**
	 * Take a snapshot of the current display, using the device's snapshot
	 * resolution when requested.
	 * 
	 * @return the snapshot bytes, or null if none could be taken
	 */
	public byte[] captureSnapshot(boolean hires) {
		byte[] bytes = null;
		try {
			// Frees memory before the snapshot bytes are allocated.
			BarCodeDecoder.collectGarbage();
			if (_videoControl != null) {
				// The device's snapshot parameters are used only for high-resolution requests
				// while auto resolution is on. null asks for the default encoding.
				String resolution = hires && BarCodeDecoder.isAutoResolution() ? BarCodeDecoder.deviceConfig.snapParams
						: null;
				bytes = _videoControl.getSnapshot(resolution);
			}
			// Unless retry is configured, a missing snapshot turns auto resolution off for later
			// captures.
			if (bytes == null && !BarCodeDecoder.deviceConfig.snapshotRetry)
				BarCodeDecoder.setAutoResolution(false);
		} catch (SecurityException ss) {
			// A security exception leaves auto resolution unchanged.
			System.out
					.println("MyVideoControl.Snapshot.SecurityException: " + ss);
			if (BarCodeDecoder.isDebugMode())
				BarCodeDecoder
						.showManualWithText("Snapshot securityexception: " + ss.toString());
		} catch (Throwable t) {
			System.out.println("MyVideoControl.Snapshot: " + t);
			if (BarCodeDecoder.isDebugMode())
				BarCodeDecoder
						.showManualWithText("Snapshot exception: " + t.toString());
			if (!BarCodeDecoder.deviceConfig.snapshotRetry)
				BarCodeDecoder.setAutoResolution(false);
		}
		return bytes;
	}

	/**
	 * Allow temporarily hiding of the image. This does not dispose of the video
	 * display in case it's really required again.
	 * 
	 * @param visible
	 *            true to display the image, false to hide it.
	 */
	public void setVisible(boolean visible) {
		try {
			if (_videoControl != null) {
				// The flag is recorded before the call, so it holds even if setVisible throws.
				// Without a control it stays false.
				_visible = visible;
				_videoControl.setVisible(visible);
			}
		} catch (Throwable t) {
			System.out.println("MyVideoControl.SetVisible: " + t);
		}
	}

	/**
	 * Determine the current visibility of the image. This is not necessarily
	 * correct until the first call to set the image to visible or hidden.
	 */
	public boolean isVisible() {
		return _visible;
	}

	/**
	 * @return how far the offset is from the left-edge of the screen display
	 */
	public int getOffsetX() {
		return _offsetX;
	}

	/**
	 * @return the offset from the top edge of the screen where the display
	 *         starts
	 */
	public int getOffsetY() {
		return _offsetY;
	}

	/**
	 * @return the number of pixels from left to right of the displayed image
	 */
	public int getWidth() {
		return _width;
	}

	/**
	 * @return the number of pixels from top to bottom of the displayed image
	 */
	public int getHeight() {
		return _height;
	}

}
