import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;

//! The jobs of BarCodeDecoder that run through the stand-ins of stubs/: the camera picture, the browser and dialer
//! (platformRequest, recorded here), the SMS outbox, the PIM contacts file and server.LocalServer.
//! One MIDlet for the class, the tests run in name order; the last ones take the camera away and end the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StandInJobsTest {

	static final Vector<String> requests = new Vector<String>();
	static final File home = new File( System.getProperty( "user.home" ), ".microemulator" );
	static File picture, folder;
	static HttpServer local;
	static String serverUrl;

	@BeforeClass
	public static void start() throws Exception {
		picture = File.createTempFile( "camera", ".png" );
		picture.deleteOnExit();
		folder = Files.createTempDirectory( "server" ).toFile();
		ServerSocket free = new ServerSocket( 0 );
		int port = free.getLocalPort();
		free.close();
		local = server.LocalServer.start( port, folder );
		serverUrl = "http://127.0.0.1:" + port + "/";
		show( BarcodeFormat.QR_CODE, "http://example.com/a" );
		System.setProperty( "camera.picture", picture.getPath() );
		System.setProperty( "video.snapshot.encodings", "encoding=jpeg encoding=png" );
		Phone.start( "Timing.Logo", "300", "Urls.InstallationServer", serverUrl, "Urls.DebugUpload",
				serverUrl + "fax/jpgnamehex.asp" );
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator( (MicroEmulator) Proxy.newProxyInstance( StandInJobsTest.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
						if (!method.getName().equals( "platformRequest" ))
							return method.invoke( emulator, args );
						requests.addElement( args[0].toString() );
						return Boolean.FALSE;
					}
				} ) );
		assertEquals( "ScanView", waitFor( "ScanView" ) );
	}

	@AfterClass
	public static void stop() {
		local.stop( 0 );	// again if a test failed before
	}

	//! Puts a symbol into the camera's picture
	static void show( BarcodeFormat format, String text ) throws Exception {
		ImageIO.write( SymbolPictures.draw( format, text, 4, 4, 320, 240, 0, 0, 0, 1 ), "png", picture );
	}

	//! A private field of the MIDlet (or of another object)
	static Object field( Object owner, String name ) throws Exception {
		Field f = (owner instanceof BarCodeDecoder ? BarCodeDecoder.class : owner.getClass()).getDeclaredField( name );
		f.setAccessible( true );
		return f.get( owner );
	}

	static void set( String name, Object value ) throws Exception {
		Field f = BarCodeDecoder.class.getDeclaredField( name );
		f.setAccessible( true );
		f.set( Phone.midlet, value );
	}

	//! The current view's name; "" while the MIDlet changes views (currentViewName reads the view twice)
	static String name() {
		try {
			return Phone.midlet.currentViewName();
		} catch (NullPointerException changing) {
			return "";
		}
	}

	static Object view() throws Exception {
		return field( Phone.midlet, "currentView" );
	}

	//! Waits up to 20 s for the named view
	static String waitFor( String name ) throws Exception {
		for (int i = 0; i < 200 && !name.equals( name() ); i++)
			Thread.sleep( 100 );
		Phone.idle();
		return name();
	}

	//! Waits until the camera runs, then takes the picture (Select) and waits for a result or a failure message
	static String snap() throws Exception {
		waitFor( "ScanView" );
		ScanView scan = (ScanView) view();
		for (int i = 0; i < 100 && (!scan.playerActive || scan.initializing); i++)
			Thread.sleep( 100 );
		Phone.press( "SELECT" );
		String now = "";
		for (int i = 0; i < 200 && scan.resultMessage == null && (now.length() == 0 || now.equals( "ScanView" )); i++) {
			Thread.sleep( 100 );
			now = name();
		}
		Phone.idle();
		return name();
	}

	//! Waits until a view's subtitle (its message line) is not null and not the one given
	static String waitSubtitle( ViewCanvas v, String other ) throws Exception {
		for (int i = 0; i < 100 && (v.subtitle == null || v.subtitle.equals( other )); i++)
			Thread.sleep( 100 );
		return v.subtitle;
	}

	static String waitRequest() throws Exception {
		for (int i = 0; i < 100 && requests.isEmpty(); i++)
			Thread.sleep( 100 );
		return requests.isEmpty() ? null : requests.remove( 0 );
	}

	//! The newest file of a folder with the given ending, waiting up to 10 s for one more than before
	static String newest( File dir, String ending, int before ) throws Exception {
		for (int i = 0; i < 100 && count( dir, ending ) <= before; i++)
			Thread.sleep( 100 );
		File last = null;
		for (File f : dir.listFiles())
			if (f.getName().endsWith( ending ) && (last == null || f.getName().compareTo( last.getName() ) > 0))
				last = f;
		return new String( Files.readAllBytes( last.toPath() ), StandardCharsets.UTF_8 );
	}

	static int count( File dir, String ending ) {
		int n = 0;
		for (String name : dir.list() == null ? new String[0] : dir.list())
			if (name.endsWith( ending ))
				n++;
		return n;
	}

	static final File outbox = new File( home, "sms/outbox" );

	//! Types a number into the phone-number box a view shows and confirms it
	static void enterNumber( String number ) throws Exception {
		Display display = Display.getDisplay( Phone.midlet );
		for (int i = 0; i < 50 && !(display.getCurrent() instanceof TextBox); i++)
			Thread.sleep( 100 );
		((TextBox) display.getCurrent()).setString( number );
		Phone.press( "SOFT2" );		// OK (Back is on the left soft key)
	}

	//! Back from a result to the scan screen
	static void back() throws Exception {
		Phone.press( "SOFT2" );
		ready( null );
	}

	//! Waits for a new scan screen (other than the one given) whose camera runs
	static ScanView ready( Object old ) throws Exception {
		for (int i = 0; i < 100 && (view() == old || !"ScanView".equals( name() )); i++)
			Thread.sleep( 100 );
		ScanView scan = (ScanView) view();
		for (int i = 0; i < 100 && (!scan.playerActive || scan.initializing); i++)
			Thread.sleep( 100 );
		return scan;
	}

	//! Opens the scan screen again
	static ScanView rescan() throws Exception {
		Object old = view();
		BarCodeDecoder.showScan();
		return ready( old );
	}

	// Jobs 7, 13, 15, 16: a QR URL in the camera picture reaches the result screen with its sound; Select opens it
	// through the redirect page of the operational server
	@Test
	public void a1_qrUrlOpensLinkThroughRedirect() throws Exception {
		assertEquals( "OneResultView", snap() );
		for (int i = 0; i < 20 && field( Phone.midlet, "player" ) == null; i++)
			Thread.sleep( 100 );
		assertNotNull( "result sound player", field( Phone.midlet, "player" ) );
		Phone.press( "SELECT" );
		assertEquals( "http://127.0.0.1:8765/scanner/redirect?client=midp&lang=en&lid=0&ver="
				+ Phone.keys.getProperty( "MIDlet-Version" ) + "&url=http%3a%2f%2fexample.com%2fa", waitRequest() );
		back();
	}

	// Jobs 7, 18: a DataMatrix phone number dials tel:
	@Test
	public void a2_dataMatrixNumberDials() throws Exception {
		show( BarcodeFormat.DATA_MATRIX, "tel:+15550001" );
		assertEquals( "OneResultView", snap() );
		Phone.press( "SELECT" );
		assertEquals( "tel:+15550001", waitRequest() );
		back();
	}

	// Job 17: a short code with a ShortCodes.Prefix goes to ShortCodes.Url
	@Test
	public void a3_shortCodeResolves() throws Exception {
		show( BarcodeFormat.QR_CODE, "0012345" );
		assertEquals( "OneResultView", snap() );
		Phone.press( "SELECT" );
		String url = waitRequest();
		assertTrue( url, url.startsWith( "http://127.0.0.1:8765/scanner/resolve?client=midp" ) );
		assertTrue( url, url.endsWith( "&code=0012345" ) );
		back();
	}

	// Job 19: an smsto: code sends its message (SMS outbox); with no outbox folder sending fails with a message
	@Test
	public void b1_smsSentAndFailing() throws Exception {
		show( BarcodeFormat.QR_CODE, "smsto:+15550002:hello there" );
		assertEquals( "OneResultView", snap() );
		BaseScreen result = (BaseScreen) view();
		int before = count( outbox, ".txt" );
		Phone.press( "SELECT" );
		assertEquals( LanguageTable.decodeString( "STR_DLG_SMS_SENT" ), waitSubtitle( result, null ) );
		String sms = newest( outbox, ".txt", before );
		assertTrue( sms, sms.contains( "To: sms://+15550002" ) && sms.endsWith( "hello there" ) );

		File moved = new File( home, "sms/outbox-away" );
		assertTrue( outbox.renameTo( moved ) );
		assertTrue( outbox.createNewFile() );		// a file where the folder was: the send fails
		try {
			Phone.press( "SELECT" );	// clears the message
			Phone.press( "SELECT" );
			assertEquals( LanguageTable.decodeString( "STR_ERROR_CAN_NOT_SEND_SMS" ),
					waitSubtitle( result, null ) );
		} finally {
			outbox.delete();
			moved.renameTo( outbox );
		}
		Phone.press( "SELECT" );
		back();
	}

	// Job 20: a vCard is saved as a contact in the PIM contacts file
	@Test
	public void b2_vCardSavedAsContact() throws Exception {
		show( BarcodeFormat.QR_CODE, "BEGIN:VCARD\nN:Doe;John\nTEL:+15550003\nEMAIL:john@example.com\nEND:VCARD" );
		assertEquals( "OneResultView", snap() );
		Phone.press( "SELECT" );
		File contacts = new File( home, "pim/contacts.vcf" );
		for (int i = 0; i < 50 && !contacts.isFile(); i++)
			Thread.sleep( 100 );
		String vcf = new String( Files.readAllBytes( contacts.toPath() ), StandardCharsets.UTF_8 );
		assertTrue( vcf, vcf.contains( "+15550003" ) && vcf.contains( "john@example.com" ) && vcf.contains( "Doe" ) );
		back();
	}

	// Job 7: a picture without a code gives "no barcode decoded"; OK scans again
	@Test
	public void c1_noCodeMessage() throws Exception {
		ImageIO.write( new java.awt.image.BufferedImage( 320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB ), "png",
				picture );
		assertEquals( "ScanView", snap() );
		ScanView scan = (ScanView) view();
		assertEquals( LanguageTable.decodeString( "STR_ERROR_NO_BARCODE_DECODED_TRY_AGAIN" ), scan.resultMessage );
		Phone.press( "SELECT" );
		waitFor( "ScanView" );
		for (int i = 0; i < 50 && view() == scan; i++)
			Thread.sleep( 100 );
		assertTrue( "a new scan screen", view() != scan );
	}

	// Jobs 8, 9: close-up mode (focus and zoom controls) and continuous mode (no key press) reach the result
	@Test
	public void d1_closeUpAndContinuous() throws Exception {
		AppSettings settings = (AppSettings) field( Phone.midlet, "settings" );
		BarCodeDecoder.deviceConfig.canAutoFocus = true;
		BarCodeDecoder.deviceConfig.canScan = true;
		show( BarcodeFormat.QR_CODE, "http://example.com/close" );
		try {
			settings.scanMode = 1;
			rescan();
			assertEquals( "OneResultView", snap() );
			assertEquals( "http://example.com/close", ((BaseScreen) view()).barCode.text );
			settings.scanMode = 2;
			show( BarcodeFormat.QR_CODE, "http://example.com/go" );
			Object old = view();
			BarCodeDecoder.showScan();
			for (int i = 0; i < 200 && (view() == old || !"OneResultView".equals( name() )); i++)
				Thread.sleep( 100 );
			assertEquals( "http://example.com/go", ((BaseScreen) view()).barCode.text );
		} finally {
			settings.scanMode = 0;
			BarCodeDecoder.deviceConfig.canAutoFocus = false;
			BarCodeDecoder.deviceConfig.canScan = false;
		}
		back();
	}

	// Job 10: after Timing.Standby ms without a key the camera stands by; Select resumes scanning
	@Test
	public void d2_standby() throws Exception {
		Phone.keys.setProperty( "Timing.Standby", "500" );
		try {
			ScanView scan = rescan();
			for (int i = 0; i < 50 && !scan.standbyActive; i++)
				Thread.sleep( 100 );
			assertTrue( "stand-by", scan.standbyActive );
			assertFalse( "camera closed", scan.playerActive );
		} finally {
			Phone.keys.setProperty( "Timing.Standby", "60000" );
		}
		ScanView scan = (ScanView) view();
		Phone.press( "SELECT" );
		assertTrue( "scanning again", ready( scan ) != scan && ((ScanView) view()).playerActive );
	}

	// Job 36: General.Injection names a picture in the jar that is decoded in place of the camera's
	@Test
	public void d3_injection() throws Exception {
		File classes = new File( StandInJobsTest.class.getResource( "/StandInJobsTest.class" ).toURI() ).getParentFile();
		ImageIO.write( SymbolPictures.draw( BarcodeFormat.QR_CODE, "http://example.com/inj", 4, 4, 320, 240, 0, 0, 0, 1 ),
				"png", new File( classes, "standin-injected.png" ) );
		set( "injectionUrl", "/standin-injected.png" );
		try {
			rescan();
			assertEquals( "OneResultView", snap() );
			assertEquals( "http://example.com/inj", ((BaseScreen) view()).barCode.text );
		} finally {
			set( "injectionUrl", "" );
		}
		back();
	}

	// Jobs 30, 31: invite a friend and share a history entry, each an SMS in the outbox
	@Test
	public void e1_inviteAndShare() throws Exception {
		int before = count( outbox, ".txt" );
		BarCodeDecoder.showInvite();
		waitFor( "InviteView" );
		Phone.press( "SELECT" );
		enterNumber( "+15550005" );
		String sms = newest( outbox, ".txt", before );
		assertTrue( sms, sms.contains( "To: sms://+15550005" ) && sms.contains( "http://127.0.0.1:" ) );

		BarCodeDecoder.showShareHistory();
		waitFor( "ShareHistoryView" );
		Phone.press( "SELECT" );
		waitFor( "OneShareHistoryView" );
		Phone.press( "SELECT" );
		enterNumber( "+15550006" );
		sms = newest( outbox, ".txt", before + 1 );
		assertTrue( sms, sms.contains( "To: sms://+15550006" ) && sms.contains( "example.com" ) );
	}

	// Job 29: the version check asks the installation server (LocalServer) and shows the newer version
	@Test
	public void e2_checkForUpdates() throws Exception {
		Files.write( new File( folder, "version.txt" ).toPath(), "907".getBytes() );
		BarCodeDecoder.showUpdates();
		waitFor( "UpdatesView" );
		UpdatesView updates = (UpdatesView) view();
		Phone.press( "SELECT" );
		String checking = LanguageTable.decodeString( "STR_DLG_CHECKING_FOR_UPDATES" );
		String text = waitSubtitle( updates, checking );
		assertTrue( text, text.contains( "9.07" ) );
	}

	// Job 34: the debug picture goes to the upload page (Urls.DebugUpload) of LocalServer
	@Test
	public void e3_debugUpload() throws Exception {
		byte[] snapshot = Files.readAllBytes( picture.toPath() );
		BarCodeDecoder.setSnapshot( snapshot );
		assertTrue( BarCodeDecoder.sendDebugImage( "+15550007" ) );
		File uploads = new File( folder, "uploads" );
		assertEquals( 1, count( uploads, ".png" ) );
		assertTrue( newest( uploads, ".txt", 0 ).contains( "+15550007" ) );
	}

	// Job 10: without a camera the scan screen gives way to the manual entry
	@Test
	public void y_noCamera() throws Exception {
		System.clearProperty( "camera.picture" );
		ScanView.releaseCachedResources();
		rescan();
		assertEquals( "ManualView", waitFor( "ManualView" ) );
		assertFalse( BarCodeDecoder.deviceConfig.supportsVideo );
	}

	// Job 29: when the version server does not answer, the update page opens in the browser and the MIDlet ends
	@Test
	public void z_versionServerNotAnswering() throws Exception {
		local.stop( 0 );
		BarCodeDecoder.showUpdates();
		waitFor( "UpdatesView" );
		try {
			Phone.press( "SELECT" );
		} catch (NullPointerException ended) {
			// the MIDlet ended while the fixture waited on its Display
		}
		String url = waitRequest();
		assertTrue( url, url.startsWith( serverUrl + "scanner/update?client=midp" ) );
		for (int i = 0; i < 50 && MIDletBridge.getMIDletContext( Phone.midlet ) != null; i++)
			Thread.sleep( 100 );
		assertTrue( "MIDlet ended", MIDletBridge.getMIDletContext( Phone.midlet ) == null );
	}
}
