/*
 * Runs a camera barcode scanning screen. It opens an MMAPI player for the capture device or a
 * bundled GIF, shows live video through a VideoDisplay, takes a snapshot, shrinks it for display,
 * and hands the full frame to BarCodeDecoder while animating corner markers. Nearly every step is
 * driven by one-shot java.util.Timer objects whose callbacks all land in onTimer, which tells them
 * apart by comparing against the current timer fields. The player, the video control and their
 * cached copies are static, so every ScanView shares them, and when keepPlayer is set they survive
 * closing for the next openPlayer. Soft keys, show/hide notifications and player events move the
 * screen between live view, processing, result and standby, toggling the five soft-key labels to
 * match.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ScanView extends ViewCanvas implements NamedScreen, PlayerListener, TimerCallback, MessageScreen
{
	/**
	 * Static, so the active player is shared across all ScanView instances; playerUpdate ignores
	 * every event once this is null.
	 */
	protected static Player player = null;
	/**
	 * closePlayer fills the cached copies only when keepPlayer is set and all three live objects
	 * exist, and openPlayer reuses them only when all three are non-null.
	 */
	protected static Player cachedPlayer = null;
	protected static VideoDisplay videoController = null;
	protected static VideoDisplay cachedVideoController = null;
	/**
	 * Each timer is paired with its task. onTimer identifies the source by reference, so nulling
	 * or replacing a field makes a late callback from the old timer fall through unhandled.
	 */
	protected Timer initTimer = null;
	protected TimerCallbackTask initTask = null;
	protected Timer resumeTimer = null;
	protected TimerCallbackTask resumeTask = null;
	protected Timer frameTimer = null;
	protected TimerCallbackTask frameTask = null;
	protected Timer snapshotTimer = null;
	protected TimerCallbackTask snapshotTask = null;
	protected Timer standbyTimer = null;
	protected TimerCallbackTask standbyTask = null;
	protected Timer pauseTimer = null;
	protected TimerCallbackTask pauseTask = null;
	protected Timer stopTimer = null;
	protected TimerCallbackTask stopTask = null;
	protected Timer errorTimer = null;
	protected TimerCallbackTask errorTask = null;
	protected Timer decodeTimer = null;
	protected TimerCallbackTask decodeTask = null;
	protected Image snapImage = null;
	protected PlainTextLabel menuOk = null;
	protected PlainTextLabel menuOptions = null;
	protected PlainTextLabel menuResume = null;
	protected PlainTextLabel menuExit = null;
	protected PlainTextLabel menuScan = null;
	/**
	 * Read once per instance from the "Timing.Standby" property. Integer.valueOf throws
	 * NumberFormatException if the value is not a decimal integer, which fails construction. A
	 * value of zero or less disables the standby timer everywhere it is scheduled.
	 */
	protected final int standbyDelay = Integer.valueOf(BarCodeDecoder.getProperty("Timing.Standby")).intValue();
	protected final int retryDelay = 100;
	protected final int startDelay = 100;
	protected final int stopDelay = 100;
	protected final int snapDelay = 100;
	protected final int frameDelay = 100;
	protected Image frameImage = null;
	protected boolean snapshotPending = false;
	protected boolean pausePending = false;
	protected String statusMessage = null;
	protected String resultMessage = null;
	protected String standbyMessage = null;
	protected String errorMessage = null;
	protected ScanState decodeResult = null;
	/**
	 * 8/10, the largest fraction of the content area the preview snapshot may fill.
	 */
	protected final FixedPoint snapScale = new FixedPoint(8).divideByScalar(10);
	protected int animationStep = 0;
	/**
	 * 3/10: at the last animation step the corner markers sit 30% of the snapshot's shorter side
	 * inside the base offset.
	 */
	protected final FixedPoint overlayScale = new FixedPoint(3).divideByScalar(10);
	/**
	 * Number of frame ticks in the animation; with frameDelay at 100 ms the markers reach their
	 * final position after about 2.5 s.
	 */
	protected final int animationMax = 25;
	protected final int cornerLength = 16;
	protected final int cornerThickness = 4;
	protected final int timeoutMs = 100;
	protected final int retryCount = 1;
	protected boolean animating = false;
	protected String imagePath = null;
	protected boolean initializing = false;
	protected boolean stopped = false;
	protected boolean playerActive = false;
	protected boolean standbyActive = false;
	protected CameraController amms = null;
	protected boolean fromResource = false;
	protected Display display = null;
	public Viewfinder viewfinder = null;
	protected static Viewfinder cachedViewfinder = null;
	protected byte[] frameData = null;
	protected boolean scanEnabled = true;
	boolean pendingResume = false;
	boolean videoReady = false;
	protected int boxX = 0;
	protected int boxY = 0;
	protected int boxWidth = 0;
	protected int boxHeight = 0;
	protected int boxColor = 0;
	/**
	 * Drawn at a fixed screen position while showTimer is set, that is, from a snapshot request
	 * until decoding starts.
	 */
	private Image timerImage = null;
	private boolean showTimer;

	public final String getName()
	{
		return "ScanView";
	}

	public ScanView(final Display display)
	{
		super(display);
		this.display = display;
	}

	/**
	 * Builds the five soft-key labels as inactive, with Resume also hidden, before starting the
	 * scan, because startScan, resetState and paint all read them. It clears startPlayerAfterVc so
	 * that openPlayer starts the player before creating the video control. It returns startScan's
	 * result, which is already true when capture is deferred to the init timer.
	 */
	public synchronized boolean open(final String path)
	{
		BarCodeDecoder.deviceConfig.startPlayerAfterVc = false;
		imagePath = path;
		snapImage = null;
		menuOptions = this.createButton("STR_MENU_OPTIONS");
		menuOptions.setActive(false);
		menuOptions.layoutText();
		menuExit = this.createButton("STR_MENU_EXIT");
		menuExit.setActive(false);
		menuExit.layoutText();
		menuOk = this.createButton("STR_MENU_OK");
		menuOk.setActive(false);
		menuOk.layoutText();
		menuScan = this.createButton("STR_MENU_SCAN");
		menuScan.setActive(false);
		menuScan.layoutText();
		menuResume = this.createButton("STR_MENU_RESUME");
		menuResume.setVisible(false);
		menuResume.setActive(false);
		menuResume.layoutText();
		boolean started = startScan();
		
		timerImage = loadImage(getScreenSizeClass(this), "timer.png", false);
		
		return started;
	}

	/**
	 * Setting stopped first makes onHide and a running decodeSnapshot bail out. resetState(true)
	 * then closes the player and cancels all timers, before the labels are hidden and the base
	 * canvas closes.
	 */
	public void close()
	{
		stopped = true;
		this.resetState(true);
		if (menuOk != null)
		{
			menuOk.setVisible(false);
			menuOk.setActive(false);
			menuOk.layoutText();
		}
		if (menuScan != null)
		{
			menuScan.setVisible(false);
			menuScan.setActive(false);
			menuScan.layoutText();
		}
		if (menuOptions != null)
		{
			menuOptions.setVisible(false);
			menuOptions.layoutText();
		}
		if (menuResume != null)
		{
			menuResume.setVisible(false);
			menuResume.setActive(false);
			menuResume.layoutText();
		}
		if (menuExit != null)
		{
			menuExit.setVisible(false);
			menuExit.layoutText();
		}
		super.close();
	}

	/**
	 * Tears down the static cache that closePlayer leaves under keepPlayer. Each step swallows any
	 * Throwable and its field is nulled regardless, so one failing release never blocks the others
	 * and the cache is empty afterwards.
	 */
	public static void releaseCachedResources()
	{
		try
		{
			if (cachedPlayer != null)
			{
				try
				{
					cachedPlayer.stop();
				}
				catch (final Throwable ignored)
				{
				}
				// stop may throw on a player that is not started; close still runs.
				cachedPlayer.close();
			}
		}
		catch (final Throwable ignored)
		{
		}
		cachedPlayer = null;
		try
		{
			if (cachedVideoController != null)
			{
				cachedVideoController.setVisible(false);
			}
		}
		catch (final Throwable ignored)
		{
		}
		cachedVideoController = null;
		try
		{
			if (cachedViewfinder != null)
			{
				cachedViewfinder.release();
			}
		}
		catch (final Throwable ignored)
		{
		}
		cachedViewfinder = null;
	}

	/**
	 * Returns true once video is visible and the viewfinder is attached. On any failure it logs,
	 * shows the manual entry screen with the exception text and the last stage reached, clears
	 * playerActive and returns false. The stage string is updated before each risky call, so the
	 * message names where it stopped, for example "... at Video player realize".
	 */
	protected boolean openPlayer()
	{
		playerActive = true;
		initializing = true;
		String stage = "Create video player";
		try
		{
			// Fast path: reuse a cached player without creating or realizing anything. The menus
			// are set directly to the same live-view layout that playerUpdate sets on STARTED.
			if (BarCodeDecoder.deviceConfig.keepPlayer && cachedViewfinder != null && cachedVideoController != null && cachedPlayer != null)
			{
				viewfinder = cachedViewfinder;
				videoController = cachedVideoController;
				player = cachedPlayer;
				videoController.setVisible(true);
				videoReady = true;
				// In close-up mode a camera controller enables macro and applies zoom. closePlayer
				// clears amms, so the controller is built afresh on each open.
				if (amms == null && BarCodeDecoder.isCloseupMode())
				{
					amms = new CameraController(player);
					amms.enableMacro();
					amms.applyZoom();
				}
				player.start();
				viewfinder.attach(display, this);
				BarCodeDecoder.collectGarbage();
				initializing = false;
				if (menuOptions != null)
				{
					menuOptions.setVisible(true);
					menuOptions.setActive(true);
					menuOptions.layoutText();
				}
				if (menuOk != null)
				{
					menuOk.setVisible(true);
					menuOk.setActive(false);
					menuOk.layoutText();
				}
				if (menuScan != null)
				{
					menuScan.setVisible(false);
					menuScan.setActive(true);
					menuScan.layoutText();
				}
				if (menuResume != null)
				{
					menuResume.setVisible(false);
					menuResume.setActive(false);
					menuResume.layoutText();
				}
				if (menuExit != null)
				{
					menuExit.setVisible(true);
					menuExit.setActive(true);
					menuExit.layoutText();
				}
				repaint();
				return true;
			}
			// A static player left over from an earlier open is used as it is, skipping creation
			// and realize.
			if (player == null)
			{
				BarCodeDecoder.collectGarbage();
				// The viewfinder gets the camera flag only when frame viewfinding is configured,
				// capture is not direct and continuous scanning is off.
				boolean useCamera = BarCodeDecoder.deviceConfig.viewfinderFrame && !BarCodeDecoder.deviceConfig.directCapture && !this.isScanAvailable();
				viewfinder = new Viewfinder(useCamera, getContentX(), getContentY(), getContentWidth(), getContentHeight());
				viewfinder.setBounds(0, 0, getWidth(), getTitleHeight());
				if (imagePath != null && imagePath.length() > 0)
				{
					try
					{
						// A non-empty imagePath plays a bundled GIF instead of the camera. If that
						// fails, the error is logged and fromResource stays false, so the capture
						// device is used.
						player = Manager.createPlayer(this.getClass().getResourceAsStream(imagePath), "image/gif");
						fromResource = true;
					}
					catch (final Throwable e)
					{
						System.out.println("ScanView.OpenPlayer4: " + e);
					}
				}
				if (!fromResource)
				{
					player = Manager.createPlayer(BarCodeDecoder.deviceConfig.captureDevice);
				}
				if (player == null)
				{
					throw new MediaException("null player");
				}
				player.addPlayerListener(this);
				BarCodeDecoder.collectGarbage();
				stage = "Video player realize";
				player.realize();
				// Only camera players get the close-up controller; resource playback skips it.
				if (!fromResource && amms == null && BarCodeDecoder.isCloseupMode())
				{
					stage = "Create AMMS";
					amms = new CameraController(player);
					amms.enableMacro();
					amms.applyZoom();
				}
			}
			stage = "Video player created";
			BarCodeDecoder.collectGarbage();
			// Unless startPlayerAfterVc is set, the player starts before the video control exists;
			// the reverse order is handled after setVisible below.
			if (!BarCodeDecoder.deviceConfig.startPlayerAfterVc)
			{
				player.start();
				stage = "Video player started";
			}
			BarCodeDecoder.collectGarbage();
			if (videoController == null)
			{
				// Negative configured values fall back to the content area
				int ovX = BarCodeDecoder.deviceConfig.vidCx;
				// Example: content at (0, 20) sized 240x260 with all four values negative gives an
				// overlay at (-4, 19) sized 248x264, slightly larger than the content on every
				// side.
				if (ovX < 0)
				{
					ovX = getContentX() - 4;
				}
				int ovY = BarCodeDecoder.deviceConfig.vidCy;
				if (ovY < 0)
				{
					ovY = getContentY() - 1;
				}
				int ovW = BarCodeDecoder.deviceConfig.vidCw;
				if (ovW < 0)
				{
					ovW = getContentWidth() + 8;
				}
				int ovH = BarCodeDecoder.deviceConfig.vidCh;
				if (ovH < 0)
				{
					ovH = getContentHeight() + 4;
				}
				videoController = new VideoDisplay(player, ovX, ovY, ovW, ovH, this);
				// setOverlayBox subtracts one from the corner, so the +1 here makes the stored box
				// start exactly at the video offset.
				if (BarCodeDecoder.deviceConfig.bypassViewfinderRotation)
				{
					this.setOverlayBox(videoController.getOffsetX() + 1, videoController.getOffsetY() + 1, videoController.getWidth(), videoController.getHeight(), 0);
				}
				else
				{
					// With a camera rotated by 90 the box takes the video control's height as its
					// width and its width as its height; any other value keeps the orientation.
					switch (BarCodeDecoder.deviceConfig.rotate)
					{
					default:
						this.setOverlayBox(videoController.getOffsetX(), videoController.getOffsetY(), videoController.getWidth(), videoController.getHeight(), 0);
						break;
					case 90:
						this.setOverlayBox(videoController.getOffsetX(), videoController.getOffsetY(), videoController.getHeight(), videoController.getWidth(), 0);
						break;
					}
				}
			}
			stage = "Video control started";
			videoController.setVisible(true);
			videoReady = true;
			initializing = false;
			BarCodeDecoder.collectGarbage();
			// Resource players and startPlayerAfterVc devices start only after the video control
			// is visible.
			if (fromResource || BarCodeDecoder.deviceConfig.startPlayerAfterVc)
			{
				player.start();
				stage = "Video player late started";
			}
			viewfinder.attach(display, this);
			repaint();
			// serviceRepaints pushes the frame out before returning, so the initializing message,
			// now switched off, is replaced at once.
			serviceRepaints();
			BarCodeDecoder.collectGarbage();
			return true;
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.OpenPlayer3: " + e);
			String errorText = e.toString();
			initializing = false;
			if (!BarCodeDecoder.deviceConfig.directCapture)
			{
				repaint();
			}
			BarCodeDecoder.collectGarbage();
			BarCodeDecoder.showManualWithText(errorText + " at " + stage);
			playerActive = false;
			return false;
		}
	}

	/**
	 * Releases the live camera objects in a fixed order: optional repaint, caching, camera
	 * controller reset, player stop and close, video control hide, viewfinder release. Each step
	 * is guarded, so a failure is only logged. Under keepPlayer the player is stopped but not
	 * closed and stays reachable through the cached fields. keepDisplay only affects the first
	 * repaint.
	 */
	protected void closePlayer(final boolean keepDisplay)
	{
		playerActive = false;
		try
		{
			// The condition reduces to keepDisplay being false and this canvas not being the
			// current displayable; only then is a repaint forced.
			if ((keepDisplay || this.display.getCurrent() != this) && !keepDisplay)
			{
				repaint();
				serviceRepaints();
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.ClosePlayer: setdisplay: " + e.toString());
		}
		if (BarCodeDecoder.deviceConfig.keepPlayer && viewfinder != null && videoController != null && player != null)
		{
			cachedViewfinder = viewfinder;
			cachedVideoController = videoController;
			cachedPlayer = player;
		}
		try
		{
			if (amms != null)
			{
				amms.disableAutoFocus();
				amms.disableMacro();
				amms.resetZoom();
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.ClosePlayer: amms: " + e.toString());
		}
		amms = null;
		try
		{
			if (player != null)
			{
				try
				{
					player.stop();
				}
				catch (final Throwable e)
				{
					System.out.println("ScanView.ClosePlayer1: " + e);
				}
				if (!BarCodeDecoder.deviceConfig.keepPlayer)
				{
					System.out.println("player close...");
					player.close();
				}
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.ClosePlayer: player: " + e.toString());
		}
		player = null;
		try
		{
			// The video control is hidden here only on startPlayerAfterVc devices; otherwise it is
			// just dropped, and a cached one keeps its visibility until openPlayer or
			// releaseCachedResources.
			if (videoController != null && BarCodeDecoder.deviceConfig.startPlayerAfterVc)
			{
				videoController.setVisible(false);
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.ClosePlayer: vidc: " + e.toString());
		}
		videoController = null;
		try
		{
			if (viewfinder != null)
			{
				viewfinder.release();
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.ClosePlayer: viewfinder: " + e.toString());
		}
		viewfinder = null;
		// Cleared so the next openPlayer tries the resource again before falling back to the
		// camera.
		fromResource = false;
		BarCodeDecoder.collectGarbage();
	}

	/**
	 * Clears any earlier error and closes everything. It then either opens the camera
	 * synchronously under direct capture, or schedules the init timer, whose onTimer branch starts
	 * a ScanViewTask after startDelay ms. In the timer case it reports true before the camera is
	 * actually open.
	 */
	protected boolean startScan()
	{
		errorMessage = null;
		this.resetState(true);
		boolean started;
		if (BarCodeDecoder.deviceConfig.directCapture)
		{
			started = startCapture();
		}
		else
		{
			initTimer = new Timer();
			initTask = new TimerCallbackTask(initTimer, this);
			initTimer.schedule(initTask, startDelay);
			started = true;
		}
		return started;
	}

	/**
	 * Shows only OK (inactive) and Exit, opens the player, and on failure closes it again and
	 * returns false. With continuous scanning it arms standby only if no standby timer exists,
	 * then schedules the first snapshot. Otherwise it only arms the standby timer and waits for
	 * the select key.
	 */
	protected boolean startCapture()
	{
		BarCodeDecoder.collectGarbage();
		synchronized (this)
		{
			if (menuOptions != null)
			{
				menuOptions.setVisible(false);
				menuOptions.setActive(false);
				menuOptions.layoutText();
			}
			if (menuOk != null)
			{
				menuOk.setVisible(true);
				menuOk.setActive(false);
				menuOk.layoutText();
			}
			if (menuScan != null)
			{
				menuScan.setVisible(false);
				menuScan.setActive(false);
				menuScan.layoutText();
			}
			if (menuResume != null)
			{
				menuResume.setVisible(false);
				menuResume.setActive(false);
				menuResume.layoutText();
			}
			if (menuExit != null)
			{
				menuExit.setVisible(true);
				menuExit.setActive(true);
				menuExit.layoutText();
			}
			repaint();
		}
		if (!openPlayer())
		{
			closePlayer(false);
			return false;
		}
		// In continuous mode the snapshot timer leads to startSnapshotThread, which runs a
		// ScanController.
		if (this.isScanAvailable())
		{
			if (standbyDelay > 0)
			{
				if (standbyTimer == null)
				{
					standbyTimer = new Timer();
					standbyTask = new TimerCallbackTask(standbyTimer, this);
					standbyTimer.schedule(standbyTask, standbyDelay);
				}
			}
			this.scheduleSnapshot();
			return true;
		}
		try
		{
			synchronized (this)
			{
				if (standbyDelay > 0)
				{
					standbyTimer = new Timer();
					standbyTask = new TimerCallbackTask(standbyTimer, this);
					standbyTimer.schedule(standbyTask, standbyDelay);
				}
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.Start2: " + e);
		}
		return true;
	}

	/**
	 * Central teardown. It hides the OK, Options, Resume and Exit labels but not Scan, and drops
	 * frame data, images, messages and the decode result. It closes the player when closeFirst is
	 * true, then cancels and nulls every timer/task pair and resets the snapshot, pause and
	 * animation flags. Callers that must not touch the player here pass false.
	 */
	protected void resetState(final boolean closeFirst)
	{
		if (menuOk != null)
		{
			menuOk.setVisible(false);
			menuOk.layoutText();
		}
		if (menuOptions != null)
		{
			menuOptions.setVisible(false);
			menuOptions.layoutText();
		}
		if (menuResume != null)
		{
			menuResume.setVisible(false);
			menuResume.layoutText();
		}
		if (menuExit != null)
		{
			menuExit.setVisible(false);
			menuExit.layoutText();
		}
		frameData = null;
		frameImage = null;
		snapImage = null;
		statusMessage = null;
		resultMessage = null;
		decodeResult = null;
		if (closeFirst)
		{
			this.closePlayer(false);
		}
		if (standbyTimer != null)
		{
			standbyTimer.cancel();
			standbyTimer = null;
		}
		if (standbyTask != null)
		{
			standbyTask.cancel();
			standbyTask = null;
		}
		if (initTimer != null)
		{
			initTimer.cancel();
			initTimer = null;
		}
		if (initTask != null)
		{
			initTask.cancel();
			initTask = null;
		}
		if (resumeTimer != null)
		{
			resumeTimer.cancel();
			resumeTimer = null;
		}
		if (resumeTask != null)
		{
			resumeTask.cancel();
			resumeTask = null;
		}
		if (frameTimer != null)
		{
			frameTimer.cancel();
			frameTimer = null;
		}
		if (frameTask != null)
		{
			frameTask.cancel();
			frameTask = null;
		}
		if (snapshotTimer != null)
		{
			snapshotTimer.cancel();
			snapshotTimer = null;
		}
		if (snapshotTask != null)
		{
			snapshotTask.cancel();
			snapshotTask = null;
		}
		if (pauseTimer != null)
		{
			pauseTimer.cancel();
			pauseTimer = null;
		}
		if (pauseTask != null)
		{
			pauseTask.cancel();
			pauseTask = null;
		}
		if (stopTimer != null)
		{
			stopTimer.cancel();
			stopTimer = null;
		}
		if (stopTask != null)
		{
			stopTask.cancel();
			stopTask = null;
		}
		if (errorTimer != null)
		{
			errorTimer.cancel();
			errorTimer = null;
		}
		if (errorTask != null)
		{
			errorTask.cancel();
			errorTask = null;
		}
		if (decodeTimer != null)
		{
			decodeTimer.cancel();
			decodeTimer = null;
		}
		if (decodeTask != null)
		{
			decodeTask.cancel();
			decodeTask = null;
		}
		snapshotPending = false;
		pausePending = false;
		animating = false;
		animationStep = 0;
		BarCodeDecoder.collectGarbage();
	}

	/**
	 * MMAPI callback. ERROR events go to onCameraError. STARTED switches the soft keys to the
	 * live-view layout: Options and OK visible with OK inactive, Scan active but hidden, Resume
	 * hidden, Exit enabled. The static player field, not the parameter, decides whether the event
	 * is ignored.
	 */
	public void playerUpdate(final Player player, final String event, final Object data)
	{
		if (ScanView.player == null)
		{
			return;
		}
		// Events are compared by reference with the PlayerListener constants.
		if (event == PlayerListener.ERROR)
		{
			String message = "playerupdate evt=" + event.toString();
			if (data != null)
			{
				message = message + " data=" + data.toString();
			}
			this.onCameraError(message);
		}
		if (event == PlayerListener.STARTED)
		{
			if (menuOptions != null)
			{
				menuOptions.setVisible(true);
				menuOptions.setActive(true);
				menuOptions.layoutText();
			}
			if (menuOk != null)
			{
				menuOk.setVisible(true);
				menuOk.setActive(false);
				menuOk.layoutText();
			}
			if (menuScan != null)
			{
				menuScan.setVisible(false);
				menuScan.setActive(true);
				menuScan.layoutText();
			}
			if (menuResume != null)
			{
				menuResume.setVisible(false);
				menuResume.setActive(false);
				menuResume.layoutText();
			}
			if (menuExit != null)
			{
				menuExit.setVisible(true);
				menuExit.setActive(true);
				menuExit.layoutText();
			}
			repaint();
		}
	}

	/**
	 * Draws the background, title image and soft-key bar image, then the title and soft keys,
	 * before the base class message box, so the message appears over a fully redrawn screen. Any
	 * failure is only logged.
	 */
	protected void paintMessage(final String text, final Graphics graphics)
	{
		try
		{
			if (backgroundImage != null)
			{
				graphics.drawImage(backgroundImage, backgroundX, backgroundY, backgroundAnchorX | backgroundAnchorY);
			}
			if (titleImage != null)
			{
				graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (softKeyBarImage != null)
			{
				graphics.drawImage(softKeyBarImage, 0, this.getContentY() + this.getContentHeight(), Graphics.TOP | Graphics.LEFT);
			}
			paintTitle(graphics);
			paintSoftKeys(graphics);
			super.paintMessage(text, graphics);
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.DrawMessage: " + e.toString());
		}
	}

	/**
	 * Paints in order: base content (or a black screen with soft keys under direct capture with a
	 * viewfinder), then one layer chosen by state, then the soft-key labels. Initializing wins
	 * over standby, and standby prefers the error text to the standby text. Otherwise the
	 * snapshot, status box, result message, timer image and video frame box are drawn as their
	 * fields allow. The body holds the canvas lock shared with the synchronized state updates.
	 */
	public void paint(final Graphics graphics)
	{
		if (!this.display.getCurrent().isShown())
		{
			return;
		}
		synchronized (this)
		{
			if (viewfinder != null && BarCodeDecoder.deviceConfig.directCapture)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				paintSoftKeys(graphics);
			}
			else
			{
				super.paint(graphics);
			}
			if (initializing)
			{
				paintMessage(LanguageTable.decodeString("STR_DLG_INITIALIZING_CAMERA"), graphics);
			}
			else if (standbyActive)
			{
				paintMessage((errorMessage != null) ? errorMessage : standbyMessage, graphics);
			}
			else
			{
				if (snapImage != null)
				{
					try
					{
						final int width = snapImage.getWidth();
						final int height = snapImage.getHeight();
						// Shift binds looser than minus, so this is (contentHeight - height) / 2.
						// Example: 260-high content and a 144-high snapshot give offsetY 58, padY
						// 57 and a 146-high outline, one pixel around the image.
						final int offsetY = getContentHeight() - height >> 1;
						final int padY = Math.max(offsetY - 1, 0);
						final int rectH = getContentHeight() - 2 * padY;
						final int offsetX = getContentWidth() - width >> 1;
						final int padX = Math.max(offsetX - 1, 0);
						final int rectW = getContentWidth() - 2 * padX;
						graphics.drawRect(getContentX() + padX, getContentY() + padY, rectW, rectH);
						graphics.drawImage(snapImage, getContentX() + (getContentWidth() >> 1), getContentY() + (getContentHeight() >> 1), Graphics.VCENTER | Graphics.HCENTER);
						try
						{
							if (animating)
							{
								// Corner markers move inward as the animation advances
								final FixedPoint scaled = new FixedPoint(animationStep).divideByScalar(animationMax).multiply(overlayScale);
								final int minSize = Math.min(width, height);
								final int baseOffset = Math.max(offsetX, offsetY);
								// Example: at step 25 of 25 the factor is 0.3. For a 192x144
								// snapshot in 240x260 content, baseOffset is max(24, 58) = 58, and
								// both offsets are about 0.3 × 144 + 58 = 101, so the markers move
								// along the diagonal.
								final int cornerX = scaled.multiplyByScalar(minSize).toInt() + baseOffset;
								final int cornerY = scaled.multiplyByScalar(minSize).toInt() + baseOffset;
								graphics.setColor(16737843);
								// Each corner is two bars, cornerLength by cornerThickness,
								// forming an L; the eight calls draw the four corners mirrored
								// about the content centre.
								graphics.fillRect(getContentX() + cornerX, getContentY() + cornerY, cornerLength, cornerThickness);
								graphics.fillRect(getContentX() + cornerX, getContentY() + cornerY, cornerThickness, cornerLength);
								graphics.fillRect(getContentX() + getContentWidth() - cornerX - cornerLength, getContentY() + cornerY, cornerLength, cornerThickness);
								graphics.fillRect(getContentX() + getContentWidth() - cornerX - cornerThickness, getContentY() + cornerY, cornerThickness, cornerLength);
								graphics.fillRect(getContentX() + cornerX, getContentY() + getContentHeight() - cornerY - cornerThickness, cornerLength, cornerThickness);
								graphics.fillRect(getContentX() + cornerX, getContentY() + getContentHeight() - cornerY - cornerLength, cornerThickness, cornerLength);
								graphics.fillRect(getContentX() + getContentWidth() - cornerX - cornerLength, getContentY() + getContentHeight() - cornerY - cornerThickness, cornerLength, cornerThickness);
								graphics.fillRect(getContentX() + getContentWidth() - cornerX - cornerThickness, getContentY() + getContentHeight() - cornerY - cornerLength, cornerThickness, cornerLength);
							}
						}
						catch (final Throwable e)
						{
							System.out.println("ScanView.paint animation: " + e.toString());
						}
					}
					catch (final Throwable e)
					{
						System.out.println("ScanView.paint snapimage: " + e.toString());
					}
				}
				try
				{
					if (statusMessage != null)
					{
						final Font font = getMediumFont();
						graphics.setFont(font);
						final int height = font.getHeight();
						final int stringWidth = font.stringWidth(statusMessage);
						// The box is stringWidth + 12 wide and height + 12 tall, centred
						// horizontally. It runs from height + 11 above the content bottom to just
						// past it, and the text ends 4 pixels above the bottom.
						graphics.setColor(467026);
						graphics.fillRect(getContentX() + (getContentWidth() >> 1) - (stringWidth >> 1) - 1 - 5, getContentY() + getContentHeight() - height - 11, stringWidth + 2 + 10,
							height + 2 + 10);
						graphics.setColor(16777215);
						graphics.drawString(statusMessage, getContentX() + (getContentWidth() >> 1), getContentY() + getContentHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				catch (final Throwable e)
				{
					System.out.println("ScanView.paint message: " + e.toString());
					if (statusMessage == null)
					{
						System.out.println("null message");
					}
					else
					{
						System.out.println("message=" + statusMessage);
					}
					System.out.println("x=" + getContentX() + " y=" + getContentY() + " w=" + getContentWidth() + " h=" + getContentHeight());
				}
				if (resultMessage != null)
				{
					paintMessage(resultMessage, graphics);
				}
				if (showTimer)
				{
					graphics.drawImage(timerImage, 92, 124, Graphics.TOP | Graphics.LEFT);
				}
				// The frame is drawn only while live video is visible and ready and setOverlayBox
				// gave a positive size. It is two pixels thick and lies just outside the rectangle
				// starting at boxX, boxY.
				if (videoController != null && videoController.isVisible() && this.boxWidth > 0 && this.boxHeight > 0 && videoReady)
				{
					graphics.setColor(this.boxColor);
					graphics.drawLine(this.boxX - 1, this.boxY - 1, this.boxX + this.boxWidth, this.boxY - 1);
					graphics.drawLine(this.boxX - 1, this.boxY - 2, this.boxX + this.boxWidth, this.boxY - 2);
					graphics.drawLine(this.boxX - 1, this.boxY + this.boxHeight, this.boxX + this.boxWidth, this.boxY + this.boxHeight);
					graphics.drawLine(this.boxX - 1, this.boxY + this.boxHeight + 1, this.boxX + this.boxWidth, this.boxY + this.boxHeight + 1);
					graphics.drawLine(this.boxX - 1, this.boxY - 1, this.boxX - 1, this.boxY + this.boxHeight);
					graphics.drawLine(this.boxX - 2, this.boxY - 1, this.boxX - 2, this.boxY + this.boxHeight);
					graphics.drawLine(this.boxX + this.boxWidth, this.boxY - 1, this.boxX + this.boxWidth, this.boxY + this.boxHeight);
					graphics.drawLine(this.boxX + this.boxWidth + 1, this.boxY - 1, this.boxX + this.boxWidth + 1, this.boxY + this.boxHeight);
				}
			}
			// Labels are painted last so they sit above every state layer.
			if (menuOk != null)
			{
				menuOk.paint(graphics);
			}
			if (menuScan != null)
			{
				menuScan.paint(graphics);
			}
			if (menuOptions != null)
			{
				menuOptions.paint(graphics);
			}
			if (menuResume != null)
			{
				menuResume.paint(graphics);
			}
			if (menuExit != null)
			{
				menuExit.paint(graphics);
			}
		}
	}

	/**
	 * Ignored unless live video exists and no snapshot, pause or initialization is under way. With
	 * a camera controller it clears state, hides Options and Exit, starts auto-focus and waits 100
	 * ms. Without one it waits stopDelay ms. Either way the video is hidden, the timer image is
	 * shown, and onTimer then calls takeSnapshot.
	 */
	protected void requestSnapshot()
	{
		if (player == null || videoController == null || snapshotPending || pausePending || initializing)
		{
			return;
		}
		if (amms != null)
		{
			this.resetState(false);
			if (menuOptions != null)
			{
				menuOptions.setVisible(false);
				menuOptions.layoutText();
			}
			if (menuExit != null)
			{
				menuExit.setVisible(false);
				menuExit.layoutText();
			}
			// Set after resetState, which clears it; it blocks further requests until takeSnapshot
			// resets it.
			pausePending = true;
			amms.enableAutoFocus();
			pauseTimer = new Timer();
			pauseTask = new TimerCallbackTask(pauseTimer, this);
			pauseTimer.schedule(pauseTask, 100L);
			viewfinder.capturing = true;
			videoController.setVisible(false);
			showTimer = true;
			repaint();
		}
		else
		{
			stopTimer = new Timer();
			stopTask = new TimerCallbackTask(stopTimer, this);
			stopTimer.schedule(stopTask, stopDelay);
			videoController.setVisible(false);
			showTimer = true;
			viewfinder.capturing = true;
			repaint();
		}
	}

	/**
	 * Clears timers and flags without touching the player, freezes the viewfinder and marks
	 * snapshotPending, then hands capture to a SnapshotThread. Failures are reported through
	 * onCameraError.
	 */
	protected void takeSnapshot()
	{
		BarCodeDecoder.collectGarbage();
		try
		{
			this.resetState(false);
			if (viewfinder != null)
			{
				viewfinder.freeze();
			}
			snapshotPending = true;
	        startSnapshotRun();
		}
		catch (final Throwable e)
		{
			viewfinder.capturing = false;
			System.out.println("ScanView.Snapshot.run3: " + e);
			this.onCameraError("ScanView.Snapshot.run3: " + e.toString());
		}
	}

    /**
     * Clears the capturing flag that requestSnapshot set, before the thread starts.
     */
    private void startSnapshotRun()
    {
        viewfinder.capturing = false;
        new SnapshotThread(this, this).start();
    }

	/**
	 * Replaces any pending snapshot timer, so only one snapshot is scheduled at a time; it fires
	 * after snapDelay ms into startSnapshotThread.
	 */
	protected void scheduleSnapshot()
	{
		if (snapshotTimer != null)
		{
			snapshotTimer.cancel();
			snapshotTimer = null;
		}
		if (snapshotTask != null)
		{
			snapshotTask.cancel();
			snapshotTask = null;
		}
		snapshotTimer = new Timer();
		snapshotTask = new TimerCallbackTask(snapshotTimer, this);
		snapshotTimer.schedule(snapshotTask, snapDelay);
	}

	/**
	 * Used by the continuous path: cancels the snapshot timer, marks snapshotPending and starts a
	 * ScanController on this view.
	 */
	protected void startSnapshotThread()
	{
		BarCodeDecoder.collectGarbage();
		try
		{
			if (snapshotTimer != null)
			{
				snapshotTimer.cancel();
				snapshotTimer = null;
			}
			if (snapshotTask != null)
			{
				snapshotTask.cancel();
				snapshotTask = null;
			}
			snapshotPending = true;
			new ScanController(this).start();
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.Snapshot.run3: " + e);
			this.onCameraError("ScanView.Snapshot.run3: " + e.toString());
		}
	}

	/**
	 * Turns frameData, the encoded image bytes, into an Image, builds the preview, and releases
	 * the camera while keeping the display. It shows the processing status and starts the 100 ms
	 * corner animation before BarCodeDecoder.decodeImage runs on the full frame. frameData must be
	 * set first; null throws and ends in onCameraError. If decoding fails while the view is
	 * neither in standby nor stopped, a failure message appears with only OK active. On success
	 * this method leaves the animation and status as they are.
	 */
	protected void decodeSnapshot()
	{
		try
		{
			if (BarCodeDecoder.isDebugMode())
			{
				BarCodeDecoder.setSnapshot(frameData);
			}
			BarCodeDecoder.collectGarbage();
			frameImage = Image.createImage(frameData, 0, frameData.length);
			// Dropped right after conversion, so the byte array and the image are not both held
			// through decoding.
			frameData = null;
			if (BarCodeDecoder.isDebugMode())
			{
				BarCodeDecoder.setPlaceholderImage(frameImage);
			}
			this.createSnapImage(frameImage);
			this.closePlayer(true);
			statusMessage = LanguageTable.decodeString("STR_DLG_PROCESSING_PLEASE_WAIT");
			repaint();
			serviceRepaints();
			BarCodeDecoder.collectGarbage();
			frameTimer = new Timer();
			frameTask = new TimerCallbackTask(frameTimer, this);
			// Fixed-rate ticks go to advanceAnimation, which stops counting at animationMax.
			frameTimer.scheduleAtFixedRate(frameTask, frameDelay, frameDelay);
			animating = true;
			showTimer = false;
			repaint();
			serviceRepaints();
			if (!BarCodeDecoder.decodeImage(frameImage))
			{
				BarCodeDecoder.collectGarbage();
				synchronized (this)
				{
					animating = false;
					if (frameTimer != null)
					{
						frameTimer.cancel();
						frameTimer = null;
					}
					if (frameTask != null)
					{
						frameTask.cancel();
						frameTask = null;
					}
					statusMessage = null;
				}
				// Standby or close may have happened while decoding ran; in that case the failure
				// message is not shown.
				if (standbyActive || stopped)
				{
					return;
				}
				// Clears timers and the previous result. The new result is read after this call
				// because resetState nulls decodeResult.
				this.resetState(false);
				synchronized (this)
				{
					decodeResult = BarCodeDecoder.getLastDecodeResult();
					resultMessage = this.getDecodeFailureMessage();
					if (menuExit != null)
					{
						menuExit.setActive(false);
					}
					if (menuOptions != null)
					{
						menuOptions.setActive(false);
					}
					if (menuOk != null)
					{
						menuOk.setActive(true);
						menuOk.setVisible(true);
					}
					if (menuScan != null)
					{
						menuScan.setActive(false);
					}
				}
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.Snapshot.run1: " + e);
			frameData = null;
			frameImage = null;
			this.onCameraError(e.toString());
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Picks the generic retry text unless the last decode result has mode 1, which gets the "move
	 * farther" text. It reads decodeResult, so it must run after that is set.
	 */
	protected String getDecodeFailureMessage()
	{
		String text = LanguageTable.decodeString("STR_ERROR_NO_BARCODE_DECODED_TRY_AGAIN");
		if (decodeResult != null && decodeResult.mode == 1)
		{
			text = LanguageTable.decodeString("STR_DLG_TRY_MOVING_FARTHER");
		}
		return text;
	}

	/**
	 * Builds snapImage, a copy of the frame reduced by nearest-neighbour sampling to at most
	 * snapScale of the content area. When the camera is rotated by 90 the copy is also turned a
	 * quarter clockwise. The longer image side gets 80% of the matching screen side and the other
	 * side follows the aspect ratio, capped at 80% of its own screen side. Frames already small
	 * enough are reused (default) or only rotated (90). On any failure snapImage stays null.
	 */
	protected void createSnapImage(final Image image)
	{
		final int screenW = getContentWidth();
		final int screenH = getContentHeight();
		final int width = image.getWidth();
		final int height = image.getHeight();
		System.out.println("CreateSnapimage screen " + screenW + "x" + screenH + " image " + width + "x" + height);
		snapImage = null;
		try
		{
			final FixedPoint fpW = new FixedPoint(width);
			final FixedPoint fpH = new FixedPoint(height);
			switch (BarCodeDecoder.deviceConfig.rotate)
			{
			default:
				{
					final int scaledW;
					final int scaledH;
					
					// Example: a 640x480 frame in 240x260 content gives scaledW = 240 × 0.8 = 192
					// and scaledH = min(192 × 480 / 640 = 144, 260 × 0.8 = 208) = 144.
					if (fpW.isGreaterThan(fpH))
					{
						scaledW = new FixedPoint(screenW).multiply(this.snapScale).toInt();
						scaledH = Math.min(new FixedPoint(scaledW).multiply(fpH).divide(fpW).toInt(), new FixedPoint(screenH).multiply(this.snapScale).toInt());
					}
					else
					{
						scaledH = new FixedPoint(screenH).multiply(this.snapScale).toInt();
						scaledW = Math.min(new FixedPoint(scaledH).multiply(fpW).divide(fpH).toInt(), new FixedPoint(screenW).multiply(this.snapScale).toInt());
					}
					System.out.println("final " + scaledW + "x" + scaledH + " image " + fpW.toInt() + "x" + fpH.toInt());
					if (scaledW < fpW.toInt() || scaledH < fpH.toInt())
					{
						final int[] pixels = new int[scaledW * scaledH];
						final int[] srcRow = new int[fpW.toInt()];
						// Source step per output pixel, for example 640 / 192 ≈ 3.33. Output
						// column col samples roughly source column col × 3.33, clamped to the last
						// column.
						final FixedPoint stepW = new FixedPoint(fpW).divideByScalar(scaledW);
						final FixedPoint stepH = new FixedPoint(fpH).divideByScalar(scaledH);
						FixedPoint srcY = new FixedPoint(0);
						for (int row = 0; row < scaledH; ++row)
						{
							int destIndex = row * scaledW;

							// Reads only the single source row needed for this output row into
							// srcRow, clamped to the last row.
							image.getRGB(srcRow, 0, fpW.toInt(), 0, Math.min(srcY.toInt(), fpH.toInt() - 1), fpW.toInt(), 1);

							FixedPoint srcX = new FixedPoint(0);

							for (int col = 0; col < scaledW; ++col)
							{
								pixels[destIndex + col] = srcRow[Math.min(srcX.toInt(), fpW.toInt() - 1)];

								srcX = srcX.add(stepW);
							}

							srcY = srcY.add(stepH);
						}
						snapImage = Image.createRGBImage(pixels, scaledW, scaledH, false);
					}
					else
					{
						snapImage = image;
						System.out.println("snapimage=image " + scaledW + "x" + scaledH);
					}
					break;
				}
			case 90:
				{
					// Rotated camera: the image is turned while it is scaled
					final int scaledW;
					final int scaledH;
					if (fpW.isGreaterThan(fpH))
					{
						// Rotated case: the frame's width is limited by the screen height, because
						// the width becomes vertical after the turn.
						scaledW = new FixedPoint(screenH).multiply(this.snapScale).toInt();
						scaledH = Math.min(new FixedPoint(scaledW).multiply(fpH).divide(fpW).toInt(), new FixedPoint(screenW).multiply(this.snapScale).toInt());
					}
					else
					{
						scaledH = new FixedPoint(screenW).multiply(this.snapScale).toInt();
						scaledW = Math.min(new FixedPoint(scaledH).multiply(fpW).divide(fpH).toInt(), new FixedPoint(screenH).multiply(this.snapScale).toInt());
					}
					if (scaledH < fpH.toInt() || scaledW < fpW.toInt())
					{
						final FixedPoint stepW = new FixedPoint(fpW).divideByScalar(scaledW);
						final FixedPoint stepH = new FixedPoint(fpH).divideByScalar(scaledH);
						System.out.println("scaling using " + stepW.toInt() + "x" + stepH.toInt());
						final int[] pixels = new int[scaledH * scaledW];
						final int[] srcRow = new int[fpW.toInt()];
						FixedPoint srcY = new FixedPoint(0);
						for (int row = 0; row < scaledH; ++row)
						{
							// Source row r goes to output column scaledH - 1 - r, and each sampled
							// source column c to output row c, stepping scaledH per pixel. The
							// result is scaledH wide and scaledW tall, a clockwise quarter turn.
							int destIndex = scaledH - row - 1;
							image.getRGB(srcRow, 0, fpW.toInt(), 0, Math.min(srcY.toInt(), fpH.toInt() - 1), fpW.toInt(), 1);

							FixedPoint srcX = new FixedPoint(0);

							for (int col = 0; col < scaledW; ++col)
							{
								pixels[destIndex] = srcRow[Math.min(srcX.toInt(), fpW.toInt() - 1)];
								destIndex += scaledH;

								srcX = srcX.add(stepW);
							}

							srcY = srcY.add(stepH);
						}
						snapImage = Image.createRGBImage(pixels, scaledH, scaledW, false);
					}
					else
					{
						// Already small enough: rotate at full size with the same index scheme,
						// without sampling.
						final int rows = fpH.toInt();
						final int cols = fpW.toInt();
						final int[] pixels = new int[rows * cols];
						final int[] srcRow = new int[fpW.toInt()];
						for (int row = 0; row < rows; ++row)
						{
							int destIndex = rows - row - 1;

							image.getRGB(srcRow, 0, fpW.toInt(), 0, row, fpW.toInt(), 1);

							for (int col = 0; col < cols; ++col)
							{
								pixels[destIndex] = srcRow[col];
								destIndex += rows;
							}
						}
						snapImage = Image.createRGBImage(pixels, fpH.toInt(), fpW.toInt(), false);
					}
					break;
				}
			}
			System.out.println("snapimage is done " + snapImage.getWidth() + "x" + snapImage.getHeight());
		}
		catch (final Throwable e)
		{
			System.out.println("SnapView.CreateSnapimage: " + e);
			snapImage = null;
		}
	}

	/**
	 * Advances one step per frame tick up to animationMax under the lock, then repaints outside
	 * it; once the maximum is reached, further ticks do nothing.
	 */
	protected void advanceAnimation()
	{
		synchronized (this)
		{
			if (animationStep >= animationMax)
			{
				return;
			}
			++animationStep;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Single callback for every timer. Each branch matches the timer by reference against the
	 * current field, so a timer that was cancelled and replaced falls through. The pause, stop and
	 * decode branches cancel and null their own one-shot timer before acting, so the finished
	 * timer is gone before the next step runs.
	 */
	public void onTimer(final Timer timer)
	{
		if (timer == frameTimer)
		{
			this.advanceAnimation();
			return;
		}
		// The init timer field is left set here and is cleared by the next resetState.
		if (timer == initTimer)
		{
			new ScanViewTask(this).start();
			return;
		}
		// Resuming goes through BarCodeDecoder.showScan rather than reopening the player here.
		if (timer == resumeTimer)
		{
			BarCodeDecoder.showScan();
			return;
		}
		if (timer == standbyTimer)
		{
			this.showStandby(LanguageTable.decodeString("STR_DLG_CAMERA_STANDBY"));
			return;
		}
		if (timer == pauseTimer)
		{
			synchronized (this)
			{
				if (pauseTimer != null)
				{
					pauseTimer.cancel();
					pauseTimer = null;
				}
				if (pauseTask != null)
				{
					pauseTask.cancel();
					pauseTask = null;
				}
			}
			this.takeSnapshot();
			return;
		}
		if (timer == errorTimer)
		{
			this.showStandby(LanguageTable.decodeString("STR_ERROR_CAMERA_NOT_AVAILABLE"));
			return;
		}
		if (timer == stopTimer)
		{
			synchronized (this)
			{
				if (stopTimer != null)
				{
					stopTimer.cancel();
					stopTimer = null;
				}
				if (stopTask != null)
				{
					stopTask.cancel();
					stopTask = null;
				}
			}
			this.takeSnapshot();
			return;
		}
		if (timer == decodeTimer)
		{
			if (decodeTimer != null)
			{
				decodeTimer.cancel();
				decodeTimer = null;
			}
			if (decodeTask != null)
			{
				decodeTask.cancel();
				decodeTask = null;
			}
			this.decodeSnapshot();
			return;
		}
		if (timer == snapshotTimer)
		{
			this.startSnapshotThread();
		}
	}

	/**
	 * The end key closes the view before quitting, so the player and timers are released.
	 */
	protected void onEndKey()
	{
		super.onEndKey();
		close();
		BarCodeDecoder.quitApp();
	}

	/**
	 * Left soft key, in priority order. In standby it asks for a new scan. A visible Resume
	 * reopens the scan unless the player is still active. A visible Options closes this view and
	 * opens the options. A visible OK reopens the scan only when no player is active.
	 */
	protected void onLeftSoftKey()
	{
		this.onOtherKey();
		if (standbyActive)
		{
			this.triggerDecode();
			return;
		}
		if (menuResume != null && menuResume.isVisible())
		{
			if (playerActive)
			{
				return;
			}
			BarCodeDecoder.showScan();
			return;
		}
		if (menuOptions != null && menuOptions.isVisible())
		{
			this.close();
			BarCodeDecoder.showOptions();
			return;
		}
		if (menuOk != null && menuOk.isVisible())
		{
			if (!playerActive)
			{
				BarCodeDecoder.showScan();
			}
		}
	}

	/**
	 * Acts only while Exit is visible; resetState and close hide it.
	 */
	protected void onRightSoftKey()
	{
		this.onOtherKey();
		if (menuExit != null && menuExit.isVisible())
		{
			this.close();
			BarCodeDecoder.quitApp();
		}
	}

	/**
	 * Select key: standby and Resume behave as on the left soft key. With continuous scanning off
	 * and OK visible, it takes a snapshot while the camera runs, or reopens the scan otherwise.
	 * Failing those, a visible Options opens the options.
	 */
	protected void onSelect()
	{
		this.onOtherKey();
		if (standbyActive)
		{
			this.triggerDecode();
			return;
		}
		if (menuResume != null && menuResume.isVisible())
		{
			BarCodeDecoder.showScan();
			return;
		}
		if (!this.isScanAvailable() && menuOk != null && menuOk.isVisible())
		{
			if (!playerActive)
			{
				BarCodeDecoder.showScan();
				return;
			}
			this.requestSnapshot();
			return;
		}
		if (menuOptions != null && menuOptions.isVisible())
		{
			this.close();
			BarCodeDecoder.showOptions();
			return;
		}
	}

	/**
	 * Every handled key restarts the standby countdown, so standby only comes after standbyDelay
	 * ms without input.
	 */
	protected void onOtherKey()
	{
		if (standbyTimer != null)
		{
			standbyTimer.cancel();
			standbyTimer = null;
		}
		if (standbyTask != null)
		{
			standbyTask.cancel();
			standbyTask = null;
		}
		if (standbyDelay > 0)
		{
			standbyTimer = new Timer();
			standbyTask = new TimerCallbackTask(standbyTimer, this);
			standbyTimer.schedule(standbyTask, standbyDelay);
		}
	}

	/**
	 * In debug mode the 0 key opens the debug screen instead of the default handling.
	 */
	protected void handleKey(final int key)
	{
		if (key == KEY_NUM0 && BarCodeDecoder.isDebugMode())
		{
			BarCodeDecoder.showDebug();
			return;
		}
		super.handleKey(key);
	}

	/**
	 * Enters standby: records the text painted in place of video, closes the player, cancels
	 * timers, and leaves only Resume and Exit visible and active. Reached from the standby timer
	 * and, with the camera-unavailable text, from the error timer.
	 */
	protected void showStandby(final String message)
	{
		standbyActive = true;
		standbyMessage = message;
		try
		{
			this.resetState(true);
			synchronized (this)
			{
				if (menuOptions != null)
				{
					menuOptions.setVisible(false);
					menuOptions.setActive(false);
					menuOptions.layoutText();
				}
				if (menuOk != null)
				{
					menuOk.setVisible(false);
					menuOk.setActive(false);
					menuOk.layoutText();
				}
				if (menuScan != null)
				{
					menuScan.setVisible(false);
					menuScan.setActive(false);
					menuScan.layoutText();
				}
				if (menuResume != null)
				{
					menuResume.setVisible(true);
					menuResume.setActive(true);
					menuResume.layoutText();
				}
				if (menuExit != null)
				{
					menuExit.setVisible(true);
					menuExit.setActive(true);
					menuExit.layoutText();
				}
			}
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.Standby: " + e);
		}
		repaint();
	}

	/**
	 * Leaving standby always goes back through BarCodeDecoder.showScan.
	 */
	protected void triggerDecode()
	{
		BarCodeDecoder.showScan();
	}

	/**
	 * Called from hideNotify. While the camera is live and no snapshot or close is in progress, it
	 * disables Scan and Options and marks initializing and pendingResume. It then cancels standby,
	 * suspends the viewfinder and releases the player, so the camera is not held while the canvas
	 * is off screen.
	 */
	public void onHide()
	{
		if (!playerActive || stopped || snapshotPending)
		{
			return;
		}
		if (menuScan != null)
		{
			menuScan.setActive(false);
		}
		if (menuOptions != null)
		{
			menuOptions.setActive(false);
		}
		initializing = true;
		pendingResume = true;
		if (standbyTimer != null)
		{
			standbyTimer.cancel();
			standbyTimer = null;
		}
		if (standbyTask != null)
		{
			standbyTask.cancel();
			standbyTask = null;
		}
		if (viewfinder != null)
		{
			viewfinder.suspend();
		}
		videoReady = false;
		closePlayer(false);
		repaint();
		serviceRepaints();
	}

	/**
	 * Called from showNotify. After an onHide teardown it schedules the resume timer for 100 ms,
	 * which reopens via showScan, and paints the initializing message in the meantime. Separately,
	 * if the viewfinder asks for restoreVideo, its video control is shown again unless a snapshot
	 * is pending.
	 */
	public void onShow()
	{
		if (!playerActive && !stopped && !snapshotPending && pendingResume)
		{
			initializing = true;
			pendingResume = false;
			resumeTimer = new Timer();
			resumeTask = new TimerCallbackTask(resumeTimer, this);
			resumeTimer.schedule(resumeTask, 100L);
			repaint();
			serviceRepaints();
		}
		if (viewfinder != null && viewfinder.restoreVideo)
		{
			viewfinder.restoreVideo = false;
			if (videoController != null && !snapshotPending)
			{
				videoController.setVisible(true);
			}
		}
	}

	protected boolean hasTitle()
	{
		return true;
	}

	/**
	 * Continuous scanning needs both the global mode and this view's flag. onCameraError clears
	 * the flag, so after a camera error this view falls back to select-to-snap.
	 */
	protected boolean isScanAvailable()
	{
		return scanEnabled && BarCodeDecoder.isContinuousMode();
	}

	/**
	 * Sets the camera-unavailable text and releases the player while keeping the display. After
	 * 100 ms the error timer puts the view into standby, where paint prefers errorMessage. Any
	 * earlier error timer is replaced rather than stacked.
	 */
	public void onCameraError(String message)
	{
		errorMessage = LanguageTable.decodeString("STR_ERROR_CAMERA_NOT_AVAILABLE");
		System.out.println("ScanView.OnCameraError: " + message);
		try
		{
			this.closePlayer(true);
		}
		catch (final Throwable e)
		{
			System.out.println("ScanView.OnCameraError: error " + e.toString());
		}
		synchronized (this)
		{
			BarCodeDecoder.collectGarbage();
			if (errorTimer != null)
			{
				errorTimer.cancel();
				errorTimer = null;
			}
			if (errorTask != null)
			{
				errorTask.cancel();
				errorTask = null;
			}
			errorTimer = new Timer();
			errorTask = new TimerCallbackTask(errorTimer, this);
			errorTimer.schedule(errorTask, 100L);
		}
		if (this.isScanAvailable())
		{
			System.out.println("Disabling scanning");
			scanEnabled = false;
		}
	}

	public void showTitleText(String message)
	{
		String trimmed = message;
		// Drop leading characters until the text fits the content width
		while (trimmed != null && trimmed.length() > 0 && getTitleFont().stringWidth(trimmed) > getContentWidth())
		{
			trimmed = trimmed.substring(1, trimmed.length());
		}
		// Null or empty text is passed on unchanged; over-long text keeps its end, losing
		// characters from the front.
		super.showTitleText(trimmed);
	}

	protected boolean hasTitleStrip()
	{
		return false;
	}

	/**
	 * Canvas hooks: the platform calls these when the canvas leaves or returns to the screen.
	 */
	protected void hideNotify()
	{
		this.onHide();
	}

	protected void showNotify()
	{
		this.onShow();
	}
	
	/**
	 * Stores the box one pixel up and left of the given corner; paint draws its two-pixel frame
	 * outside that stored rectangle, and a zero width or height hides it.
	 */
	public void setOverlayBox(final int left, final int top, final int width, final int height, final int color)
	{
		this.boxX = left - 1;
		this.boxY = top - 1;
		this.boxWidth = width;
		this.boxHeight = height;
		this.boxColor = color;
	}
}
