package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The content sync with the SK server: channel requests, content downloads into CA/ and CH/,
 * and the upload of the event log and the usage counters.
 * <p>
 * Requests are queued by {@link #request(String, int)} and sent one after the other by a
 * worker thread that {@link #flush()} starts. The script hears of each request through the
 * function named by {@link AppController#keyCallback}, else by the DefaultSyncCallback setting.
 * It takes four arguments like the key callback, which is the same function and takes the keys
 * until the requests have ended:
 * <code>cb(event, count, total, text)</code>, count being the files stored so far and total the
 * files of the answer, with the events "progress" (text the path of the file just stored),
 * "done" (text the server's info), "ask" (a periodic check found new content; text its version),
 * "error" (text the reason) and "stopped" (after sync.stopsync()).
 * <p>
 * <b>Wire format.</b> Each request is an HTTP POST to {@link AppController#getServerUrl()} with
 * a form-encoded body (UTF-8, %XX escapes): the request's own fields, then
 * <code>client=&lt;id&gt;</code> (a random id kept in the record "client_id"),
 * <code>segment=&lt;SurfSyncSegment&gt;</code>, and when there is something to upload
 * <code>events=&lt;EventLog.getLog()&gt;</code> and <code>counts=&lt;EventCounter.getLogBytes()&gt;</code>.
 * The requests:
 * <ul>
 * <li><code>application=channelManager&amp;channelId=&lt;id&gt;&amp;activity=&lt;a&gt;</code>, a being
 * subscribeToChannel, unsubscribeFromChannel, setClientChannelSyncEnabled,
 * setClientChannelSyncDisabled or <code>setClientChannelTtl&amp;timeToLive=&lt;n&gt;</code>;</li>
 * <li><code>application=sync&amp;activity=sync</code>: the content of the client (CA/ and its
 * subscribed channels);</li>
 * <li><code>application=sync&amp;activity=check</code>: only the version of that content;</li>
 * <li><code>application=sync&amp;activity=grabPackage&amp;package=&lt;name&gt;</code>: the files of one
 * channel;</li>
 * <li><code>application=sync&amp;activity=send</code> with <code>item=&lt;name&gt;&amp;count=&lt;n&gt;</code>
 * pairs: a message of the items added by sync.additem().</li>
 * </ul>
 * The answer (status 200) is a first line <code>OK &lt;files&gt; &lt;info&gt;</code> or
 * <code>ERROR &lt;reason&gt;</code>; after OK, for each of the files a line
 * <code>FILE &lt;length&gt; &lt;path&gt;</code> followed by that many bytes, the path starting with
 * CA/ or CH/. Lines are UTF-8 and end with '\n'. For sync and check the info is the version of
 * the content. Anything else is a bad answer. With an OK or ERROR line the uploads have reached
 * the server and are cleared.
 * <p>
 * With SyncWithTemp the files go to tmp/ first and their paths are added to the
 * "sync_files" list once the answer is complete; they are copied over at once, or, with
 * CopyFilesLater, by contentserver.doupdatecopy / sync.copyfiles or at the exit. A sync stores
 * the content version in the record "sync_version" and clears the sync prompt (bit 2 of the
 * record "flags"); a periodic check that finds another version sets it, so the next start
 * shows the SyncAsk page.
 */
public final class SyncStatus implements Runnable {

    /** A request answered by a first line only (the channel requests). */
    private static final int PLAIN = 1;

    /** A sync: files come down, the content version is kept. */
    private static final int SYNC = 2;

    /** A check of the content version. */
    private static final int CHECK = 3;

    /** A package: files come down. */
    private static final int PACKAGE = 4;

    /** Where the files of a sync wait with SyncWithTemp. */
    private static final String TEMP = "tmp/";

    /** Set by the script to stop a running sync. */
    public volatile boolean stopRequested;

    /**
     * Guards a single worker. flush sets it and run clears it, both under the requests lock, so a
     * request queued meanwhile is either taken by the running worker or starts a new one.
     */
    private static volatile boolean active;
    /**
     * True only while a request other than PLAIN is being exchanged.
     */
    private static volatile boolean updating;

    private final AppController controller;

    // requests waiting for the worker: the form fields, and the kind of each
    private final Vector requests = new Vector();
    /**
     * Runs parallel to requests, index for index; the two are only changed together under the
     * requests lock.
     */
    private final Vector kinds = new Vector();

    // the items of the next message: name, count, name, count, ...
    private final Vector items = new Vector();

    public SyncStatus(AppController controller) {
        this.controller = controller;
    }

    /**
     * @return whether requests are being sent
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * @return whether content is coming down or being checked
     */
    public static boolean isUpdating() {
        return updating;
    }

    /**
     * Syncs the content (sync.dosync, contentserver.doupdate).
     */
    public final void startSync(ScriptCommand command) {
        request("application=sync&activity=sync", SYNC);
        flush();
    }

    /**
     * The periodic update: a check when there is a SyncAsk page to ask first, else a sync.
     */
    public final void startUpdate(ScriptCommand command) {
        if (controller.syncPrompt != null) {
            request("application=sync&activity=check", CHECK);
            flush();
        } else {
            startSync(command);
        }
    }

    /**
     * Copies the files waiting in the temporary area over their places (contentserver.doupdatecopy,
     * sync.copyfiles, and at the exit).
     *
     * @param command its result is the number of files copied
     */
    public final void doUpdateCopy(ScriptCommand command) {
        int count = copyWaitingFiles();
        if (command != null) {
            command.result = new ScriptValue(count);
        }
    }

    /**
     * Fetches the files of one channel, subscribed or not.
     *
     * @param name the channel
     * @param options not used
     */
    public final void grabPackage(String name, Object options) {
        request("application=sync&activity=grabPackage&package=" + encode(name), PACKAGE);
        flush();
    }

    /**
     * Adds an item to the next message.
     */
    public final void addItem(String name, int count) {
        // Items share the requests lock, so createMessage clears exactly the items it has put into
        // the message.
        synchronized (requests) {
            items.addElement(name);
            items.addElement(new Integer(count));
        }
    }

    /**
     * Sends the items added since the last message (sync.send).
     */
    public final void createMessage() {
        StringBuffer message = new StringBuffer("application=sync&activity=send");
        synchronized (requests) {
            // Items are stored as name, count pairs, hence the step of 2.
            for (int i = 0; i < items.size(); i += 2) {
                message.append("&item=").append(encode((String) items.elementAt(i)));
                message.append("&count=").append(items.elementAt(i + 1));
            }
            items.removeAllElements();
        }
        request(message.toString(), PLAIN);
        flush();
    }

    /**
     * Queues a request to the server.
     *
     * @param params the form fields
     * @param kind 1 a request answered by its first line (the channel requests), 2 a sync,
     *        3 a check, 4 a package
     */
    public final void request(String params, int kind) {
        synchronized (requests) {
            requests.addElement(params);
            kinds.addElement(new Integer(kind));
        }
    }

    /**
     * Sends the queued requests, on a thread of their own.
     */
    public final void flush() {
        synchronized (requests) {
            // A running worker takes up newly queued requests itself, so no second thread is
            // started.
            if (active || requests.isEmpty()) {
                return;
            }
            active = true;
            // Cleared before the thread starts, so a stop left over from an earlier run cannot end
            // this one.
            stopRequested = false;
        }
        new Thread(this).start();
    }

    /**
     * The worker: sends the requests until none is left or the script stops it.
     */
    public final void run() {
        while (true) {
            String params;
            int kind;
            synchronized (requests) {
                // A stop drops every waiting request, not only the current one.
                if (requests.isEmpty() || stopRequested) {
                    requests.removeAllElements();
                    kinds.removeAllElements();
                    // the requests have ended: the keys drive the page again
                    controller.keyCallback = null;
                    active = false;
                    break;
                }
                params = (String) requests.elementAt(0);
                kind = ((Integer) kinds.elementAt(0)).intValue();
                requests.removeElementAt(0);
                kinds.removeElementAt(0);
            }
            updating = kind != PLAIN;
            try {
                exchange(params, kind);
            } finally {
                // Cleared in finally, so the flag cannot stay set after an exchange ends.
                updating = false;
            }
        }
        // the channel commands show "please wait" until the answer is in
        controller.setBusy(false, null);
    }

    /**
     * Sends one request and takes in its answer; the script hears how it went.
     */
    private void exchange(String params, int kind) {
        FileUtil files = AppController.resources;
        // The uploads are read before sending and cleared only once an OK or ERROR line arrives,
        // so a failed exchange keeps them for the next request.
        byte[] events = EventLog.getLog();
        byte[] counts = controller.bufferStats != null ? controller.bufferStats.getLogBytes() : null;
        StringBuffer body = new StringBuffer(params);
        body.append("&client=").append(encode(getClientId()));
        body.append("&segment=").append(encode(AppController.getSegment()));
        if (events != null) {
            body.append("&events=").append(encode(events));
        }
        if (counts != null) {
            body.append("&counts=").append(encode(counts));
        }
        HttpConnection connection = null;
        InputStream in = null;
        int count = 0, total = 0;
        try {
            connection = (HttpConnection) Connector.open(AppController.getServerUrl(), Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (controller.userAgent != null && controller.userAgent.length() > 0) {
                connection.setRequestProperty("User-Agent", controller.userAgent);
            }
            OutputStream out = connection.openOutputStream();
            try {
                out.write(body.toString().getBytes());
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            in = connection.openInputStream();
            String line = readLine(in);
            // Either line means the server took the uploads, even if the file part that follows
            // fails.
            if (line.startsWith("OK ") || line.startsWith("ERROR ")) {
                // the server has the uploads
                if (events != null) {
                    EventLog.clearLog();
                }
                if (counts != null) {
                    EventCounter.clearLog();
                }
            }
            if (line.startsWith("ERROR ")) {
                report("error", 0, 0, line.substring(6));
                return;
            }
            // The search starts after "OK ", so the count ends at the next space. For "OK 2 v7",
            // space is 4, total is 2 and info is "v7". "OK 2" with no info gives -1 and is a bad
            // answer.
            int space = line.indexOf(' ', 3);
            if (!line.startsWith("OK ") || space < 0 || (total = Integer.parseInt(line.substring(3, space))) < 0) {
                throw new IOException("bad answer");
            }
            String info = line.substring(space + 1);
            String prefix = controller.syncWithTemp ? TEMP : "";
            StringBuffer paths = new StringBuffer();
            while (count < total) {
                // The stop is checked only between files. Files already stored stay where they
                // are, the version is not recorded, and with SyncWithTemp no "sync_files" list is
                // written.
                if (stopRequested) {
                    report("stopped", count, total, "");
                    return;
                }
                line = readLine(in);
                // For "FILE 120 CA/a.png", space is 8, length is 120 and path is "CA/a.png". The
                // test space > 5 requires at least one digit.
                space = line.indexOf(' ', 5);
                int length = line.startsWith("FILE ") && space > 5 ? Integer.parseInt(line.substring(5, space)) : -1;
                String path = line.substring(space + 1);
                // Only paths under CA/ or CH/ that contain no ".." are accepted, so a file cannot
                // be written outside those areas.
                if (length < 0 || !(path.startsWith("CA/") || path.startsWith("CH/")) || path.indexOf("..") >= 0) {
                    throw new IOException("bad answer");
                }
                byte[] data = new byte[length];
                // read may return fewer bytes than asked, so it loops. The stream ending before
                // length bytes is a bad answer.
                for (int done = 0, n; done < length; done += n) {
                    if ((n = in.read(data, done, length - done)) < 0) {
                        throw new IOException("bad answer");
                    }
                }
                files.saveFile(prefix + path, data);
                // Without the temporary area the file replaces the one in place at once, so cached
                // pictures are dropped after each file.
                if (prefix.length() == 0) {
                    flushImages();
                }
                // The list holds paths without the tmp/ prefix; copyWaitingFiles adds it back.
                paths.append(path).append('\n');
                report("progress", ++count, total, path);
            }
            if (kind == CHECK) {
                // A check that finds the stored version unchanged falls through to "done".
                if (!info.equals(controller.main.readRecord("sync_version"))) {
                    setFlags(AppController.flags | 2);
                    report("ask", 0, 0, info);
                    return;
                }
            } else if (kind == SYNC) {
                controller.main.writeBytes("sync_version", info.getBytes());
                setFlags(AppController.flags & ~2);
            }
            if (prefix.length() > 0 && count > 0) {
                // This matches the lock of copyWaitingFiles, so the list is not written while it
                // is being moved.
                synchronized (this) {
                    files.store("sync_files", paths.toString().getBytes());
                }
                if (!controller.copyFilesLater) {
                    copyWaitingFiles();
                }
            }
            report("done", count, total, info);
        } catch (NumberFormatException e) {
            report("error", count, total, "bad answer");
        } catch (Throwable e) {
            // Covers any other failure, such as a status other than 200. count tells how many
            // files were already stored.
            report("error", count, total, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Errors while closing are ignored; the outcome has already been reported.
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Moves the files listed in "sync_files" from the temporary area to their places.
     *
     * @return the number of files moved
     */
    private synchronized int copyWaitingFiles() {
        FileUtil files = AppController.resources;
        byte[] list = files.loadBytes("sync_files");
        // No list means no files are waiting.
        if (list == null) {
            return 0;
        }
        String text = new String(list);
        int count = 0;
        // Each '\n' ends a path, and a last path without one still counts. Empty lines are
        // skipped, and only moves that succeed are counted.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) < 0) {
                end = text.length();
            }
            String path = text.substring(start, end);
            if (path.length() > 0 && files.moveFile(TEMP + path, path)) {
                count++;
            }
        }
        // The list is deleted even when some moves failed.
        files.deleteFile("sync_files");
        flushImages();
        return count;
    }

    /**
     * Drops the cached pictures once files in place have changed, so that pages draw the new ones.
     */
    private static void flushImages() {
        if (FileUtil.imageCache != null) {
            FileUtil.imageCache.clear();
        }
    }

    /**
     * Tells the script how a request goes.
     */
    private void report(String event, int count, int total, String text) {
        String callback = controller.keyCallback != null ? controller.keyCallback : controller.defaultSyncCallback;
        // A callback name the script does not define is skipped without any report.
        if (callback != null && controller.scriptEngine.hasFunction(callback)) {
            ScriptValue[] args = new ScriptValue[4];
            args[0] = new ScriptValue(event);
            args[1] = new ScriptValue(count);
            args[2] = new ScriptValue(total);
            args[3] = new ScriptValue(text);
            controller.scriptEngine.callWithArgs(callback, args);
        }
    }

    /**
     * Keeps the flags the start reads.
     */
    private void setFlags(int flags) {
        // The flags are kept as one byte, both in memory and in the record.
        AppController.flags = (byte) flags;
        controller.main.writeBytes("flags", new byte[] { (byte) flags });
    }

    /**
     * @return the id of this client at the server, made on first use
     */
    private String getClientId() {
        String id = controller.main.readRecord("client_id");
        // An empty record means no id has been made yet.
        if (id.length() == 0) {
            // The id is the time in base 36 followed by 24 random bits in base 36. The mask keeps
            // the random part non-negative and at most 5 digits.
            id = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new Random().nextInt() & 0xffffff, 36);
            controller.main.writeBytes("client_id", id.getBytes());
        }
        return id;
    }

    /**
     * Reads a line of the answer, without its end.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reading byte by byte leaves the stream positioned exactly at the file bytes that follow
        // a header line.
        while ((c = in.read()) != '\n') {
            // End of stream before '\n', or a line running past 1000 bytes, is a bad answer.
            if (c < 0 || line.size() > 1000) {
                throw new IOException("bad answer");
            }
            line.write(c);
        }
        // Decoding happens only after the whole line is collected, so multi-byte UTF-8 characters
        // are not split.
        return new String(line.toByteArray(), "UTF-8");
    }

    private static String encode(String text) {
        try {
            return encode(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform encoding if UTF-8 is not supported.
            return encode(text.getBytes());
        }
    }

    /**
     * Form-encodes bytes: letters, digits, '-', '_' and '.' stay, the others become %XX.
     */
    private static String encode(byte[] data) {
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xff;
            // Example: a space becomes %20, and "é", UTF-8 bytes C3 A9, becomes %C3%A9.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
                out.append((char) c);
            } else {
                // The high nibble comes first, then the low one.
                out.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
            }
        }
        return out.toString();
    }
}
