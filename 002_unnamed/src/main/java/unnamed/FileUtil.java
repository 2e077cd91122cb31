package unnamed;

import com.sk.jclient.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The file layer of the client: pages, scripts, images and data files.
 * <p>
 * A path without a scheme ("/CA/home.skml", "CH/news/channel.desc", "events_log") is local.
 * With {@link #useFileSystem} it is a file under the app directory ({@link Main#baseUrl});
 * without, it is a record store of that name. A local file that is not there is read from the jar.
 * <code>file:</code> URLs are JSR-75 files, <code>http:</code> and <code>https:</code> URLs are fetched.
 * Record stores hold one record; a name longer than 32 characters is shortened with its hash.
 */
public final class FileUtil {

    /** Local paths are files under the app directory (else record stores). */
    public static boolean useFileSystem = false;

    /** Placeholder image, returned when an image cannot be loaded; it is never drawn. */
    public static Image emptyImage;

    /** The loaded images by their URL (with the query); navigator.flushimagecache clears it. */
    public static ResourceCache imageCache;

    /** Images are loaded at once (AsyncImages off); else by {@link #imageLoader}, the listener told later. */
    public boolean synchronousImages = true;

    /** The images asked for and not loaded yet: URL, listener, URL, listener ... */
    private final Vector imageRequests = new Vector();

    /** The thread loading the asked images; null until an image is asked for asynchronously. */
    private Thread imageLoader;

    public FileUtil() {
        if (emptyImage == null) {
            // One placeholder, a single transparent pixel, is shared by every FileUtil. The cache
            // is new for each.
            emptyImage = Image.createRGBImage(new int[1], 1, 1, true);
        }
        imageCache = new ResourceCache();
    }

    // ------------------------------------------------------------------
    // URLs and paths

    /**
     * The scheme of a URL in lower case ("http", "file"), or "" for a local path.
     */
    public static String getProtocol(String url) {
        int colon = url.indexOf(':');
        // A colon at index 0 or 1 is no scheme. A drive path like "C:/x" stays local.
        if (colon < 2) {
            return "";
        }
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            // The first character must be a letter. Later ones may also be digits, '+', '-' or
            // '.'.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
                return "";
            }
        }
        return url.substring(0, colon).toLowerCase();
    }

    /**
     * The full location of a path: a local path becomes a file URL under the app directory
     * (with the file system) or "/path"; a URL stays as it is.
     */
    public static String resolve(String path) {
        if (getProtocol(path).length() > 0) {
            return path;
        }
        path = normalizePath(path);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return (useFileSystem ? baseUrl() : "/") + path;
    }

    /**
     * A script's path with '/' as the separator and without a leading "./".
     */
    public static String normalizePath(String path) {
        path = path.replace('\\', '/');
        while (path.startsWith("./")) {
            path = path.substring(2);
        }
        return path;
    }

    /**
     * The path of a location relative to the app directory ("CA/...", "CH/..."); other URLs unchanged.
     */
    public static String getPath(String url) {
        String base = baseUrl();
        // A base of "/" is not stripped here; the slash loop below strips it.
        if (base.length() > 1 && url.startsWith(base)) {
            return url.substring(base.length());
        }
        if (getProtocol(url).length() > 0) {
            return url;
        }
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        return url;
    }

    private static String baseUrl() {
        String base = Main.instance != null ? Main.instance.baseUrl : null;
        if (base == null || base.length() == 0) {
            return "/";
        }
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * The MIME type of a file by its extension.
     */
    public static String getMimeType(String name) {
        // A name without a dot is taken whole as the extension, so "README" gives
        // application/octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String[] types = { "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "bmp", "image/bmp", "txt", "text/plain", "xml", "text/xml", "skml", "text/xml",
                "mid", "audio/midi", "midi", "audio/midi", "mp3", "audio/mpeg", "wav", "audio/x-wav",
                "amr", "audio/amr", "3gp", "video/3gpp", "mpg", "video/mpeg", "mpeg", "video/mpeg" };
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(ext)) {
                return types[i + 1];
            }
        }
        return "application/octet-stream";
    }

    /**
     * Free space of a file system root ("C" for C:/ or c/) in bytes, or -1 when unknown.
     */
    public static long getFreeSpace(String part) {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                String name = root;
                // Trailing '/' and ':' are stripped, so "C:/" and "c/" both match "C", case aside.
                while (name.endsWith("/") || name.endsWith(":")) {
                    name = name.substring(0, name.length() - 1);
                }
                if (name.equalsIgnoreCase(part)) {
                    FileConnection connection = (FileConnection) Connector.open("file:///" + root, Connector.READ);
                    try {
                        return connection.availableSize();
                    } finally {
                        connection.close();
                    }
                }
            }
        } catch (Throwable e) {
        }
        return -1;
    }

    /**
     * A hash of some bytes.
     */
    public static int hashBytes(byte[] data) {
        int hash = 0;
        for (int i = 0; i < data.length; i++) {
            // Bytes are signed and the sum wraps on overflow.
            hash = 31 * hash + data[i];
        }
        return hash;
    }

    /**
     * A hash of the bytes of a stream.
     */
    public static int hashStream(InputStream stream) {
        try {
            return hashBytes(readAll(stream));
        } catch (IOException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------
    // content

    /**
     * Reads a page, script or file: an http(s) URL, a file, a record store, or the jar.
     * 
     * @param url the path or URL
     * @return the bytes
     * @throws IOException when it is not found or cannot be read
     */
    public final byte[] read(String url) throws IOException {
        String location = resolve(url);
        String scheme = getProtocol(location);
        // http(s) is never looked for in the jar. A failed fetch throws here.
        if (scheme.equals("http") || scheme.equals("https")) {
            return readHttp(location);
        }
        byte[] data = null;
        if (scheme.equals("file")) {
            data = readFileUrl(location);
        } else if (scheme.length() == 0) {
            data = readRecord(recordPath(location));
        }
        // A local or file path that is missing falls back to the jar resource with the same path
        // below the app directory.
        if (data == null) {
            data = readJar(getPath(location));
        }
        if (data == null) {
            throw new IOException("Not found: " + url);
        }
        return data;
    }

    /**
     * Reads a file; null when it is not there.
     */
    public final byte[] readBytes(String name) throws IOException {
        return exists(name) ? read(name) : null;
    }

    /**
     * Reads a file; null when it is not there or cannot be read.
     */
    public final byte[] loadBytes(String name) {
        try {
            return read(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether a local file (or a resource in the jar) is there.
     */
    public final boolean exists(String name) {
        String location = resolve(name);
        String scheme = getProtocol(location);
        if (scheme.equals("file")) {
            if (fileExists(location, false)) {
                return true;
            }
        } else if (scheme.length() == 0) {
            if (hasRecord(recordPath(location))) {
                return true;
            }
        } else {
            // Other schemes, http included, count as absent without a request.
            return false;
        }
        InputStream in = getClass().getResourceAsStream("/" + getPath(location));
        if (in == null) {
            return false;
        }
        close(in);
        return true;
    }

    /**
     * Adds bytes to the end of a local file (the event log is written this way).
     */
    public final void store(String name, byte[] data) {
        try {
            write(name, data, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees what the pages used: on every page change and, with <code>exiting</code>, at the end.
     */
    public final void cleanup(boolean exiting) {
        if (exiting && imageCache != null) {
            imageCache.clear();
        }
    }

    // ------------------------------------------------------------------
    // files (the script commands)

    public final boolean deleteFile(String path) {
        String location = resolve(path);
        if (getProtocol(location).equals("file")) {
            return deleteFileUrl(location, false);
        }
        String record = recordPath(location);
        if (!hasRecord(record)) {
            return false;
        }
        deleteRecord(record);
        return true;
    }

    /**
     * Deletes a directory with everything in it.
     */
    public final boolean deleteDirectory(String path) {
        String location = resolve(path);
        if (!location.endsWith("/")) {
            location += "/";
        }
        if (getProtocol(location).equals("file")) {
            return deleteFileUrl(location, true);
        }
        Vector names = listFiles(location, "*", true, 0);
        for (int i = 0; i < names.size(); i++) {
            deleteFile((String) names.elementAt(i));
        }
        // True only when at least one file was found to delete.
        return names.size() > 0;
    }

    /**
     * The files in a directory whose names match a pattern with * and ?.
     * 
     * @param dir the directory
     * @param pattern the name pattern
     * @param recursive look in the directories below too
     * @param levels how many levels of directories to look in (0: all)
     * @return the paths of the files, each the directory path followed by the path below it
     */
    public final Vector listFiles(String dir, String pattern, boolean recursive, int levels) {
        Vector result = new Vector();
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        // Levels: -1 never reaches 1, so it means no limit; 1 means this directory only. With
        // levels 2, one directory below is searched.
        collectFiles(dir, pattern, recursive ? (levels > 0 ? levels : -1) : 1, result);
        return result;
    }

    private void collectFiles(String dir, String pattern, int levels, Vector result) {
        Vector entries = listEntries(dir);
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            if (entry.endsWith("/")) {
                if (levels != 1) {
                    collectFiles(dir + entry, pattern, levels - 1, result);
                }
            } else if (StringEncoder.matchPattern(entry, pattern) != -1) {
                result.addElement(dir + entry);
            }
        }
    }

    /**
     * The entries of a directory; the names of directories end in '/'.
     */
    public final Vector listEntries(String dir) {
        Vector entries = new Vector();
        String location = resolve(dir);
        if (!location.endsWith("/")) {
            location += "/";
        }
        if (getProtocol(location).equals("file")) {
            try {
                FileConnection connection = (FileConnection) Connector.open(location, Connector.READ);
                try {
                    if (connection.exists() && connection.isDirectory()) {
                        Enumeration list = connection.list();
                        while (list.hasMoreElements()) {
                            entries.addElement(list.nextElement());
                        }
                    }
                } finally {
                    connection.close();
                }
            } catch (Exception e) {
            }
            return entries;
        }
        String prefix = recordPath(location);
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            // Store names are flat. Any store below the prefix yields its first path part, and a
            // deeper one shows as a directory entry "sub/".
            if (stores[i].startsWith(prefix) && stores[i].length() > prefix.length()) {
                String entry = stores[i].substring(prefix.length());
                int slash = entry.indexOf('/');
                if (slash >= 0) {
                    entry = entry.substring(0, slash + 1);
                }
                // Several stores in one subdirectory give that directory once.
                if (!entries.contains(entry)) {
                    entries.addElement(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Writes a file, replacing what was there.
     */
    public final void saveFile(String path, byte[] data) throws IOException {
        write(path, data, false);
    }

    public final boolean copyFile(String source, String destination) {
        try {
            saveFile(destination, read(source));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean moveFile(String source, String destination) {
        // The source is deleted only after the copy succeeded.
        return copyFile(source, destination) && deleteFile(source);
    }

    // ------------------------------------------------------------------
    // record stores

    public final boolean hasRecord(String name) {
        String[] stores = RecordStore.listRecordStores();
        name = recordName(name);
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bytes stored under a name, or null.
     */
    public final byte[] readRecord(String name) {
        if (!hasRecord(name)) {
            return null;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(recordName(name), false);
            try {
                if (store.getNumRecords() == 0) {
                    return null;
                }
                byte[] data = store.getRecord(1);
                // RMS returns null for a record with no data. An empty array keeps "stored but
                // empty" apart from "not stored".
                return data != null ? data : new byte[0];
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores bytes under a name; false when the record store cannot take them.
     */
    public final boolean writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName(name), true);
            try {
                // A new store gets its first record with addRecord; later writes replace record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(recordName(name));
        } catch (Exception e) {
        }
    }

    private static String recordPath(String location) {
        while (location.startsWith("/")) {
            location = location.substring(1);
        }
        return location;
    }

    private static String recordName(String name) {
        if (name.length() <= 32) {
            return name;
        }
        // The result never passes 32 characters: at most 8 hex digits plus the last 23 characters.
        // Two long names with the same hash and the same ending share one store.
        return Integer.toHexString(name.hashCode()) + name.substring(name.length() - 23);
    }

    // ------------------------------------------------------------------
    // images

    /**
     * An image; a query (?w=&amp;h=&amp;cx=&amp;cy=&amp;cw=&amp;ch=&amp;rotate=&amp;flipx=&amp;flipy=) is applied
     * to it. An image in the cache is returned at once. Else, with {@link #synchronousImages}, it is loaded now;
     * without, {@link #emptyImage} is returned and the loader thread hands the image later to
     * <code>listener.onMessage(3, url, image)</code>.
     * 
     * @param url the path or URL of the image
     * @param listener the element that shows it
     * @return the image, or {@link #emptyImage} when it is not loaded (yet)
     */
    public final Image getImage(String url, ImageListener listener) {
        Image image;
        synchronized (imageCache) {
            // Keys hold the full URL with its query, so one file with two queries is cached twice.
            image = (Image) imageCache.get(url);
        }
        if (image != null) {
            return image;
        }
        if (synchronousImages) {
            image = fetchImage(url);
            return image != null ? image : emptyImage;
        }
        synchronized (imageRequests) {
            imageRequests.addElement(url);
            imageRequests.addElement(listener);
            // The loader clears imageLoader under this same lock when the queue is empty. A
            // request added after that starts a new thread, so no request is left unloaded.
            if (imageLoader == null) {
                imageLoader = new Thread() {
                    public void run() {
                        loadImages();
                    }
                };
                imageLoader.start();
            }
        }
        return emptyImage;
    }

    /**
     * The loader thread: loads the asked images one after the other and tells their listeners.
     */
    private void loadImages() {
        while (true) {
            String url;
            ImageListener listener;
            synchronized (imageRequests) {
                if (imageRequests.size() == 0) {
                    imageLoader = null;
                    return;
                }
                url = (String) imageRequests.elementAt(0);
                listener = (ImageListener) imageRequests.elementAt(1);
                imageRequests.removeElementAt(0);
                imageRequests.removeElementAt(0);
            }
            Image image;
            synchronized (imageCache) {
                image = (Image) imageCache.get(url);
            }
            if (image == null) {
                image = fetchImage(url);
            }
            // A listener whose image fails to load is never told.
            if (image != null) {
                try {
                    listener.onMessage((byte) 3, url, image);
                } catch (Exception e) {
                    // a failing listener stops no other request
                }
            }
        }
    }

    /**
     * Reads an image, applies its query and puts it in the cache.
     * 
     * @return the image, or null when it cannot be loaded
     */
    private Image fetchImage(String url) {
        try {
            String source = url;
            int query = url.indexOf('?');
            // The query is kept for http URLs, which are fetched with it. Local paths are read
            // without it and the query is applied to the image.
            if (query > 0 && !getProtocol(url).startsWith("http")) {
                source = url.substring(0, query);
            }
            byte[] data = read(source);
            Image image = ImageTransform.applyQueryParams(Image.createImage(data, 0, data.length), url);
            synchronized (imageCache) {
                imageCache.putImage(url, image);
            }
            return image;
        } catch (Exception e) {
            System.out.println("image not loaded: " + url + " " + e);
            return null;
        }
    }

    // ------------------------------------------------------------------
    // I/O

    private byte[] readJar(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + path);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            close(in);
        }
    }

    private static byte[] readHttp(String url) throws IOException {
        // Any status but 200 is an IOException.
        HttpConnection connection = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            AppController controller = Main.instance != null ? Main.instance.controller : null;
            if (controller != null && controller.userAgent != null && controller.userAgent.length() > 0) {
                connection.setRequestProperty("User-Agent", controller.userAgent);
            }
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + ": " + url);
            }
            in = connection.openInputStream();
            return readAll(in);
        } finally {
            // close ignores null, so a failure before the stream is opened still closes the
            // connection.
            close(in);
            connection.close();
        }
    }

    private static byte[] readFileUrl(String url) throws IOException {
        FileConnection connection;
        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        InputStream in = null;
        try {
            // Missing files and directories give null, so read tries the jar.
            if (!connection.exists() || connection.isDirectory()) {
                return null;
            }
            in = connection.openInputStream();
            return readAll(in);
        } finally {
            close(in);
            connection.close();
        }
    }

    private static boolean fileExists(String url, boolean directory) {
        try {
            FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
            try {
                return connection.exists() && connection.isDirectory() == directory;
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private boolean deleteFileUrl(String url, boolean directory) {
        try {
            if (directory) {
                Vector names = listEntries(url);
                for (int i = 0; i < names.size(); i++) {
                    String name = (String) names.elementAt(i);
                    // The contents go first, so the directory is empty when it is deleted.
                    deleteFileUrl(url + name, name.endsWith("/"));
                }
            }
            FileConnection connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            try {
                if (!connection.exists()) {
                    return false;
                }
                connection.delete();
                return true;
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void write(String name, byte[] data, boolean append) throws IOException {
        String location = resolve(name);
        String scheme = getProtocol(location);
        if (scheme.equals("file")) {
            // The directories above the file are made first, so that creating the file finds its
            // parent.
            makeDirectories(location);
            FileConnection connection = (FileConnection) Connector.open(location, Connector.READ_WRITE);
            OutputStream out = null;
            try {
                if (!connection.exists()) {
                    connection.create();
                } else if (!append) {
                    connection.truncate(0);
                }
                // Writing starts at the current size: 0 after a create or truncate, the old end
                // when appending.
                out = connection.openOutputStream(connection.fileSize());
                out.write(data);
            } finally {
                close(out);
                connection.close();
            }
        } else if (scheme.length() == 0) {
            String record = recordPath(location);
            // A record store holds one record, so appending reads the old bytes and writes old
            // plus new as one record.
            byte[] old = append ? readRecord(record) : null;
            if (old != null) {
                byte[] both = new byte[old.length + data.length];
                System.arraycopy(old, 0, both, 0, old.length);
                System.arraycopy(data, 0, both, old.length, data.length);
                data = both;
            }
            if (!writeRecord(record, data)) {
                throw new IOException("Cannot write to " + name);
            }
        } else {
            throw new IOException("Cannot write to " + name);
        }
    }

    /**
     * Creates the directories of a file URL below its root.
     */
    private static void makeDirectories(String url) {
        int slash = url.indexOf('/', url.indexOf(":///") + 4);
        while ((slash = url.indexOf('/', slash + 1)) > 0) {
            String dir = url.substring(0, slash + 1);
            if (!fileExists(dir, true)) {
                try {
                    FileConnection connection = (FileConnection) Connector.open(dir, Connector.READ_WRITE);
                    try {
                        connection.mkdir();
                    } finally {
                        connection.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void close(Object stream) {
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            }
        } catch (IOException e) {
        }
    }
}
