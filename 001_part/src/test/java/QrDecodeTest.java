import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;

//! QR symbols drawn by zxing, read by BarCodeDecoder.decodeImage as a scan hands it the picture
public class QrDecodeTest {

	@BeforeClass
	public static void start() throws Exception {
		// No picture is shown before start, so this phone has no camera; the symbols go to the
		// decoder through SymbolPictures.scan.
		Phone.start( "Timing.Logo", "300" );
	}

	//! Scans a QR symbol of the given version and level ("L","M","Q","H"), 4 px modules, quiet zone of 4,
	//! rotated by angle degrees, with +-noise grey steps and some flipped data modules, in a 320x240 picture
	static String scan( String text, int version, String level, double angle, int noise, int damaged ) throws Exception {
		return SymbolPictures.scan( SymbolPictures.draw( BarcodeFormat.QR_CODE, text, version, level, null, 4, 4, 320, 240,
				angle, noise, damaged, 7 ) );
	}

	@Test
	public void versionsLevelsAndModes() throws Exception {
		// Versions 1 to 6 and all four levels, with numeric, alphanumeric and byte data (the é).
		assertEquals( "HELLO QR", scan( "HELLO QR", 1, "L", 0, 0, 0 ) );
		assertEquals( "0123456789012345", scan( "0123456789012345", 2, "M", 0, 0, 0 ) );
		assertEquals( "http://example.com/qr", scan( "http://example.com/qr", 3, "Q", 0, 0, 0 ) );
		assertEquals( "Caf\u00e9 au lait", scan( "Caf\u00e9 au lait", 4, "H", 0, 0, 0 ) );
		assertEquals( "MIXED 12345 text", scan( "MIXED 12345 text", 5, "Q", 0, 0, 0 ) );
		assertEquals( "VERSION SIX", scan( "VERSION SIX", 6, "H", 0, 0, 0 ) );
	}

	@Test
	public void rotatedAndNoisy() throws Exception {
		// A 30-degree turn and noise of ±30 grey steps on otherwise clean symbols.
		assertEquals( "TURNED", scan( "TURNED", 2, "M", 30, 0, 0 ) );
		assertEquals( "noisy picture", scan( "noisy picture", 3, "L", 0, 30, 0 ) );
	}

	@Test
	public void reedSolomonMendsDamagedModulesUpToItsLimit() throws Exception {
		assertEquals( "DAMAGED BUT READABLE", scan( "DAMAGED BUT READABLE", 4, "L", 0, 0, 8 ) );
		// The same symbol with 80 flipped modules is past what level L's check codewords can mend,
		// so no text comes back.
		assertNull( scan( "DAMAGED BUT READABLE", 4, "L", 0, 0, 80 ) );
	}

	@Test
	public void symbolTheDecodersCannotReadGivesNoResult() throws Exception {
		// the QR decoder reads no ECI header; tried as DataMatrix, this symbol (5 px modules on whole pixels) has as
		// many unsure codewords as check codewords
		assertNull( SymbolPictures.scan( SymbolPictures.draw( BarcodeFormat.QR_CODE, "http://www.example.com/page?id=42", 0, null,
				"ISO-8859-1", 5, 0, 321, 241, 0, 0, 0, 7 ) ) );
	}
}
