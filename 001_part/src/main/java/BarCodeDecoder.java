import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

//! The main application class.
public class BarCodeDecoder extends MIDlet implements PlayerListener, TimerCallback   {

	public static String statusText = "";	
	public static String lastMessage = "";	

	//! The running application instance
	private static BarCodeDecoder instance = null;

	//! The display
	private Display display;
	//! The current view
	private NamedScreen currentView = null;
	//! The results
	private Vector results = null;
	//! History results
	private Vector historyResults = null;
	//! Favourites results
	private Vector favouriteResults = null;

	//! Current result select
	private int resultIndex= -1;
	//! Currently selected result
	private int historyGroupIndex = -1;
	//! Currently selected result
	private int historyItemIndex = -1;
	//! Currently selected result
	private int favouriteGroupIndex= -1;
	//! Currently selected result
	private int favouriteItemIndex = -1;

	//! History
	private HistoryStore history = null;
	//! Favourites
	private HistoryStore favourites = null;
	//! Settings
	private AppSettings settings = null;
	//! The sound
	private Player player = null;

	//! The logo
	private Image logoImage = null;
	//! A snapshot for debugging
	private byte[] snapshotBytes = null;

	//! Are we in debug mode?
	private boolean debugMode = false;
	//! Debug injection support
	private String injectionUrl = null;
	
	//! Are we still closing?
	private volatile boolean closing = false;

	//! Language table
	private String[] languageResources = null;
	//! Language names
	private String[] languageNames = null;
	//! Language help resources
	private String[] languageHelpResources = null;
	//! The language codes
	private String[] languageCodes = null;
	//! Language table 2
	private LanguageTable translations = null;
	//! Current language index
	private int languageIndex = -1;
	//! Manually entered text
	private String manualText = null;
	
	//! Ready to use
	private boolean viewReady = false;

	//! Configuration for this device
	public static DeviceConfig deviceConfig = null;
	
	/*! Placeholder image */
	private static Image placeholderImage = null;

	private boolean scanPending = false;
	
	/*! Text shown in DebugView */
	public String debugText = "";
	
	//! Last decode result
	public ScanState lastDecodeResult;
	
	//! The ScanView timer. Used to display its content with slight delay
	private Timer scanTimer = null;
	//! The ScanView timer. Used to display its content with slight delay
	private TimerCallbackTask scanTask = null;
	
	//! The delay timer. Used to delay the exit
	private Timer delayTimer = null;
	//! The delay task linked to delayTimer
	private TimerCallbackTask delayTask = null;

	//! The selected menu item
	private int optionsIndex = -1;
	
	//! Play sound on result screen show
	protected boolean playSound = false;

	//! User has requested manual entry
	protected static boolean manualRequested = false;

	//! Decoder engine result
	protected static String engineResult = null;
	
	//! Latest viewed history label
	protected static String historyKey = null;
	
	//! Latest viewed favourite label
	protected static String favouriteKey = null;
	
	//! Display label of the selected entry
	public static String selectedLabel = null;

	public static boolean shareMode = false;

	//! The view name as requested
	private String pendingView = null;
	//! Synchronize object for timer id
	private Object viewLock = new Object();
	//! The view timer. Used for after/next view goto
	private Timer viewTimer = null;
	//! The view task linked to viewTimer
	private TimerCallbackTask viewTask = null;
	
	//! Constructor
	public BarCodeDecoder() {
		System.out.println( "BarCodeDecoder this="+this+" bcd="+instance );
		display = Display.getDisplay(this);
	}
	
	//! Application entry point
	public void startApp() {
		System.out.println( "startApp this="+this+" bcd="+instance );
		synchronized (this) {
			// Only the first MIDlet object becomes the instance. A later startApp on that same
			// object, such as a resume after pauseApp, only refreshes the view. Any other object
			// returns at once.
			if (instance != null) {
				if (instance == this) {
					// pauseApp has closed the view, so currentView is null. refreshView then
					// requests the name "", and setView turns that into ScanView, or ManualView
					// without network or video.
					refreshView();	
				}
				return;
			}
			instance = this;
		
			// Device detection
			deviceConfig = new DeviceConfig();
			
			// Show logo screen
			try {
				boolean showLogo = !isSettingEnabled("Setup.DeviceDebug");
				boolean ready = false;
				if (showLogo)
					ready = setView( "LogoView" );
				else
					ready = setView( "DeviceDebugView" );

				// Initialize result container
				results = new Vector();

				// Open settings database
				settings = new AppSettings();
				// From here on, any throw lands in the catch below and skips every later step,
				// language loading included. A missing or non-numeric size property is enough,
				// because Integer.valueOf throws on "".
				settings.load();

				// Build history storage
				int count = Integer.valueOf( getProperty("General.HistorySize") ).intValue();
				history = new HistoryStore( count, "History" );
				history.loadHistory();

				// Build favorites storage
				count = Integer.valueOf( getProperty("General.FavouritesSize") ).intValue();
				favourites = new HistoryStore( count, "Favourites" );
				favourites.loadHistory();

				// Reset language table
				count = 0;
				// Languages are counted as a contiguous run Languages.Code0, Code1, and so on,
				// ending at the first missing or blank code, since getProperty returns "" for
				// missing keys. Codes after a gap are ignored.
				while (true) {	
					String lngcode = BarCodeDecoder.getProperty("Languages.Code"+count );
					if (lngcode.length() == 0)
						break;
					count++; 
				}

				// Get language info
				languageResources = new String[ count ];
				languageNames = new String[ count ];
				languageHelpResources = new String[ count ];
				languageCodes = new String[ count ];
				for (int i=0; i<count; i++) {
					languageResources[ i ] = BarCodeDecoder.getProperty("Languages.Resource"+i);
					languageNames[ i ] = BarCodeDecoder.getProperty("Languages.Name"+i);
					languageHelpResources[ i ] = BarCodeDecoder.getProperty("Languages.HelpResource"+i);
					languageCodes[ i ] = BarCodeDecoder.getProperty("Languages.Code"+i);
				}

				// Check for debugging mode
				debugMode = isSettingEnabled("Setup.Debug");

				// Check for code injection
				injectionUrl = BarCodeDecoder.getProperty("General.Injection");

				// Load translation table
				loadLanguage();

				// Leave the first screen unless the logo is still showing
				if (!ready || (showLogo && ((LogoView) currentView).isReady()))
					onLogoTimeout();

			} catch (Throwable t) {
				System.out.println("BarCodeDecoder.startApp: " + t);
			}
				
		}
	}

	//! Called whenever application goes background
	public void pauseApp() {
		// Only the active instance closes its view before acknowledging the pause.
		System.out.println( "pauseApp this="+this+" bcd="+instance );
		// If destroying
		if (instance != this)
			return;
			
		// Close the view
		closeView();

		// Signal back to phone
		notifyPaused();
	}

