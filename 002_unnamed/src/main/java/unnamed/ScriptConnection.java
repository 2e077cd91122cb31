package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The base of the connections a script starts (HTTP request, MMS): where they
 * go, their parameters, and the status reports to the script.
 * <p>
 * A script makes one with <code>new HttpRequest()</code> or
 * <code>new MmsSender()</code> ({@link PageLoader#createElementByName}).
 * Its attributes are <code>url</code>, <code>address</code> and the
 * parameters (<code>r.method = "POST"</code>, <code>r.OUTPUT_FILE</code>,
 * <code>r.POST_BODY</code>, ...); <code>r.response</code> is the answer of an
 * HTTP request as text. Its methods: <code>setvalue(name, value)</code> (an
 * HTTP header; the <code>body</code>, <code>subject</code> and
 * <code>recipient</code> of an MMS), <code>addfile(path[, name[, type]])</code>
 * (a file to upload or attach), <code>send([function])</code>,
 * <code>cancel()</code> and <code>listen(name)</code>.
 * <p>
 * Status codes: 100 sending, 101 sent, 102 receiving, 103 received,
 * 104/105 saving the file, 301 connecting, 303 connected, 306 connection not
 * found, 310 closed, 500 I/O error, 501 bad address or send failure,
 * 504 write error, 506 read error, 510 upload file missing, 511 failed.
 */
public abstract class ScriptConnection implements Element {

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

    /** The values and files the script adds; handed over on sending. */
    public AttributeList attributes = AttributeList.create();

    /**
     * @param name the name of a parameter
     * @return its value, or null when it is not set
     */
    public final String getParam(String name) {
        // Parameters are stored as strings by setAttribute, so toString returns them unchanged; a
        // missing name gives null.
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
        // The listen name wins over the tag. With neither set, or with no script function of that
        // name, no report is made.
        String callback = listenName != null ? listenName : tag;
        ScriptEngine engine = ScriptEngine.getInstance();
        if (callback != null && engine.hasFunction(callback)) {
            ScriptValue[] args = new ScriptValue[3];
            args[0] = new ScriptValue(status);
            args[1] = new ScriptValue(done);
            args[2] = new ScriptValue(total);
            // An error in the callback is printed by callWithArgs and does not reach the
            // connection.
            engine.callWithArgs(callback, args);
        }
    }

    /**
     * Any name but url and address becomes a parameter, so r.method, r.name and r.OUTPUT_FILE all
     * land in params as text.
     */
    public void setAttribute(String name, ScriptValue value) {
        if ("url".equals(name)) {
            url = value.toString();
        } else if ("address".equals(name)) {
            address = value.toString();
        } else {
            params.put(name, value.toString());
        }
    }

    public ScriptValue getAttribute(String name) {
        String value = "url".equals(name) ? url : "address".equals(name) ? address : getParam(name);
        // The response is read from the body on every access and decoded with the platform's
        // default charset. Without a body it gives null, like an unset parameter.
        if ("response".equals(name) && this instanceof HttpRequest) {
            byte[] body = ((HttpRequest) this).getResponseBody();
            value = body == null ? null : new String(body);
        }
        return value == null ? null : new ScriptValue(value);
    }

    /**
     * @return "HttpRequest" or "MmsSender"
     */
    public String getTypeName() {
        // The simple class name, e.g. "unnamed.HttpRequest" gives "HttpRequest".
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * @return the names of the parameters
     */
    public Enumeration getChildren() {
        return params.keys();
    }

    /**
     * Runs a method of the script: setvalue, addfile, send, cancel, listen.
     */
    public void execute(ScriptCommand command) {
        // args may be null for a call without arguments; check counts null as zero.
        ScriptValue[] args = command.args;
        if ("setvalue".equals(command.name)) {
            ScriptEngine.check(args, 2, 2);
            attributes.headers.put(args[0].toString(), args[1].toString());
        } else if ("addfile".equals(command.name)) {
            ScriptEngine.check(args, 1, 3);
            // The script passes (path, name, type), but addEntry takes the name first.
            attributes.addEntry(args.length > 1 ? args[1].toString() : null, args[0].toString(),
                args.length > 2 ? args[2].toString() : null);
        } else if ("send".equals(command.name)) {
            ScriptEngine.check(args, 0, 1);
            String callback = args != null && args.length > 0 ? args[0].toString() : null;
            // Any connection that is no HttpRequest is taken to be an MmsSender.
            if (this instanceof HttpRequest) {
                ((HttpRequest) this).startListening(attributes, callback);
            } else {
                ((MmsSender) this).send(attributes, callback);
            }
        } else if ("cancel".equals(command.name)) {
            if (this instanceof HttpRequest) {
                ((HttpRequest) this).cancel();
            } else {
                ((MmsSender) this).closeConnection();
            }
        } else if ("listen".equals(command.name) && this instanceof HttpRequest) {
            ScriptEngine.check(args, 1, 1);
            ((HttpRequest) this).listen(args[0].toString());
        } else {
            throw new RuntimeException("Error: Unsupported method: " + command.name);
        }
    }

    public String getName() {
        return getParam("name");
    }

    public Element finishParsing() {
        return this;
    }
}
