/*
 * Sends an image with a fax number and an e-mail address to an upload page in one HTTP POST and
 * reports whether the server answered 200 OK. postData writes a length-prefixed text body, and
 * toHex turns each image byte into two uppercase hex characters. Any exception while connecting,
 * writing or reading the response gives false.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class FaxUploader {

    public static boolean postData(byte[] image, String number, String email) {
        HttpConnection hc = null;
        InputStream is = null;
        OutputStream os = null;
        //! The JAD key Urls.DebugUpload names the upload page; the code's own one otherwise
        String uploadUrl = BarCodeDecoder.getProperty("Urls.DebugUpload");
        if (uploadUrl.length() == 0) uploadUrl = "http://upload.example/fax/jpgnamehex.asp";
        // Counts everything after the 8-digit header. Example: a 3-byte image, number 123 and a
        // 5-character e-mail give 6+4+3+4+5 = 22, which is sent as 00000022.
        int len = image.length * 2 + 4 + number.length() + 4 + email.length();
        System.out.println("write buf: len=" + len);
        try {
            long contentLength = -1L;
            int bytesRead = 0;
            long totalRead = 0L;
            hc = (HttpConnection) Connector.open(uploadUrl);
            hc.setRequestMethod(HttpConnection.POST);
            os = hc.openOutputStream();
            // Body: total length padded to 8 digits, number and e-mail each after a 4-digit length, then the image as hex
            String lengthText = String.valueOf(len);
            // Each pad loop writes one '0' per missing digit, so a length of 22 gets six zeros
            // before it.
            for (int pad = lengthText.length(); pad < 8; pad++) {
                os.write("0".getBytes());
            }
            os.write(lengthText.getBytes());
            String numberLengthText = String.valueOf(number.length());
            for (int pad = numberLengthText.length(); pad < 4; pad++) {
                os.write("0".getBytes());
            }
            os.write(numberLengthText.getBytes());
            os.write(number.getBytes(), 0, number.length());
            String emailLengthText = String.valueOf(email.length());
            for (int pad = emailLengthText.length(); pad < 4; pad++) {
                os.write("0".getBytes());
            }
            os.write(emailLengthText.getBytes());
            os.write(email.getBytes(), 0, email.length());
            for (int i = 0; i < image.length; i++) {
                os.write(toHex(image[i]).getBytes());
            }
            os.close();
            // A non-200 answer closes the connection and reports failure.
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                hc.close();
                return false;
            }
            is = hc.openInputStream();
            // Closes the stream and connection; a close failure returns false even though the
            // server already accepted the upload.
            try {
                if (is != null) {
                    is.close();
                }
                if (hc != null) {
                    hc.close();
                }
            } catch (Exception closeError) {
                return false;
            }
            is = null;
            hc = null;
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
                is = null;
            }
            if (hc != null) {
                try {
                    hc.close();
                } catch (Exception ignored) {
                }
                hc = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Masking each nibble with 0xf makes negative bytes safe to index: -1 gives FF and 10 gives
     * 0A.
     */
    private static String toHex(byte b) {
        String hex = "";
        hex += "0123456789ABCDEF".charAt((b >> 4) & 0xf);
        hex += "0123456789ABCDEF".charAt(b & 0xf);
        return hex;
    }
}
