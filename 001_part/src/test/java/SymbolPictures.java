import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

//! Test pictures: zxing only DRAWS the symbol; BarCodeDecoder.decodeImage reads it.
public class SymbolPictures {

	//! Draws a symbol on a light page of width x height pixels
	//! @param module module size in pixels, quiet zone in modules, angle in degrees, noise = max +- grey steps,
	//! damaged = number of modules flipped (picked by seed)
	public static BufferedImage draw( BarcodeFormat format, String text, int module, int quiet, int width, int height,
			double angle, int noise, int damaged, long seed ) throws Exception {
		// The short form passes version 0 and null level and charset, so zxing picks the QR size,
		// error level and character set.
		return draw( format, text, 0, null, null, module, quiet, width, height, angle, noise, damaged, seed );
	}

	//! The same with a QR version (0 = smallest that fits), error-correction level ("L","M","Q","H"; null = zxing's)
	//! and character set (null = none; zxing writes a set as an ECI header);
	//! QR damage stays off the finders, separators and format and timing lines (9 modules from each side)
	public static BufferedImage draw( BarcodeFormat format, String text, int version, String level, String charset, int module, int quiet,
			int width, int height, double angle, int noise, int damaged, long seed ) throws Exception {
		Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>();
		// The quiet zone is drawn here from the quiet argument, so zxing adds none.
		hints.put( EncodeHintType.MARGIN, 0 );
		hints.put( EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE );
		//! text beyond ISO-8859-1 takes zxing's compact DataMatrix encoder, which writes ECI designators
		hints.put( EncodeHintType.DATA_MATRIX_COMPACT, !StandardCharsets.ISO_8859_1.newEncoder().canEncode( text ) );
		if (version > 0)
			hints.put( EncodeHintType.QR_VERSION, version );
		if (level != null)
			hints.put( EncodeHintType.ERROR_CORRECTION, level );
		if (charset != null)
			hints.put( EncodeHintType.CHARACTER_SET, charset );
		// Asking for a 0 x 0 size makes zxing return its smallest matrix, one bit per module, so
		// module and quiet alone set the drawn size.
		BitMatrix m = new MultiFormatWriter().encode( text, format, 0, 0, hints );
		Random rnd = new Random( seed );
		// Damage keeps a one-module border. On QR it keeps 9 modules; a 21-module version 1 symbol
		// then gets x and y only in 9..11.
		int edge = format == BarcodeFormat.QR_CODE ? 9 : 1;
		for (int i = 0; i < damaged; i++) {
			int x = edge + rnd.nextInt( m.getWidth()-2*edge ), y = edge + rnd.nextInt( m.getHeight()-2*edge );
			// Two picks of the same module flip it back, so fewer than damaged modules may end up
			// changed.
			m.flip( x, y );
		}
		BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = img.createGraphics();
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g.setColor( new Color( 0xE0E0E0 ) );
		g.fillRect( 0, 0, width, height );
		g.translate( width/2.0, height/2.0 );
		g.rotate( Math.toRadians( angle ) );
		// Example: 21 modules, quiet 4, module 3 gives a white square of 87 x 87 pixels, centred
		// and turned about the page centre.
		int w = (m.getWidth()+2*quiet)*module, h = (m.getHeight()+2*quiet)*module;
		g.translate( -w/2.0, -h/2.0 );
		g.setColor( Color.WHITE );
		g.fillRect( 0, 0, w, h );
		g.setColor( new Color( 0x202020 ) );
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get( x, y ))
					g.fillRect( (x+quiet)*module, (y+quiet)*module, module, module );
		g.dispose();
		for (int y = 0; noise > 0 && y < height; y++)
			for (int x = 0; x < width; x++) {
				// After drawing every pixel is grey, so the green byte stands for the whole pixel.
				// Each pixel is rewritten as opaque grey, shifted by -noise..+noise and clamped to
				// 0..255.
				int grey = ((img.getRGB( x, y ) >> 8) & 0xFF) + rnd.nextInt( 2*noise+1 ) - noise;
				grey = Math.max( 0, Math.min( 255, grey ) );
				img.setRGB( x, y, 0xFF000000 | grey*0x010101 );
			}
		return img;
	}

	//! Hands the picture to BarCodeDecoder.decodeImage as a scan does (the MIDlet runs: Phone.start) and returns
	//! the engine's text, null when it found none
	public static String scan( BufferedImage img ) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Image.createImage reads encoded bytes, so the picture goes through PNG.
		ImageIO.write( img, "png", png );
		Phone.settle();	//! the view a last scan opened is in place: decodeImage does nothing while a view closes
		BarCodeDecoder.decodeImage( Image.createImage( png.toByteArray(), 0, png.size() ) );
		return BarCodeDecoder.engineResult;
	}
}