	//! Called whenever application must die
	public void destroyApp(boolean unconditional) {
		// The view is closed, then settings, history and favourites are saved in that order.
		// instance is cleared before notifyDestroyed, so guards that test for null treat the
		// application as gone.
		System.out.println( "destroyApp this="+this+" bcd="+instance );
	
		// If destroying
		if (instance != this)
			return;

		// Close the view
		closeView();
			
		// Close settings database
		settings.save();
		settings = null;
			
		// Close history
		history.saveHistory();
		history = null;

		// Close favourites
		favourites.saveHistory();
		favourites = null;
				
		// Close language table
		languageResources = null;
		languageNames = null;
		languageHelpResources = null;

		// Reset
		instance = null;
		
		// Acknowledge exit
		notifyDestroyed();
		
		// Debug message
		System.out.println( "destroyAppEnded");
	}


	//! Retrieve current view name
	String currentViewName() {
		String res = "";
		if (currentView != null)
			res = currentView.getName();
		return res;
	}
	
	//! Retrieve favourites size
	public static int getFavouritesSize() {
		int size = 0;
		String str  = BarCodeDecoder.instance.getAppProperty( "General.FavouritesSize" );
		// A missing size gives 0. A non-numeric value makes parseInt throw.
		if (str != null)
			size = Integer.parseInt( str );
		return size;
	}

	//! Close current view. Called on pause or destroy
	void closeView() {
	
		// Exit immediately
		if (instance==null)
			return;
			
		// Break out
		closing = true;
		// closing is raised before the lock is taken. refreshView, onLogoTimeout, decodeImage,
		// browseUrl and dialNumber therefore return early while the view is torn down. It is
		// lowered only at the end of this block.
		synchronized (this) {
			try {
				// Close timers
				cancelTimers();	
				if (currentView != null) {
					String viewName = currentViewName();
					// The OptionsView selection is kept in optionsIndex so setView reopens the
					// menu at the same item.
					if (viewName.equals( "OptionsView" ))
						optionsIndex = ((OptionsView) currentView).getSelectedIndex();
					currentView.close();
				}
			} catch (Throwable t) {
				System.out.println("BarCodeDecoder.CloseView: " + t);
			}
			// currentView is cleared even when close() throws.
			currentView = null;
			viewReady = false;

			// Garbage cleanup
			collectGarbage();
			closing = false;
		}
	}

	//! Garbage cleanup
	public static void collectGarbage() {
		Runtime.getRuntime().gc();
	}
	
