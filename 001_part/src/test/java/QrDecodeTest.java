import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

//! QR symbols drawn by zxing, read by the engine as BarCodeDecoder.decodeImage calls it
public class QrDecodeTest {

	//! Draws a QR symbol of the given version and level ("L","M","Q","H"), 4 px modules, quiet zone of 4,
	//! rotated by angle degrees, with +-noise grey steps and some flipped data modules, and scans it
	static String scan( String text, int version, String level, double angle, int noise, int damaged ) throws Exception {
		Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>();
		hints.put( EncodeHintType.MARGIN, 4 );
		hints.put( EncodeHintType.QR_VERSION, version );
		hints.put( EncodeHintType.ERROR_CORRECTION, level );
		BitMatrix m = new QRCodeWriter().encode( text, BarcodeFormat.QR_CODE, 0, 0, hints );
		Random rnd = new Random( 7 );
		for (int i = 0; i < damaged; i++)	// away from the finders and the timing patterns
			m.flip( 13 + rnd.nextInt( m.getWidth()-26 ), 13 + rnd.nextInt( m.getWidth()-26 ) );
		int module = 4, size = 320;
		BufferedImage img = new BufferedImage( size, 240, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = img.createGraphics();
		g.setColor( new Color( 0xE0E0E0 ) );
		g.fillRect( 0, 0, size, 240 );
		g.translate( size/2.0, 120 );
		g.rotate( Math.toRadians( angle ) );
		g.translate( -m.getWidth()*module/2.0, -m.getHeight()*module/2.0 );
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++) {
				g.setColor( m.get( x, y ) ? new Color( 0x202020 ) : Color.WHITE );
				g.fillRect( x*module, y*module, module, module );
			}
		g.dispose();
		for (int y = 0; noise > 0 && y < 240; y++)
			for (int x = 0; x < size; x++) {
				int grey = (img.getRGB( x, y ) >> 8 & 0xFF) + rnd.nextInt( 2*noise+1 ) - noise;
				img.setRGB( x, y, Math.max( 0, Math.min( 255, grey ) )*0x010101 );
			}
		return SymbolPictures.scan( img );
	}

	@Test
	public void versionsLevelsAndModes() throws Exception {
		assertEquals( "HELLO QR", scan( "HELLO QR", 1, "L", 0, 0, 0 ) );
		assertEquals( "0123456789012345", scan( "0123456789012345", 2, "M", 0, 0, 0 ) );
		assertEquals( "http://example.com/qr", scan( "http://example.com/qr", 3, "Q", 0, 0, 0 ) );
		assertEquals( "Caf\u00e9 au lait", scan( "Caf\u00e9 au lait", 4, "H", 0, 0, 0 ) );
		assertEquals( "MIXED 12345 text", scan( "MIXED 12345 text", 5, "Q", 0, 0, 0 ) );
		assertEquals( "VERSION SIX", scan( "VERSION SIX", 6, "H", 0, 0, 0 ) );
	}

	@Test
	public void rotatedAndNoisy() throws Exception {
		assertEquals( "TURNED", scan( "TURNED", 2, "M", 30, 0, 0 ) );
		assertEquals( "noisy picture", scan( "noisy picture", 3, "L", 0, 30, 0 ) );
	}

	@Test
	public void reedSolomonMendsDamagedModulesUpToItsLimit() throws Exception {
		assertEquals( "DAMAGED BUT READABLE", scan( "DAMAGED BUT READABLE", 4, "L", 0, 0, 8 ) );
		assertEquals( "", scan( "DAMAGED BUT READABLE", 4, "L", 0, 0, 80 ) );
	}
}
