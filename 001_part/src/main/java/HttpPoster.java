/*
 * Performs one form-encoded HTTP POST while it is being constructed, and keeps the response body
 * only when the status is 200. toString then returns that body, or null if the status was
 * different or the request failed. Every error is printed rather than thrown, and the stream and
 * connection are closed after each attempt.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpPoster {
    private StringBuffer response;

    /**
     * Blocks the calling thread for the whole request and response.
     */
    public HttpPoster(String url, String params) {
        this.response = null;
        HttpConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            System.out.println(new StringBuffer().append("url=").append(url).toString());
            System.out.println(new StringBuffer().append("params=").append(params).toString());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.openOutputStream();
            output.write(params.getBytes());
            output.close();
            // For any other status, response stays null, so toString returns null.
            if (connection.getResponseCode() == 200) {
                this.response = new StringBuffer();
                input = connection.openInputStream();
                long length = -1L;
                if ((connection instanceof HttpConnection))
                    length = connection.getLength();
                // With a known length it makes exactly that many single-byte reads, and a read
                // that hits the end of the stream adds nothing. Each byte becomes a char
                // unchanged, with no charset decoding.
                if (length != -1L) {
                    for (int i = 0; i < length; i++) {
                        int read;
                        if ((read = input.read()) != -1)
                            this.response.append((char) read);
                    }
                }
                // Without a known length, read chunks until the end of the stream
                if (length == -1L) {
                    byte[] buffer = new byte[1024];
                    // The loop ends when read returns -1; that final count makes the inner copy
                    // loop run zero times.
                    for (int count = 0; count != -1; ) {
                        count = input.read(buffer, 0, buffer.length);
                        for (int k = 0; k < count; k++) {
                            this.response.append((char) (buffer[k] & 0xFF));
                        }
                    }
                }
            } else {
                System.out.println(new StringBuffer().append("Response Code: ").append(connection.getResponseCode()).append("\n").toString());
                System.out.println(new StringBuffer().append("Response Message: ").append(connection.getResponseMessage()).append("\n\n").toString());
            }
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("http:1 ").append(e).toString());
        }
        // Runs after both success and failure, closing whichever of the stream and connection were
        // opened.
        try {
            if (input != null)
                input.close();
            if (connection != null)
                connection.close();
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("http:2 ").append(e).toString());
        }
    }

    public final String toString() {
        if (this.response == null)
            return null;
        System.out.println(new StringBuffer().append("result=").append(this.response).toString());
        return this.response.toString();
    }
}
