package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts the client shows itself, from the jar resource "/messages.txt":
 * UTF-8 lines <code>key=text</code>; lines starting with '#' are comments.
 */
public final class Messages {

    private static Hashtable table;

    /**
     * The text of a key.
     * 
     * @param key the key, e.g. "error"
     * @return its text, or the key itself when the table has none
     */
    public static synchronized String get(String key) {
        if (table == null) {
            table = new Hashtable();
            load();
        }
        String text = (String) table.get(key);
        return text != null ? text : key;
    }

    private static void load() {
        try {
            InputStream in = Messages.class.getResourceAsStream("/messages.txt");
            if (in == null) {
                return;
            }
            String text = new String(FileUtil.readAll(in), "UTF-8") + "\n";
            in.close();
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) != -1) {
                String line = text.substring(start, end).trim();
                start = end + 1;
                int equals = line.indexOf('=');
                if (equals > 0 && !line.startsWith("#")) {
                    table.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        } catch (Exception e) {
        }
    }
}
