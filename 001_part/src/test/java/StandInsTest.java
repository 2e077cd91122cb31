import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.google.zxing.BarcodeFormat;

//! The parts of BarCodeDecoder that run through the stand-ins of stubs/: the camera picture, the browser and dialer
//! (platformRequest), the SMS outbox, the PIM contacts file and server.LocalServer.
//! One MIDlet for the class, the tests run in name order; the last ones take the camera away and end the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StandInsTest {

	/**
	 * One symbol with a number and a link gives two results, so the result list opens.
	 */
	static final String SYMBOL = "tel:5551234 www.example.com";

	@BeforeClass
	public static void start() throws Exception {
		// Shown before start, so the phone has a camera.
		Phone.show( BarcodeFormat.QR_CODE, SYMBOL );
		String server = Phone.serve();
		// Debug uploads go to this test's LocalServer; e1 reads its uploads folder.
		Phone.start( "Timing.Logo", "300", "Urls.InstallationServer", server, "Urls.DebugUpload",
				server + "fax/jpgnamehex.asp" );
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
	}

	@AfterClass
	public static void stop() {
		// Delay 0 stops without waiting for exchanges. z stops it too, so this call may find it
		// already stopped.
		Phone.server.stop( 0 );	// again if a test failed before
	}

	static Object view() throws Exception {
		return Phone.get( Phone.midlet, "currentView" );
	}

	//! Takes the picture (Select) once the camera runs; waits for the screen that follows or a failure message
	static String snap() throws Exception {
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
		ScanView scan = (ScanView) view();
		Phone.press( "SELECT" );
		// 200 tries of 100 ms make 20 s; this ends when the scan screen gets a message or gives
		// way to another view.
		for (int i = 0; i < 200 && scan.resultMessage == null && view() == scan; i++)
			Thread.sleep( 100 );
		Phone.settle();
		return Phone.view();
	}

	//! Back from a result to the scan screen
	static void back() throws Exception {
		Phone.press( "SOFT2" );
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
	}

	//! Opens a new scan screen and waits for its camera
	static ScanView rescan() throws Exception {
		BarCodeDecoder.showScan();
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
		return (ScanView) view();
	}

	// A QR code with a number and a link gives the list of results with the result sound
	// and the history entry; Use opens the link's result screen, More its details; Select opens the link through
	// the redirect page of the operational server
	@Test
	public void a1_qrResultsOpenTheLinkThroughRedirect() throws Exception {
		assertEquals( "ResultsView", snap() );
		assertNotNull( "result sound player", Phone.get( Phone.midlet, "player" ) );
		// The newest history entry is at index 0.
		assertEquals( SYMBOL, ((HistoryStore) Phone.get( Phone.midlet, "history" )).elementAt( 0 ) );
		Phone.press( "DOWN", "SOFT1" ); // the link: Use
		assertEquals( "BaseScreen", Phone.waitView( "BaseScreen" ) );
		Phone.press( "SOFT1" ); // More
		assertEquals( "OneMoreResultView", Phone.waitView( "OneMoreResultView" ) );
		Phone.press( "SOFT2" );
		assertEquals( "BaseScreen", Phone.waitView( "BaseScreen" ) );
		Phone.press( "SELECT" ); // Open link
		// The version comes from the keys, so this follows the JAD; the link is percent-encoded
		// with lowercase hex.
		assertEquals( "http://127.0.0.1:8765/scanner/redirect?client=midp&lang=en&lid=0&ver="
				+ Phone.keys.getProperty( "MIDlet-Version" ) + "&url=http%3a%2f%2fwww.example.com", Phone.request() );
		Phone.press( "SOFT2" );
		assertEquals( "ResultsView", Phone.waitView( "ResultsView" ) );
		back();
	}

	// A DataMatrix phone number dials tel:
	@Test
	public void a2_dataMatrixNumberDials() throws Exception {
		Phone.show( BarcodeFormat.DATA_MATRIX, "tel:+15550001" );
		assertEquals( "BaseScreen", snap() );
		Phone.press( "SELECT" );
		assertEquals( "tel:+15550001", Phone.request() );
		back();
	}

	// A short code with a ShortCodes.Prefix goes to ShortCodes.Url
	@Test
	public void a3_shortCodeResolves() throws Exception {
		Phone.show( BarcodeFormat.QR_CODE, "0012345" );
		assertEquals( "BaseScreen", snap() );
		Phone.press( "SELECT" );
		String url = Phone.request();
		assertTrue( url, url.startsWith( "http://127.0.0.1:8765/scanner/resolve?client=midp" ) );
		assertTrue( url, url.endsWith( "&code=0012345" ) );
		back();
	}

	// A link with a letter outside ASCII goes to the redirect page as the %XX of its UTF-8 bytes
	@Test
	public void a4_linkWithAnAccentIsSentAsUtf8() throws Exception {
		Phone.show( BarcodeFormat.QR_CODE, "http://www.example.com/caf\u00e9" );
		assertEquals( "BaseScreen", snap() );
		Phone.press( "SELECT" );
		String url = Phone.request();
		// é is two UTF-8 bytes, C3 A9, so it is sent as %c3%a9.
		assertTrue( url, url.endsWith( "&url=http%3a%2f%2fwww.example.com%2fcaf%c3%a9" ) );
		back();
	}

	// Without a redirect page (Urls.Redirect empty) the link itself opens
	@Test
	public void a5_linkWithoutRedirectOpensItself() throws Exception {
		Phone.show( BarcodeFormat.QR_CODE, "http://www.example.com/a" );
		assertEquals( "BaseScreen", snap() );
		// Set after the snap, since the key is read when Select is pressed.
		Phone.keys.setProperty( "Urls.Redirect", "" );
		try {
			Phone.press( "SELECT" );
			assertEquals( "http://www.example.com/a", Phone.request() );
		} finally {
			Phone.keys.setProperty( "Urls.Redirect", "/redirect" );
		}
		back();
	}

	// An smsto: code sends its message (SMS outbox); with no outbox folder sending fails with a message
	@Test
	public void b1_smsSentAndFailing() throws Exception {
		Phone.show( BarcodeFormat.QR_CODE, "smsto:+15550002:hello there" );
		assertEquals( "BaseScreen", snap() );
		Phone.press( "SELECT" );
		String sent = LanguageTable.decodeString( "STR_DLG_SMS_SENT" );
		assertEquals( sent, Phone.waitField( "subtitle", sent ) );
		String sms = Phone.sms( "+15550002" );
		assertTrue( sms, sms.endsWith( "hello there" ) );

		File outbox = new File( Phone.home, "sms/outbox" );
		File moved = new File( Phone.home, "sms/outbox-away" );
		assertTrue( outbox.renameTo( moved ) );
		// A file where the folder was makes the write fail.
		assertTrue( outbox.createNewFile() );		// a file where the folder was: the send fails
		try {
			Phone.press( "SELECT" );	// clears the message
			Phone.press( "SELECT" );
			String failed = LanguageTable.decodeString( "STR_ERROR_CAN_NOT_SEND_SMS" );
			assertEquals( failed, Phone.waitField( "subtitle", failed ) );
		} finally {
			outbox.delete();
			// Restored in finally, so later SMS waits find the folder again.
			moved.renameTo( outbox );
		}
		Phone.press( "SELECT" );
		back();
	}

	// A vCard is saved as a contact in the PIM contacts file
	@Test
	public void b2_vCardSavedAsContact() throws Exception {
		Phone.show( BarcodeFormat.QR_CODE, "BEGIN:VCARD\nN:Doe;John\nTEL:+15550003\nEMAIL:john@example.com\nEND:VCARD" );
		assertEquals( "BaseScreen", snap() );
		Phone.press( "SELECT" );
		File contacts = new File( Phone.home, "pim/contacts.vcf" );
		String vcf = "";
		// The contacts file may not exist yet. 100 tries of 100 ms make 10 s.
		for (int i = 0; i < 100 && !vcf.contains( "+15550003" ); i++, Thread.sleep( 100 ))
			vcf = contacts.isFile() ? new String( Files.readAllBytes( contacts.toPath() ), StandardCharsets.UTF_8 ) : "";
		assertTrue( vcf, vcf.contains( "+15550003" ) && vcf.contains( "john@example.com" ) && vcf.contains( "Doe" ) );
		back();
	}

	// A picture without a code gives "no barcode decoded"; OK scans again
	@Test
	public void c1_noCodeMessage() throws Exception {
		// A new TYPE_INT_RGB image is all black, with no symbol.
		Phone.show( new BufferedImage( 320, 240, BufferedImage.TYPE_INT_RGB ) );
		assertEquals( "ScanView", snap() );
		ScanView scan = (ScanView) view();
		assertEquals( LanguageTable.decodeString( "STR_ERROR_NO_BARCODE_DECODED_TRY_AGAIN" ), scan.resultMessage );
		Phone.press( "SELECT" );
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
		// OK opens a new scan screen rather than reusing the old one.
		assertTrue( "a new scan screen", view() != scan );
		// In debug mode (Setup.Debug) it offers the debug report instead
		Phone.set( Phone.midlet, "debugMode", Boolean.TRUE );
		try {
			assertEquals( "DebugView", snap() );
		} finally {
			Phone.set( Phone.midlet, "debugMode", Boolean.FALSE );
		}
		// DebugView is left by opening a new scan screen.
		rescan();
	}

	// Close-up mode (focus and zoom controls) and continuous mode (no key press) reach the result
	@Test
	public void d1_closeUpAndContinuous() throws Exception {
		AppSettings settings = (AppSettings) Phone.get( Phone.midlet, "settings" );
		// Forced on for the close-up and continuous modes, and reset in finally.
		BarCodeDecoder.deviceConfig.canAutoFocus = true;
		BarCodeDecoder.deviceConfig.canScan = true;
		Phone.show( BarcodeFormat.QR_CODE, "http://example.com/close" );
		try {
			settings.scanMode = 1;
			rescan();
			assertEquals( "BaseScreen", snap() );
			assertEquals( "http://example.com/close", ((BaseScreen) view()).barCode.text );
			settings.scanMode = 2;
			Phone.show( BarcodeFormat.QR_CODE, "http://example.com/go" );
			// Continuous mode needs no key: opening the screen is enough to reach the result.
			BarCodeDecoder.showScan();
			assertEquals( "BaseScreen", Phone.waitView( "BaseScreen" ) );
			assertEquals( "http://example.com/go", ((BaseScreen) view()).barCode.text );
		} finally {
			settings.scanMode = 0;
			BarCodeDecoder.deviceConfig.canAutoFocus = false;
			BarCodeDecoder.deviceConfig.canScan = false;
		}
		back();
	}

	// After Timing.Standby ms without a key the camera stands by; Select resumes scanning
	@Test
	public void d2_standby() throws Exception {
		// Set before rescan, so the new scan screen uses it; 60000 is put back in finally.
		Phone.keys.setProperty( "Timing.Standby", "500" );
		ScanView scan;
		try {
			scan = rescan();
			for (int i = 0; i < 100 && !scan.standbyActive; i++)
				Thread.sleep( 100 );
			assertTrue( "stand-by", scan.standbyActive );
			assertFalse( "camera closed", scan.playerActive );
		} finally {
			Phone.keys.setProperty( "Timing.Standby", "60000" );
		}
		Phone.press( "SELECT" );
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
		// Select gives a new scan screen with the camera open, not the one that stood by.
		assertTrue( "scanning again", view() != scan && ((ScanView) view()).playerActive );
	}

	// General.Injection names a picture in the jar that is shown in place of the camera's; the .jpg of its
	// name is decoded (the pair the jar holds)
	@Test
	public void d3_injection() throws Exception {
		// An empty value turns the injection off again in finally.
		Phone.set( Phone.midlet, "injectionUrl", "/injection.gif" );
		try {
			rescan();
			assertEquals( "BaseScreen", snap() );
			assertEquals( "http://example.com/test", ((BaseScreen) view()).barCode.text );
		} finally {
			Phone.set( Phone.midlet, "injectionUrl", "" );
		}
		back();
	}

	// Continuous mode without stand-by (Timing.Standby 0) decodes without a key too
	@Test
	public void d4_continuousWithoutStandby() throws Exception {
		AppSettings settings = (AppSettings) Phone.get( Phone.midlet, "settings" );
		BarCodeDecoder.deviceConfig.canScan = true;
		// 0 turns stand-by off.
		Phone.keys.setProperty( "Timing.Standby", "0" );
		Phone.show( BarcodeFormat.QR_CODE, "http://example.com/nostandby" );
		try {
			settings.scanMode = 2;
			BarCodeDecoder.showScan();
			assertEquals( "BaseScreen", Phone.waitView( "BaseScreen" ) );
			assertEquals( "http://example.com/nostandby", ((BaseScreen) view()).barCode.text );
		} finally {
			settings.scanMode = 0;
			BarCodeDecoder.deviceConfig.canScan = false;
			Phone.keys.setProperty( "Timing.Standby", "60000" );
		}
		back();
	}

	// The debug picture goes to the upload page (Urls.DebugUpload) of LocalServer
	@Test
	public void e1_debugUpload() throws Exception {
		// The bytes of the camera picture from the last show().
		BarCodeDecoder.setSnapshot( Files.readAllBytes( Phone.picture.toPath() ) );
		assertTrue( BarCodeDecoder.sendDebugImage( "+15550007" ) );
		File uploads = new File( Phone.folder, "uploads" );
		String[] names = uploads.list();
		// Sorting puts <time>.png before <time>.txt. Exactly two files means this is the only
		// upload in the class.
		Arrays.sort( names );
		assertEquals( 2, names.length );	// <time>.png, <time>.txt
		assertTrue( names[0].endsWith( ".png" ) );
		assertTrue( new String( Files.readAllBytes( new File( uploads, names[1] ).toPath() ), StandardCharsets.UTF_8 )
				.contains( "+15550007" ) );
	}

	// pauseApp closes the view and releases the camera; startApp opens the scan screen again
	@Test
	public void f1_pauseAndResume() throws Exception {
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
		Object scan = view();
		MIDletAccess phone = MIDletBridge.getMIDletAccess( Phone.midlet );
		phone.pauseApp();
		assertNull( Phone.view() );
		assertNull( "camera released", ScanView.player );
		phone.startApp();
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
		assertTrue( "camera again", view() != scan && ScanView.player != null );
	}

	// Without a camera the scan screen gives way to the manual entry
	@Test
	public void y_noCamera() throws Exception {
		// With the property cleared and the cached camera released, the next showScan finds no
		// camera.
		System.clearProperty( "camera.picture" );
		ScanView.releaseCachedResources();
		BarCodeDecoder.showScan();
		assertEquals( "ManualView", Phone.waitView( "ManualView" ) );
		assertFalse( BarCodeDecoder.deviceConfig.supportsVideo );
	}

	// When the version server does not answer, the update page opens in the browser and the MIDlet
	// ends; it has kept its settings, history and favourites in RMS
	@Test
	public void z_versionServerNotAnswering() throws Exception {
		((AppSettings) Phone.get( Phone.midlet, "settings" )).languageId = 0;
		// addFavourite stores historyKey.
		BarCodeDecoder.historyKey = "www.example.com/kept";
		BarCodeDecoder.addFavourite();
		// Copied, since the MIDlet's own Vector is live.
		Vector history = new Vector( (Vector) Phone.get( Phone.midlet, "history" ) );
		// With the server stopped, the version request gets no answer.
		Phone.server.stop( 0 );
		BarCodeDecoder.showUpdates();
		assertEquals( "UpdatesView", Phone.waitView( "UpdatesView" ) );
		try {
			Phone.press( "SELECT" );
		} catch (NullPointerException ended) {
			// the MIDlet ended while the fixture waited on its Display
		}
		String url = Phone.request();
		assertTrue( url, url.startsWith( Phone.keys.getProperty( "Urls.InstallationServer" ) + "scanner/update?client=midp" ) );
		// A null context means the MIDlet has been destroyed; 100 tries of 100 ms make 10 s.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext( Phone.midlet ) != null; i++)
			Thread.sleep( 100 );
		assertTrue( "MIDlet ended", MIDletBridge.getMIDletContext( Phone.midlet ) == null );

		// Fresh objects read from the record stores, which live in memory and so survive the
		// MIDlet's end within this JVM.
		AppSettings settings = new AppSettings();
		settings.load();
		assertEquals( 0, settings.languageId );
		HistoryStore stored = new HistoryStore( 20, "History" );
		stored.loadHistory();
		// More than one entry, so the comparison also checks their order.
		assertTrue( history.size() > 1 );
		assertEquals( history, stored );
		stored = new HistoryStore( 20, "Favourites" );
		stored.loadHistory();
		assertEquals( "www.example.com/kept", stored.elementAt( 0 ) );
	}
}