	//! Set current view
	boolean setView( String name ) {
		// Check availability
		if (instance==null || isDelayPending())
			return false;

		// A request is refused with false when no instance exists or an exit delay is pending. A
		// null or empty name means ScanView, and ScanView becomes ManualView without network or
		// video.
		System.out.println( "SetView to " + name );
			
		// Check for empty returns
		if (name == null || name.length()==0)
			name = "ScanView";
		
		// Fall back to manual entry when scanning is unavailable
		if (name.equals( "ScanView" ))
			if (!Executer.isNetworkAvailable() || !deviceConfig.supportsVideo)
				name = "ManualView";
			
		synchronized (this) {
			// The name checks are one chain of ifs, and each name matches at most one. An unknown
			// name, or ManualView while Setup.EnableManual is off, leaves currentView null after
			// closeView and returns false.
			boolean done = false;
			try {
				closeView();
				if (name.equals( "DeviceDebugView" )) {
					currentView = new DeviceDebugView( display );
					done = ((DeviceDebugView) currentView).populateForm();
				}
				if (name.equals( "LogoView" )) {
					currentView = new LogoView( display );
					done = ((LogoView) currentView).open( Integer.valueOf( getProperty("Timing.Logo") ).intValue() );
				}
				if (name.equals( "ScanView" )) {
					manualRequested = false;
					currentView = new ScanView( display );
					done = ((ScanView) currentView).open( injectionUrl );
					// When ScanView fails to open, manual entry is requested. Outside debug mode
					// this also turns supportsVideo off, so later ScanView requests go to
					// ManualView.
					if (!done) {
						showManualWithText( null );
					}
				}
				if (name.equals( "OptionsView" )) {
					currentView = new OptionsView( display );
					done = ((OptionsView) currentView).openMenu( optionsIndex );
				}
				if (name.equals( "ResultsView" )) {
					// Single result, just show it
					if (results.size() == 1) {
						ResultParser resp = (ResultParser) results.elementAt( 0 );
						currentView = new BaseScreen( display );
						done = ((BaseScreen) currentView).showResult( resp, true );
					} else {
						currentView = new ResultsView( display );
						done = ((ResultsView) currentView).showResults( results, resultIndex );
					}
					playResultSound();
				}
				if (name.equals( "OneResultView" )) {
					ResultParser resp = null;
					// Index 0 is taken for a single result because resultIndex stays -1 until
					// showOneResult sets it.
					if (results.size() == 1) {
						resp = (ResultParser) results.elementAt( 0 );
					} else {
						resp = (ResultParser) results.elementAt( resultIndex );
					}
					currentView = new BaseScreen( display );
					done = ((BaseScreen) currentView).showResult( resp, true );
					playResultSound();
				}
				if (name.equals( "OneMoreResultView" )) {
					ResultParser resp = null;
					if (results.size() == 1) {
						resp = (ResultParser) results.elementAt( 0 );
					} else {
						resp = (ResultParser) results.elementAt( resultIndex );
					}
					currentView = new OneMoreResultView( display, true );
					done = ((OneMoreResultView) currentView).showBarCode( resp );
				}
				if (name.equals( "FavouritesView" )) {
					currentView = new FavouritesScreen( display );
					done = ((FavouritesScreen) currentView).layoutItems( favouriteResults, favouriteGroupIndex, favouriteItemIndex );
				}
				if (name.equals( "OneFavouriteView")) {
					ResultParser resp = null;
					// favouriteResults holds one Vector per stored entry, each with that entry's
					// parsed results. With only one entry, its first result is shown whatever the
					// indices are.
					if (favouriteResults.size() == 1) {
						resp = (ResultParser) ((Vector)(favouriteResults.elementAt( 0 ))).elementAt( 0 );
					} else {
						resp = (ResultParser) ((Vector)(favouriteResults.elementAt( favouriteGroupIndex ))).elementAt( favouriteItemIndex );
					}
					// The shown result's text becomes favouriteKey, which removeFavourite deletes
					// by.
					favouriteKey = resp.text;
					currentView = new OneFavouriteView( display );
					done = ((OneFavouriteView) currentView).showResult( resp, false );
				}
				if (name.equals( "OneMoreFavouriteView")) {
					ResultParser resp = null;
					if (favouriteResults.size() == 1) {
						resp = (ResultParser) ((Vector)(favouriteResults.elementAt( 0 ))).elementAt( 0 );
					} else {
						resp = (ResultParser) ((Vector)(favouriteResults.elementAt( favouriteGroupIndex ))).elementAt( favouriteItemIndex );
					}
					currentView = new FavouriteResultView( display );
					done = ((FavouriteResultView) currentView).showBarCode( resp );
				}
				if (name.equals( "HistoryResultsView" )) {
					currentView = new HistoryResultsView( display );
					done = ((HistoryResultsView) currentView).loadResults( historyResults, historyGroupIndex, historyItemIndex );
				}
				if (name.equals( "OneHistoryResultView")) {
					ResultParser resp = null;
					if (historyResults.size() == 1) {
						resp = (ResultParser) ((Vector)(historyResults.elementAt( 0 ))).elementAt( 0 );
					} else {
						resp = (ResultParser) ((Vector)(historyResults.elementAt( historyGroupIndex ))).elementAt( historyItemIndex );
					}
					// The shown result's text becomes historyKey, used by addFavourite and
					// deleteHistoryEntry.
					historyKey = resp.text;
					currentView = new OneHistoryResultView( display );
					done = ((OneHistoryResultView) currentView).showResult( resp, false );
				}
				if (name.equals( "OneMoreHistoryResultView")) {
					ResultParser resp = null;
					if (historyResults.size() == 1) {
						resp = (ResultParser) ((Vector)(historyResults.elementAt( 0 ))).elementAt( 0 );
					} else {
						resp = (ResultParser) ((Vector)(historyResults.elementAt( historyGroupIndex ))).elementAt( historyItemIndex );
					}
					currentView = new HistoryResultView( display );
					done = ((HistoryResultView) currentView).showBarCode( resp );
				}
				if (name.equals( "OneManualResultView" )) {
					// Both manual result views always show the first result.
					ResultParser resp = (ResultParser) results.elementAt( 0 );
					currentView = new BarcodeScreen( display );
					done = ((BarcodeScreen) currentView).showResult( resp, true );
				}
				if (name.equals( "OneMoreManualResultView")) {
					ResultParser resp = (ResultParser) results.elementAt( 0 );
					currentView = new ManualResultMoreView( display );
					done = ((ManualResultMoreView) currentView).showBarCode( resp );
				}
				if (name.equals( "AboutView" )) {
					currentView = new AboutView( display );
					done = ((AboutView) currentView).openView();
				}
				if (name.equals( "ManualView" ) && isSettingEnabled("Setup.EnableManual")) {
					currentView = new ManualView( display );
					done = ((ManualView) currentView).open( !Executer.isNetworkAvailable() || !deviceConfig.supportsVideo, manualRequested, manualText );
					manualRequested = false;
				}
				if (name.equals( "SettingsView" )) {
					currentView = new SettingsView( display );
					done = ((SettingsView) currentView).open( settings );
				}
				if (name.equals( "HelpView" )) {
					currentView = new HelpView( display );
					done = ((HelpView) currentView).loadHelp( BarCodeDecoder.getLanguageHelpResource() );
				}
				if (name.equals( "InviteView" )) {
					currentView = new InviteView( display );
					done = ((InviteView) currentView).open();
				}
				if (name.equals("UpdatesView" )) {
					currentView = new UpdatesView( display );
					done = ((UpdatesView) currentView).openView();
				}
				if (name.equals("NewsView" )) {
					currentView = new NewsView( display );
					done = ((NewsView) currentView).open();
				}
				if (name.equals( "ShareView" )) {
					currentView = new ShareView( display );
					done = ((ShareView) currentView).open();
				}
				if (name.equals( "ShareHistoryView")) {
					currentView = new ShareHistoryView( display );
					done = ((ShareHistoryView) currentView).loadResults( historyResults, historyGroupIndex, historyItemIndex );
				}
				if (name.equals( "ShareFavouritesView")) {
					currentView = new ShareFavouritesView( display );
					done = ((ShareFavouritesView) currentView).layoutItems( favouriteResults, favouriteGroupIndex, favouriteItemIndex );
				}
				if (name.equals( "OneShareHistoryView")) {
					ResultParser resp = null;
					if (historyResults.size() == 1) {
						resp = (ResultParser) ((Vector)(historyResults.elementAt( 0 ))).elementAt( 0 );
					} else {
						resp = (ResultParser) ((Vector)(historyResults.elementAt( historyGroupIndex ))).elementAt( historyItemIndex );
					}
					currentView = new OneShareHistoryView( display );
					done = ((OneShareHistoryView) currentView).openBarCode( resp, false );
				}
				if (name.equals( "OneShareFavouritesView")) {
					ResultParser resp = null;
					if (favouriteResults.size() == 1) {
						resp = (ResultParser) ((Vector)(favouriteResults.elementAt( 0 ))).elementAt( 0 );
					} else {
						resp = (ResultParser) ((Vector)(favouriteResults.elementAt( favouriteGroupIndex ))).elementAt( favouriteItemIndex );
					}
					currentView = new OneShareFavouritesView( display );
					done = ((OneShareFavouritesView) currentView).openBarCode( resp, false );
				}
				if (name.equals( "MyStuffView" )) {
					currentView = new MyStuffView( display );
					done = ((MyStuffView) currentView).open();
				}
				if (name.equals( "DebugView" )) {
					currentView = new DebugView( display );
					done = ((DebugView) currentView).openWithError( debugText );
				}
			} catch (Throwable t) {
				System.out.println("BarCodeDecoder.SetView: " + t);
			}
			return done;
		}
	}

	//! Show manual input screen with decoder text
	public static void showManualWithText( String text ) {
		// manualRequested is read and cleared by the next ManualView, and cleared when ScanView
		// opens.
		manualRequested = true;
		if (isDebugMode()) {
			instance.manualText = text;
		} else {
			// deviceConfig is static and only replaced in startApp, so video stays off for the
			// rest of the session.
			deviceConfig.supportsVideo = false;
		}
		instance.showViewDelayed( "ManualView" );
	}

	//! Readiness check, always true
	boolean isReady()	{
		return true;
	}		
	
	//! Cancel all pending timers
	void cancelTimers() {
		// Close sound player
		if (player != null) {
			// cancelTimers also closes the sound player. The delay timer is left alone, so a
			// pending exit survives view changes.
			player.close();
			player = null;
		}
		// Cancel scan timer
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
		// Cancel after-view timer
		if (viewTimer != null) {
			viewTimer.cancel();
			viewTimer = null;
		}
		if (viewTask != null) {
			viewTask.cancel();
			viewTask = null;
		}
	}
	
