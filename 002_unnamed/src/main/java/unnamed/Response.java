/*
 * Holds a text and an integer code. The public constructors derive the code by hashing either a
 * byte array or an input stream through FileUtil, then pass it to the private constructor.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class Response {
    public final String text;
    public final int code;
    static {
        new Hashtable();
    }

    private Response(String text, String label, int size, int code) {
        this.text = text;
        this.code = code;
    }

    public Response(String text, String label, int size, byte[] data) {
        this(text, label, size, FileUtil.hashBytes(data));
    }

    public Response(String text, String label, int size, InputStream stream) {
        this(text, label, size, FileUtil.hashStream(stream));
    }
}
