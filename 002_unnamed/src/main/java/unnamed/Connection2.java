package unnamed;

import java.util.Hashtable;

/**
 * The base of the connections a script starts (HTTP request, MMS): where they
 * go, their parameters, and the status reports to the script.
 * <p>
 * Status codes: 100 sending, 101 sent, 102 receiving, 103 received,
 * 104/105 saving the file, 301 connecting, 303 connected, 306 connection not
 * found, 310 closed, 500 I/O error, 501 bad address or send failure,
 * 504 write error, 506 read error, 510 upload file missing, 511 failed.
 */
public abstract class Connection2 {

    /** "HTTP" or "MMS". */
    public String protocol;

    /** The URL of an HTTP request. */
    public String url;

    /** The address of a message. */
    public String address;

    /** The script function told about a message. */
    public String tag;

    /** The script function told about a request. */
    public String listenName;

    /** A file the answer is saved in, or null. */
    public String outputFile;

    /** 0 idle, 1 sending. */
    public int mode = 0;

    /** Whether the connection is at work. */
    public boolean running = false;

    /** The parameters: method, OUTPUT_FILE, HTTP_VERSION, USER_AGENT, POST_BODY. */
    public Hashtable params = new Hashtable();

    /**
     * @param name the name of a parameter
     * @return its value, or null when it is not set
     */
    public final String getParam(String name) {
        Object value = params.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Tells the script function of this connection (its listen name, else its
     * tag) a status: <code>f(status, done, total)</code>.
     *
     * @param status the status code
     * @param done the bytes (or percent) done
     * @param total the bytes in all
     */
    public final void report(int status, int done, int total) {
        String callback = listenName != null ? listenName : tag;
        ArgChecker engine = ArgChecker.getInstance();
        if (callback != null && engine.hasFunction(callback)) {
            ScriptValue[] args = new ScriptValue[3];
            args[0] = new ScriptValue(status);
            args[1] = new ScriptValue(done);
            args[2] = new ScriptValue(total);
            engine.callWithArgs(callback, args);
        }
    }
}