	//! Play sound when a result is acquired
	boolean playResultSound() {
		// Check for closing
		if (instance != null) {
			BarCodeDecoder bcd = instance;
			
			// Check for capability
			if (bcd.deviceConfig.supportsAudio && playSound) {
				// playSound is consumed here, so one decode plays at most one sound.
				playSound = false;
				
				// Compute sound file name
				String sound = null;
				// audioMode 1 to 6 selects a bundled wav file. Any other value means no sound.
				switch (settings.audioMode) {
					case 1:
						sound = "/audio/nice_nav_31.wav";
						break;
					case 2:
						sound = "/audio/nice_nav_02.wav";
						break;
					case 3:
						sound = "/audio/happyalert.wav";
						break;
					case 4:
						sound = "/audio/contact.wav";
						break;
					case 5:
						sound = "/audio/phat04.wav";
						break;
					case 6:
						sound = "/audio/modern_alert_16.wav";
						break;
					default:
						// All screen transition will be managed by player listener
						if (currentViewName().equals( "OneResultView" ))
							((BaseScreen) currentView).resetAfterSound();
						return false;
				}

				// Play sound	
				try {
					InputStream is = this.getClass().getResourceAsStream( sound );
					if (player != null) {
						try {
							player.stop();
						} catch (Throwable t) {
						}
					}
					player = Manager.createPlayer( is, "audio/x-wav" );
					player.addPlayerListener( this );
					player.realize();
					player.start();
					try {
						// The 500 ms vibration goes with the sound. Its failure is ignored so it
						// cannot cancel playback.
						bcd.display.vibrate( 500 );
					} catch (Throwable t) {}
					return true;
				} catch (Throwable t) {
					System.out.println("BarCodeDecoder.Play: " + t);
					// All screen transition will be managed by player listener
					if (currentViewName().equals( "OneResultView" ))
						((BaseScreen) currentView).resetAfterSound();
					return false;
				}
			}
		}
		// Every path that starts no player calls resetAfterSound itself. When a player does start,
		// playerUpdate calls it once the sound stops, ends or fails.
		playSound = false;
		if (currentViewName().equals( "OneResultView" ))
			((BaseScreen) currentView).resetAfterSound();
		return false;
	}

	//! Restart ScanView, re-start scanning camera
	boolean restartScan() {
		// Check for closing
		if (instance==null)
			return false;
			
		// Check for readiness
		if (!isReady())
			return false;

		// Cancel pending timers
		cancelTimers();

		// Clear previous results
		clearResults();
		
		// Start timer to display scan view
		startScanTimer();
		return true;
	}
	
	//! Start ScanTimer
	private void startScanTimer() {
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
		scanTimer = new Timer();
		scanTask = new TimerCallbackTask( instance.scanTimer, this );
		// The scan view opens 100 ms after restartScan, through onTimer.
		scanTimer.schedule( instance.scanTask, 100L );
	}
	
   	//! Processes all timer events
 	//! Timer callback
   	public void onTimer( Timer timer ) {
   		// Timers are told apart by identity against the current fields. Each schedule must create
   		// a new Timer and store it in its field. A tick from a timer that has already been
   		// replaced matches no branch.
   		if (timer==scanTimer) {
   			scanTimer.cancel();
   			scanTimer = null;
   			if (scanTask != null) {
   				scanTask.cancel();
   				scanTask = null;
   			}
			instance.setView( "ScanView" );
			return;
   		}
   		if (timer==viewTimer) {
   			// setView goes through closeView and cancelTimers, which cancel and clear viewTimer
   			// and viewTask, so this branch does no cleanup of its own.
   			setView( pendingView );
   			if (!pendingView.equals( "LogoView" ))
   				return;
   			((LogoView) instance.currentView).isReady();
   			return;
   		}
   		// The delay timer only ever leads to exit. It is cleared first so isDelayPending no longer
   		// blocks anything during shutdown.
   		if (timer==delayTimer) {
   			delayTimer.cancel();
   			delayTimer = null;
   			if (delayTask != null) {
   				delayTask.cancel();
   				delayTask = null;
   			}
   			
   			// Delayed exit
   			BarCodeDecoder.exitApp();
   		}
   	}
	
	public void playerUpdate( Player player, String event, Object eventData ) {
		// All screen transitions are managed by player listener
		if (event==PlayerListener.STOPPED || event==PlayerListener.END_OF_MEDIA || event==PlayerListener.DEVICE_UNAVAILABLE || event==PlayerListener.ERROR) {
			// Only these four events end the sound and release OneResultView.
			if (currentViewName().equals( "OneResultView" ))
				((BaseScreen) currentView).resetAfterSound();
		}
	}
	
	//! Refresh current view
	public static void refreshView() {
		// Exit immediately
		if (instance==null)
			return;
		if (instance.closing)
			return;
			
		// Trigger current view when no time is pending
		if (!isDelayPending()) {
			String name = instance.currentViewName();
			instance.showViewDelayed( name );
		}
	}	

	//! Show logo screen
	public static void showLogo() {
		instance.showViewDelayed( "LogoView" );
	}

	//! Leave the logo screen
	public static void onLogoTimeout() {
		// Exit immediately
		if (instance==null)
			return;
		// Both guards return before locking. Inside the lock the app only moves on while LogoView
		// is current, so repeated calls start the scan once.
		if (instance.closing)
			return;

		// Force single call
		synchronized (instance) {
			// If application is not ready, then destroy
			if (!instance.isReady()) {
				BarCodeDecoder.exitApp();
				return;
			}
	
			// If not already passed
			if (instance.currentViewName().equals( "LogoView" )) 
				instance.restartScan();	// Showing scan view
		}
	}
	
