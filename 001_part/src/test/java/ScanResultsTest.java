import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Issue 5 with the camera stand-in: a scan gives the result screens, and a result's action runs (jobs 14 to 16). */
public class ScanResultsTest {

    static final String SYMBOL = "tel:5551234 www.example.com";

    @BeforeClass
    public static void start() throws Exception {
        BitMatrix symbol = new QRCodeWriter().encode(SYMBOL, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && symbol.get(x - 120, y - 40);
                picture.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("camera", ".png");
        ImageIO.write(picture, "png", file);
        System.setProperty("camera.picture", file.getPath());
        System.setProperty("video.snapshot.encodings", "encoding=png");
        Phone.start("Timing.Logo", "300");
    }

    @Test
    public void aScanListsItsResultsAndOneOpensItsLink() throws Exception {
        assertEquals("ScanView", Phone.waitView("ScanView"));
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.field("videoReady")); i++) {
            Thread.sleep(100);
        }
        Phone.press("SELECT");
        assertEquals("ResultsView2", Phone.waitView("ResultsView2")); // a phone number and a link
        assertEquals(SYMBOL, ((HistoryStore) Phone.get(Phone.midlet, "history")).elementAt(0));
        Phone.press("DOWN", "SOFT1"); // the link: Use
        assertEquals("BaseScreen", Phone.waitView("BaseScreen"));
        Phone.press("SOFT1"); // More
        assertEquals("ResultView2", Phone.waitView("ResultView2"));
        Phone.press("SOFT2");
        assertEquals("BaseScreen", Phone.waitView("BaseScreen"));
        Phone.press("SELECT"); // Open link
        for (int i = 0; i < 50 && Phone.requests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("http://127.0.0.1:8765/scanner/redirect?client=midp&lang=en&lid=0&ver=1.0"
            + "&url=http%3a%2f%2fwww.example.com", Phone.requests.get(0));
        Phone.press("SOFT2");
        assertEquals("ResultsView2", Phone.waitView("ResultsView2"));
    }
}
