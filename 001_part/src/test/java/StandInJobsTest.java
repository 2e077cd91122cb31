import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.google.zxing.BarcodeFormat;

//! The jobs that run through the stand-ins of stubs/ (camera, SMS outbox, PIM file, local server, browser)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StandInJobsTest {

	static final Vector<String> requests = new Vector<String>();
	static File picture;

	@BeforeClass
	public static void start() throws Exception {
		picture = File.createTempFile( "camera", ".png" );
		picture.deleteOnExit();
		show( BarcodeFormat.QR_CODE, "http://example.com/a" );
		System.setProperty( "camera.picture", picture.getPath() );
		System.setProperty( "video.snapshot.encodings", "encoding=jpeg encoding=png" );
		Phone.start( "Timing.Logo", "300" );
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
		assertEquals( "ScanView", Phone.waitView( "ScanView" ) );
	}

	//! Puts a symbol into the camera's picture
	static void show( BarcodeFormat format, String text ) throws Exception {
		ImageIO.write( SymbolPictures.draw( format, text, 4, 4, 320, 240, 0, 0, 0, 1 ), "png", picture );
	}

	@Test
	public void a_scan() throws Exception {
		Phone.press( "SELECT" );
		System.out.println( "VIEW " + Phone.waitView( "OneResultView" ) );
		Phone.press( "SELECT" );
		Thread.sleep( 1000 );
		System.out.println( "REQ " + requests + " VIEW " + Phone.midlet.currentViewName() );
	}
}