	//! Process a captured image
	// ! @param img The captured camera image
	public static boolean decodeImage( Image img ) {
		// Do nothing when closing
		if (BarCodeDecoder.instance==null)
			return false;
		if (BarCodeDecoder.instance.closing)
			return false;

		// Lock capture
		boolean res = false;
		// This is the same monitor that startApp, setView and closeView hold, so a view switch
		// cannot interleave with a decode. The closing check above runs before the lock is taken.
		synchronized (BarCodeDecoder.instance) {
			
			// Prepare for new results
			instance.clearResults();

			// Clear last result			
			instance.lastDecodeResult = null;	

			// Construct grabbed image
			try {
				int origheight = img.getHeight();
				int origwidth = img.getWidth();
				System.out.println("tgv: image size is "+origwidth+"x"+origheight);
				
				// Each axis is halved on its own, and only when optimization is on and that axis
				// is at least 480 pixels. A 640x480 image gives factors 2x2 and a 320x240 frame. A
				// 640x360 image gives 2x1 and a 320x360 frame.
				int xfactor = ( isSettingEnabled("Setup.EnableOptimization") && origwidth >= 480 )?2:1;
				int yfactor = ( isSettingEnabled("Setup.EnableOptimization") && origheight >= 480 )?2:1;
								
				// Copy to resized frame buffer
				int framewidth = origwidth/xfactor;
				int frameheight = origheight/yfactor;
				int stride = (framewidth+3)/4*4;	//! rows padded to 4 bytes, as BitmapBuffer reads them
				// Each frame row takes stride bytes. A framewidth of 318 gives a stride of 320, so
				// the last 2 bytes of each row stay zero.
				byte[] newframe = new byte[stride*frameheight];
				int[] rgb = new int[origwidth];
				if (xfactor > 1 || yfactor > 1)
				System.out.println("resizing picture using factors "+xfactor+"x"+yfactor);
				// Source rows are read top to bottom and written bottom-up. Source row y lands in
				// frame row (origheight-y-1)/yfactor. With origheight 480 and yfactor 2, row 0
				// goes to frame row 239 and row 478 to frame row 0.
				for (int y = 0; y < origheight; y += yfactor) {
					img.getRGB( rgb, 0, origwidth, 0, y, origwidth, 1 );
					int offset = ( (origheight-y-1)/yfactor )*stride;
					for (int x = 0; x < origwidth; x += xfactor) {
						// Only the green channel is kept, shifted right by 9, which halves it:
						// green 255 becomes 127. Every stored value lies in 0..127, so the byte
						// cast never gives a negative number.
						newframe[offset] = (byte) ( ( rgb[x] & 0x0000FF00) >> 9 );
						offset++;
						}
					}
										
				// Apply image pre-processing and release old image
				rgb = null;
				// applyFrame runs on the full buffer before the BitmapBuffer is built. The buffer
				// then gets a height rounded down to a multiple of 16, so 250 rows become 240.
				applyFrame( newframe, framewidth, frameheight );
				img = null;
				
				// Grey frame with a height that is a multiple of 16
				BitmapBuffer frame = new BitmapBuffer( framewidth, frameheight-frameheight%16, newframe );
				newframe = null;
				collectGarbage();
				
				// Minimum focus setting
				Integer size = Integer.valueOf( getProperty("Camera.MinFocus") );
				// Camera.MinFocus must be numeric. Otherwise Integer.valueOf throws and the catch
				// below handles it, with DebugView shown only in debug mode.
				EngineRunner decoder = new EngineRunner( size.intValue() );
				engineResult = decoder.scan( frame);
				frame = null;
				// lastDecodeResult is set even when the engine returned no text.
				instance.lastDecodeResult = decoder.getResults();
				String errorMessage = decoder.getError();
				decoder = null;
				collectGarbage();
		
				// Log results
				if (engineResult == null) {
					System.out.println( "null res!!!! error msg="+errorMessage);
					// In debug mode, DebugView opens when no injection URL is set or the engine
					// reported an error message. With an injection URL and no message, a failed
					// decode shows nothing and returns false.
					if (isDebugMode() && (instance.injectionUrl == null || instance.injectionUrl.length() == 0 || (errorMessage != null && errorMessage.length() > 0))) {
						instance.debugText = errorMessage;			
						instance.showViewDelayed( "DebugView" );
						res = true;
						System.out.println( "********END***********");
					}
					
				} else {
					System.out.println( "Engine returns:"+engineResult );
					// An empty engine string counts as no result: nothing is stored or shown, and
					// false is returned.
					if (engineResult.length() > 0) {
						// Only historyMode 1 stores the raw engine string, before parsing. History
						// lists parse these strings again when they are built.
						if (instance.settings.historyMode == 1)
							instance.history.addEntry( engineResult );

						//---Lets parse the result---
						ResultParser[] results = ResultParser.parse(engineResult);
						System.out.println( "results: "+results.length );
						for (int i=0; results!=null && i<results.length; i++) {
							System.out.println( "res "+i+":\""+results[i]+"\"" );					
							instance.results.addElement( results[i] );
						}
						
						// Schedule audio scan
						instance.playSound = true;	

						// Show results view
						instance.showViewDelayed( "ResultsView" );
						res=true;
					}
				}

			} catch (Throwable t) {
				System.out.println("BarCodeDecoder.OnFrameCaptured.Run2: " + t);
				
				// Exception message
				if (isDebugMode()) {
					instance.debugText = "BarCodeDecoder.OnFrameCaptured.Run2: " + t.toString();			
					instance.showViewDelayed( "DebugView" );
					res = true;
					System.out.println( "********END***********");
				}
			}
		}
		return res;
	}

	//! Hook for image pre-processing, currently does nothing
	// ! @param frame grey pixels
	// ! @param frame width in pixels
	// ! @param frame height in pixels
	private static void applyFrame( byte[] frame, int width, int height ) {
	}
	
	private void clearResults() {
		// resultIndex -1 means no result is selected.
		results.removeAllElements();
		resultIndex = -1;
		collectGarbage();
	}
	
	/**
	 * These are browseUrl results. LAUNCH_ERROR is also returned when no instance exists or the
	 * app is closing.
	 */
	public static final int LAUNCH_ERROR = 0;
	public static final int LAUNCH_SHOW = 1;
	public static final int LAUNCH_GO = 2;
	
	//! Launch browser or end application
	//! @param url The website address
	public static final int browseUrl( String url, boolean andClose ) {

		// Check for closing
		System.out.println( "browse url="+url+" force="+andClose+" mustquit="+deviceConfig.mustQuitBeforeBrowsing );
		if (instance==null)
			return LAUNCH_ERROR;
		if (instance.closing)
			return LAUNCH_ERROR;
			
		// Launch browser immediately
		try {			
			if (andClose) {
				// platformRequest returns true when the MIDlet must exit before the request is
				// served. That case maps to LAUNCH_GO, anything else to LAUNCH_SHOW.
				return (instance.platformRequest( url )?LAUNCH_GO:LAUNCH_SHOW);
			}

			// Invoke depending on settings
			if (isOneActionAndClose() || BarCodeDecoder.isBrowserDirect()) {
				instance.platformRequest( url );
				return LAUNCH_SHOW;
			} else if (instance.deviceConfig.mustQuitBeforeBrowsing || BarCodeDecoder.isBrowserDirect() || instance.platformRequest( url )) {
				return (new BrowseQuitPopup( instance.display, (ViewCanvas) instance.currentView ).openBrowser( url )?LAUNCH_SHOW:LAUNCH_ERROR);
			} else
				return LAUNCH_SHOW;
		} catch (Throwable t) {
			System.out.println("BarCodeDecoder.LaunchBrowser: " + t);
			return LAUNCH_ERROR;
		}
	}	

	public static final int CALLTEL_ERROR = 0;
	public static final int CALLTEL_SHOW = 1;
	public static final int CALLTEL_GO = 2;
	
