import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;

//! A picture with a DataMatrix symbol, through BarCodeDecoder.decodeImage, gives the text
public class DataMatrixDecodeTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start( "Timing.Logo", "300" );
	}

	/**
	 * Draws the text as a DataMatrix picture and decodes it. Null means nothing was read, which
	 * the assertNull checks rely on.
	 */
	static String scan( String text, int module, int width, int height, double angle, int noise, int damaged ) throws Exception {
		return SymbolPictures.scan( SymbolPictures.draw( BarcodeFormat.DATA_MATRIX, text, module, 2, width, height, angle, noise, damaged, 7 ) );
	}

	@Test
	public void decodesSymbolsOfSeveralSizesTurnedAndNoisy() throws Exception {
		assertEquals( "A", scan( "A", 6, 320, 240, 0, 0, 0 ) );	// 10x10
		assertEquals( "Hello DataMatrix 123", scan( "Hello DataMatrix 123", 4, 320, 240, 30, 12, 0 ) );	// 18x18
		String text = "http://example.com/a/longer/path/of/the/symbol?with=several&data=regions";
		assertEquals( text, scan( text, 4, 640, 480, -12, 12, 0 ) );	// 2x2 data regions
	}

	@Test
	public void symbolThatQrFindersAlsoFitIsTriedAsDataMatrix() throws Exception {
		assertEquals( "12345678", scan( "12345678", 4, 320, 240, 26, 0, 0 ) );
	}

	@Test
	public void wideNoisyPictureWithManyRunsInARow() throws Exception {
		// Noise 40 on a 640-pixel-wide picture gives many short runs in each row.
		assertEquals( "Hello DataMatrix 123", scan( "Hello DataMatrix 123", 4, 640, 480, 10, 40, 0 ) );
	}

	@Test
	public void upperShiftGivesTheExtendedCharacter() throws Exception {
		assertEquals( "Caf\u00e9", scan( "Caf\u00e9", 6, 320, 240, 10, 0, 0 ) );
	}

	@Test
	public void base256DataRunningToTheEndOfTheSymbol() throws Exception {
		assertEquals( "\u00e0\u00e9\u00ee\u00f6\u00fc\u00e7", scan( "\u00e0\u00e9\u00ee\u00f6\u00fc\u00e7", 6, 320, 240, 10, 0, 0 ) );
	}

	@Test
	public void eciDesignatorKeepsTheDataAroundIt() throws Exception {
		// zxing writes ISO-8859-5 (ECI 7) for the Cyrillic letter, whose byte is 0xB6
		assertEquals( "\\000007\u00b6AB", scan( "\u0416AB", 6, 320, 240, 10, 0, 0 ) );
		// An ECI after the data must keep the data before it. The designator reads as a backslash
		// and six digits.
		assertEquals( "AB\\000007\u00b6", scan( "AB\u0416", 6, 320, 240, 10, 0, 0 ) );
	}

	@Test
	public void edifactAndX12EndingAtTheEndOfTheSymbol() throws Exception {
		assertEquals( ".A.B.C.D.E.F.G", scan( ".A.B.C.D.E.F.G", 6, 320, 240, 10, 0, 0 ) );	// two ASCII codewords after Edifact
		assertEquals( ".A.B.C.D.E.F.G.H.I.J.K.L.M.N", scan( ".A.B.C.D.E.F.G.H.I.J.K.L.M.N", 5, 320, 240, 10, 0, 0 ) );	// Edifact fills it
		assertEquals( ">>>>>>>>>A", scan( ">>>>>>>>>A", 6, 320, 240, 10, 0, 0 ) );	// one ASCII codeword after X12
	}

	@Test
	public void reedSolomonMendsDamagedModulesUpToItsLimit() throws Exception {
		// Five damaged modules are mended; twelve exceed the error correction, so the read gives
		// null.
		assertEquals( "Hello DataMatrix 123", scan( "Hello DataMatrix 123", 4, 320, 240, 10, 0, 5 ) );
		assertNull( scan( "Hello DataMatrix 123", 4, 320, 240, 10, 0, 12 ) );
	}

	@Test
	public void pictureWithoutSymbolGivesNothing() throws Exception {
		// Dark rectangles on grey, placed by a fixed formula, hold no symbol and must not be read
		// as one.
		BufferedImage img = new BufferedImage( 320, 240, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = img.createGraphics();
		g.setColor( Color.LIGHT_GRAY );
		g.fillRect( 0, 0, 320, 240 );
		g.setColor( Color.DARK_GRAY );
		for (int i = 0; i < 30; i++)
			g.fillRect( i*37%300, i*53%220, 8+i%20, 6+i*7%25 );
		assertNull( SymbolPictures.scan( img ) );
	}
}