	//! Call number or halt application
	//! @param number The nomber to call
	public static final int dialNumber( String number, boolean andClose ) {

		// Check for closing
		System.out.println( "dial number="+number+" force="+andClose+" mustquit="+deviceConfig.mustQuitAfterDialing );
		if (instance==null)
			return CALLTEL_ERROR;
		if (instance.closing)
			return CALLTEL_ERROR;
			
		// Dial immediately
		try {			
			if (andClose) {
				return (instance.platformRequest( number )?CALLTEL_GO:CALLTEL_SHOW);
			}

			// Invoke depending on settings
			if (isOneActionAndClose()) {
				instance.platformRequest( number );
				return CALLTEL_SHOW;
			} else if (instance.deviceConfig.mustQuitAfterDialing  || instance.platformRequest( number )) {
				return (new DialQuitPopup( instance.display, (ViewCanvas) instance.currentView ).dial( number )?CALLTEL_SHOW:CALLTEL_ERROR);
			} else
				return CALLTEL_SHOW;
		} catch (Throwable t) {
			System.out.println("BarCodeDecoder.Dial: " + t);
			return CALLTEL_ERROR;
		}
	}

	//! Schedule a delay timer
	//! The application exits when it fires
	public static void scheduleDelay( int millis ) {

		// Cancel the owner's timer
		if (instance.delayTimer != null) {
			// A new delay replaces any pending one, so only the latest delay leads to exit.
			instance.delayTimer.cancel();
			instance.delayTimer = null;
		}
		if (instance.delayTask != null) {
			instance.delayTask.cancel();
			instance.delayTask = null;
		}
		
		// Launch delay timer
		instance.delayTimer = new Timer();
		instance.delayTask = new TimerCallbackTask( instance.delayTimer, instance );
		// While this delay is pending, setView, showViewDelayed and refreshView do nothing. When
		// it fires, onTimer calls exitApp.
		instance.delayTimer.schedule( instance.delayTask, millis );
	}	

	public static boolean isDelayPending() {
		// This needs a running instance and throws NullPointerException once destroyApp has
		// cleared it.
		return instance.delayTimer != null;	
	}
	
	//! Close browser and exit
	public static void exitApp() {
		// ScanView's cached resources are released before destroyApp(true), which saves settings,
		// history and favourites and calls notifyDestroyed.
		System.out.println( "Exit" );

		// Close global resources for faster ending
		ScanView.releaseCachedResources();

		// Exit immediately
		instance.destroyApp( true );
		System.out.println( "Exit-done" );
	}

	//! Check for a particular boolean setting
	//! @param name Name of the settings entry
	//! @return true of enabled (Yes) false if disabled (No)
	public static boolean isSettingEnabled( String name ) {
		// The match is case-insensitive. A missing property reads as "" and counts as disabled.
		return getProperty( name ).toLowerCase().equals( "yes" );
	}

	//! Retrieve all language names
	//! @return Pointer to the static array of names
	public static String[] getLanguageNames() {
		return instance.languageNames;
	}

	//! Load another language table
	protected static void loadLanguage() {
		try {
			// With no languages configured no table is loaded, and translate returns null instead
			// of "".
			if (instance.languageCodes.length <= 0)
				return;
			int index = instance.settings.languageId;
			String lang = deviceConfig.locale;
			lang = lang.toLowerCase();
			// A locale of "en-US" is cut to "en". The locale is used only when the stored
			// languageId is out of range, and no match falls back to index 0.
			if (lang.length() > 2)
				lang = lang.substring( 0, 2 );
			if (index < 0 || index >= instance.languageCodes.length) {
				for (int i=0; i<instance.languageCodes.length; i++) {
					if (instance.languageCodes[ i ].toLowerCase().equals( lang ) ){
						index = i;
						break;
					}
				}
			}
			if (index < 0 || index >= instance.languageCodes.length)
				index = 0;
			if (instance.translations != null) {
				// When the same index is already loaded, nothing is reloaded.
				if (instance.languageIndex == index)
					return;
				instance.languageIndex = -1;
				instance.translations = null;
				collectGarbage();
			}
			String res = BarCodeDecoder.getProperty("Languages.Resource"+index);
			instance.translations = new LanguageTable( res );
			instance.languageIndex = index;
		} catch (Throwable t) {
			System.out.println("BarCodeDecoder.LoadLanguage: " + t);
			// A language table that cannot be loaded ends the application.
			BarCodeDecoder.exitApp();
		}
	}

	//! Return the translated string
	//! @param code ASCII code of the string
	//! @return Pointer to the localized string in current language
	public static final String translate( String code )	{
		String res = null;
		try {
			// The result is null when no table is loaded, "" with a log line when the code is
			// missing, and otherwise the trimmed text.
			if (instance.translations == null)
				return null;
			res = instance.translations.getString( code );
		} catch (Throwable t) {
			System.out.println("BarCodeDecoder.LT: " + t);
		}
		if (res == null) {
			res = "";
			System.out.println("*******************no translation for "+code);
			return res;
		}
		
		// Clean up string of spaces
		res = res.trim();
		return res;
	}

	public static final String getLanguageHelpResource() {
		try {
			// The result is null until a language table has been loaded.
			int index = instance.languageIndex;
			if (index < 0 || index >= instance.languageHelpResources.length)
				return null;
			return instance.languageHelpResources[ index ];
		} catch (Throwable t) {
			System.out.println("BarCodeDecoder.LT: " + t);
			return null;
		}
	}
	
	//! Return the property
	//! @param code Name of the application property
	//! @return The trimmed property value, empty if missing
	public static final String getProperty( String code )	{
		String res = null;
		try {
			// A missing or unreadable property gives "", never null.
			res = instance.getAppProperty( code );
		} catch (Throwable t) {
			System.out.println("BarCodeDecoder.T: " + t);
		}
		if (res == null) {
			res = "";
			return res;
		}
		// Clean up string of spaces
		res = res.trim();
		return res;
	}

	//! Return current auto resolution setting
    public static boolean isAutoResolution() { 
    	return instance.settings.autoResolution;
    }

  	//! Set current auto resolution setting
    public static void setAutoResolution( boolean value ) { 
    	instance.settings.autoResolution = value;
    }

    //! Returns true when continuous mode is supported and enabled
    public static boolean isContinuousEnabled() {
    	if (!isSettingEnabled( "Setup.EnableContinuous" ))
    		return false;
    	if (!instance.deviceConfig.canScan)
    		return false;
    	return true;
    }
    
	//! Returns true when closeup mode is supported and enabled
    public static boolean isCloseupEnabled() {
    	if (!isSettingEnabled( "Setup.EnableCloseup" ))
    		return false;
    	if (!instance.deviceConfig.canAutoFocus)
    		return false;
    	return true;
    }
    
	//! Returns true when continuous mode is enabled
    public static boolean isContinuousMode() {
    	if (!isContinuousEnabled())
    		return false;
    	// scanMode 2 is continuous and 1 is closeup. Each applies only while its setting is
    	// enabled and the device supports it.
    	return (instance.settings.scanMode == 2);
    }
    
	//! Returns true when closeup mode is enabled
    public static boolean isCloseupMode() {
    	if (!isCloseupEnabled())
    		return false;
    	return (instance.settings.scanMode == 1);
    }
    
	//! Returns last decoder result
    public static ScanState getLastDecodeResult() {
    	return instance.lastDecodeResult;
    }

	//! Turn on backlight on supported phones
    public static void enableLight() {
		if (Executer.isEmailAvailable())
			BackLight.setBacklight( true );    
    }

	//! Returns true in debug mode
   	public static boolean isDebugMode() {
   		return instance.debugMode;
   	}
	
	public static void setSnapshot( byte[] samples ) {
		instance.snapshotBytes = samples;
	}
	
	public static void setPlaceholderImage( Image img ) {
	}

	/**
	 * goOnline 0 turns on both action mode and direct browsing, 1 only direct browsing, and 2 only
	 * action mode.
	 */
	public static boolean isResultsActionMode()	{
		return ((instance.settings.goOnline == 2) || (instance.settings.goOnline == 0));
	}

	public static boolean isBrowserDirect()	{
		return ((instance.settings.goOnline == 0) || (instance.settings.goOnline == 1));
	}	
	
	public static boolean isOneActionAndClose()	{
		return isSettingEnabled( "Setup.OneActionAndClose" );
	}	
	
	private void showViewDelayed( String name ) {		
		if (isDelayPending())
			return;	
		synchronized (viewLock) {
			try {
				// The last request wins. A new request within 100 ms replaces pendingView and
				// cancels the earlier timer, so only one view opens.
				pendingView = name;
				
				// Launch view timer
				if (viewTimer != null)
					viewTimer.cancel();
				if (viewTask != null)
					viewTask.cancel();
				viewTimer = new Timer();
				viewTask = new TimerCallbackTask( this.viewTimer, this );
				viewTimer.schedule( viewTask, 100L );
			} catch (Throwable t) {
				System.out.println( "BarCodeDecoder.NextView: "+t.toString() );
				// If the view timer cannot be scheduled, the application exits.
				exitApp();
			}			
		}
	}

	/*! All transitions */	
	public static void quitApp() {
		exitApp();
	}	
	
	/*! Show View Action - OptionsView */	
	public static void showOptions() {
		instance.showViewDelayed( "OptionsView" );
	}
	/*! Show View Action - DebugView */	
	public static void showDebug() {
		instance.showViewDelayed( "DebugView" );
	}	
	/*! Show View Action - ScanView */	
	public static void showScan() {
		instance.showViewDelayed( "ScanView" );
	}

	/*! Show View Action - ManualView */	
	public static void showManual() {
		instance.showViewDelayed( "ManualView" );
	}

	/*! Show View Action - HistoryResultsView */	
	public static void showHistoryResults() {
		// The list is rebuilt from the stored strings and both indices reset to -1. An entry that
		// parses to nothing yields an empty inner Vector.
		instance.historyResults = new Vector();
		instance.historyGroupIndex = -1;
		instance.historyItemIndex = -1;
		for (int i=0; i < instance.history.size(); i++) {
			String str = (String) instance.history.elementAt( i );
			Vector vec = new Vector();
			ResultParser[] results = ResultParser.parse(str);
			for (int j=0; results!=null && j<results.length; j++) {
				vec.addElement( results[j] );
			}
			instance.historyResults.addElement( vec );
		}
		instance.showViewDelayed( "HistoryResultsView" );
	}	

	/*! Show View Action - ShareView */	
	public static void showShare() {
		instance.showViewDelayed( "ShareView" );
	}	

	/*! Show View Action - FavoritesView */	
	public static void showFavourites() {
		// Create favourites
		instance.favouriteResults = new Vector();
		instance.favouriteGroupIndex = -1;
		instance.favouriteItemIndex = -1;
		for (int i=0; i < instance.favourites.size(); i++) {
			String str = (String) instance.favourites.elementAt( i );
			Vector vec = new Vector();
			ResultParser[] results = ResultParser.parse(str);
			for (int j=0; results!=null && j<results.length; j++) {
				vec.addElement( results[j] );
			}
			instance.favouriteResults.addElement( vec );
		}
		
		instance.showViewDelayed( "FavouritesView" );
	}	

	/*! Show View Action - UpdatesView */	
	public static void showUpdates() {
		instance.showViewDelayed( "UpdatesView" );
	}	

	/*! Show View Action - SettingsView */	
	public static void showSettings() {
		instance.showViewDelayed( "SettingsView" );
	}	

	/*! Show View Action - InviteView */	
	public static void showInvite() {
		instance.showViewDelayed( "InviteView" );
	}	

	/*! Show View Action - HelpView */	
	public static void showHelp() {
		instance.showViewDelayed( "HelpView" );
	}	

	/*! Show View Action - AboutView */	
	public static void showAbout() {
		instance.showViewDelayed( "AboutView" );
	}	
	
	/*! Show View Action - ScanView */	
	public static void showScanAgain() {
		instance.showViewDelayed( "ScanView" );
	}

	/*! Show View Action - OptionsView */	
	public static void showOptionsAgain() {
		instance.showViewDelayed( "OptionsView" );
	}	
	
	/*! Show View Action - OneResultView, result */	
	public static void showOneResult( int index ) {
		instance.resultIndex = index;
		instance.showViewDelayed( "OneResultView" );
	}

	public static void showScanHome() {
		instance.showViewDelayed( "ScanView" );
	}

	public static void showResultsOrScan() {
		String name = "ScanView";
		// Only a list of several results is returned to. With zero or one result the scan view
		// opens.
		if (instance.results.size() > 1)
			name = "ResultsView";
		instance.showViewDelayed( name );
	}
	
	public static void showOneMoreResult() {
		instance.showViewDelayed( "OneMoreResultView" );
	}	
	
	public static void addFavourite() {
		// This adds the key last set by selectHistory or by showing OneHistoryResultView.
		instance.favourites.addEntry( BarCodeDecoder.historyKey );
	}	

	public static void removeFavourite() {
		instance.favourites.removeEntry( BarCodeDecoder.favouriteKey );
		// The list is rebuilt after removal so group indices match the store again.
		showFavourites();
	}	

	public static void selectFavourite( int index ) {
		// index is a group index. The group's first parsed result supplies the label.
		Vector vec = (Vector) instance.favouriteResults.elementAt( index );
		ResultParser resp = (ResultParser) vec.elementAt( 0 );
		BarCodeDecoder.favouriteKey = (String) instance.favourites.elementAt( index );	//! the entry's code, not its first result's text
		BarCodeDecoder.selectedLabel = Executer.getTypeLabel( resp.toString() );
	}
	
	public static void showOneResultAgain() {
		instance.showViewDelayed( "OneResultView" );
	}

	public static void showOptionsFromResult() {
		instance.showViewDelayed( "OptionsView" );
	}

	public static void showShareHistory() {
		// Create strings
		System.out.println( "******* 111111" );
		instance.historyResults = new Vector();
		instance.historyGroupIndex = -1;
		instance.historyItemIndex = -1;
		for (int i=0; i < instance.history.size(); i++) {
			String str = (String) instance.history.elementAt( i );
			Vector vec = new Vector();
			ResultParser[] results = ResultParser.parse(str);
			for (int j=0; results!=null && j<results.length; j++) {
				vec.addElement( results[j] );
			}
			instance.historyResults.addElement( vec );
		}
		System.out.println( "******* 222222" );
		instance.showViewDelayed( "ShareHistoryView" );
		System.out.println( "******* 333333" );
	}
	
	public static void showShareFavourites() {
		// Create favourites
		instance.favouriteResults = new Vector();
		instance.favouriteGroupIndex = -1;
		instance.favouriteItemIndex = -1;
		for (int i=0; i < instance.favourites.size(); i++) {
			String str = (String) instance.favourites.elementAt( i );
			Vector vec = new Vector();
			ResultParser[] results = ResultParser.parse(str);
			for (int j=0; results!=null && j<results.length; j++) {
				vec.addElement( results[j] );
			}
			instance.favouriteResults.addElement( vec );
		}
		
		instance.showViewDelayed( "ShareFavouritesView" );
	}
	
	public static void showOptionsFromShare() {
		instance.showViewDelayed( "OptionsView" );
	}

	public static void showOneShareFavourite( int gindex, int iindex ) {
		instance.favouriteGroupIndex = gindex;
		instance.favouriteItemIndex = iindex;
		instance.showViewDelayed( "OneShareFavouritesView" );
	}
	
	public static void showOptionsFromFavourite() {
		instance.showViewDelayed( "OptionsView" );
	}

	public static void showOneShareHistory( int gindex, int iindex ) {
		instance.historyGroupIndex = gindex;
		instance.historyItemIndex = iindex;
		instance.showViewDelayed( "OneShareHistoryView" );
	}

	public static void showOptionsFromHistory() {
		instance.showViewDelayed( "OptionsView" );
	}

	public static void showOptionsFromMore() {
		instance.showViewDelayed( "OptionsView" );
	}

	public static void showOneHistory( int gindex, int iindex ) {
		instance.historyGroupIndex = gindex;
		instance.historyItemIndex = iindex;
		instance.showViewDelayed( "OneHistoryResultView" );
	}

	public static void selectHistory( int index ) {
		Vector vec = (Vector) instance.historyResults.elementAt( index );
		ResultParser resp = (ResultParser) vec.elementAt( 0 );
		BarCodeDecoder.historyKey = (String) instance.history.elementAt( index );	//! the entry's code, not its first result's text
		BarCodeDecoder.selectedLabel = Executer.getTypeLabel( resp.toString() );
	}
	
	public static void showOptionsFromMoreHistory() {
		instance.showViewDelayed( "OptionsView" );
	}

	public static void deleteHistoryEntry() {
		instance.history.removeEntry( BarCodeDecoder.historyKey );
		showHistoryResults();
	}
	
	public static void showOneFavourite( int gindex, int iindex ) {
		instance.favouriteGroupIndex = gindex;
		instance.favouriteItemIndex = iindex;
		instance.showViewDelayed( "OneFavouriteView" );
	}

	public static int getFavouritesCount() {
		if (instance.favourites == null)
			return 0;
		return instance.favourites.size();
	}

	public static void showFavouritesList() {
		instance.showViewDelayed( "FavouritesView" );
	}	

	public static void showOneMoreFavourite() {
		instance.showViewDelayed( "OneMoreFavouriteView" );
	}	

	public static void showOneFavouriteView() {
		instance.showViewDelayed( "OneFavouriteView" );
	}	

	public static void showOptionsFromFavouriteList() {
		instance.showViewDelayed( "OptionsView" );
	}
	
	public static void showHistoryList() {
		instance.showViewDelayed( "HistoryResultsView" );
	}

	public static void showOneMoreHistory() {
		instance.showViewDelayed( "OneMoreHistoryResultView" );
	}	

	public static void showOneHistoryView() {
		instance.showViewDelayed( "OneHistoryResultView" );
	}	
	
	public static void showManualFromHistory() {
		instance.showViewDelayed( "ManualView" );
	}	
	
	public static void showOneMoreManual() {
		instance.showViewDelayed( "OneMoreManualResultView" );
	}	

	public static void showOneManual() {
		instance.showViewDelayed( "OneManualResultView" );
	}
	
	public static void showOptionsFromManual() {
		instance.showViewDelayed( "OptionsView" );
	}
	
	public static void showOptionsFromDebug() {
		instance.showViewDelayed( "OptionsView" );
	}
	
	public static void showOptionsFromSettings() {
		instance.showViewDelayed( "OptionsView" );
	}
	
	public static void showScanFromSettings() {
		instance.showViewDelayed( "ScanView" );
	}
	
	public static void showOptionsFromHelp() {
		instance.showViewDelayed( "OptionsView" );
	}	

	public static void showOptionsOrManual() {
		String name = "OptionsView";
		if (!Executer.isNetworkAvailable() || !deviceConfig.supportsVideo)
			name = "ManualView";
		instance.showViewDelayed( name );
	}	
	
	public static void exitFromDebug() {
		exitApp();
	}	
	
	public static void showOptionsFromInvite() {
		instance.showViewDelayed( "OptionsView" );
	}	
	
	public static void showOptionsFromUpdates() {
		instance.showViewDelayed( "OptionsView" );
	}	
	
	public static void refreshLanguageAndHistory() {
		// Any historyMode other than 1 clears stored history, in line with decodeImage storing
		// entries only in mode 1.
		loadLanguage();
		
		// Clear history when it is disabled
		if ( instance.settings.historyMode != 1 )
			instance.history.clearEntries();	
			
		// Return
		instance.showViewDelayed( "OptionsView" );	
	}
	
	public static void showSettingsAgain() {
		instance.showViewDelayed( "SettingsView" );
	}
	
	public static boolean sendDebugImage( String subject ) {		
		try {		
			instance.debugText = subject;
			// Upload happens only after setSnapshot has stored bytes. Otherwise the result is
			// false.
			if (instance.snapshotBytes != null)
				return FaxUploader.postData( instance.snapshotBytes, instance.debugText, "jplatform="+instance.deviceConfig.platform+" ver="+BarCodeDecoder.getProperty("MIDlet-Version") );
		} catch (Throwable t) {
 			System.out.println( "DebugSendImage: "+t );
		}
		return false;
	}

	public static String confirmDeleteMessage( String viewName ) {
		// History and favourites confirmations append the label set by selectHistory or
		// selectFavourite.
		if (viewName.equals( "history" ))
			return LanguageTable.decodeString("STR_DLG_DELETE")+" "+BarCodeDecoder.selectedLabel+"?";
		if (viewName.equals( "favourites" ))
			return LanguageTable.decodeString("STR_DLG_DELETE")+" "+BarCodeDecoder.selectedLabel+"?";
		return LanguageTable.decodeString("STR_DLG_DELETE")+"?";
	}
}
