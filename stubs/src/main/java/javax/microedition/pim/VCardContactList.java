package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The contact list of the PIM stand-in: the contacts are vCards (3.0 subset) in
 * {@code ${user.home}/.microemulator/pim/contacts.vcf}, a file a user may also edit. items() reads the file anew;
 * commit() appends a new contact to it. Supported fields: FN, N (5 parts), TEL, EMAIL, NOTE, NICKNAME, ORG,
 * TITLE, URL; other vCard lines are skipped.
 */
class VCardContactList implements ContactList {

    private static final int[] FIELDS = { Contact.FORMATTED_NAME, Contact.NAME, Contact.TEL, Contact.EMAIL,
            Contact.NOTE, Contact.NICKNAME, Contact.ORG, Contact.TITLE, Contact.URL };
    private static final String[] NAMES = { "FN", "N", "TEL", "EMAIL", "NOTE", "NICKNAME", "ORG", "TITLE", "URL" };
    private static final int NAME_PARTS = 5;

    static File file() {
        return new File(System.getProperty("user.home"), ".microemulator/pim/contacts.vcf");
    }

    private static int indexOf(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return i;
            }
        }
        // A field that JSR-75 defines but this list lacks gives IllegalArgumentException here,
        // where JSR-75 throws UnsupportedFieldException.
        throw new IllegalArgumentException("field not supported: " + field);
    }

    public int getFieldDataType(int field) {
        indexOf(field);
        return field == Contact.NAME ? PIMItem.STRING_ARRAY : PIMItem.STRING;
    }

    public int stringArraySize(int stringArrayField) {
        if (getFieldDataType(stringArrayField) != PIMItem.STRING_ARRAY) {
            throw new IllegalArgumentException("not a string array field: " + stringArrayField);
        }
        return NAME_PARTS;
    }

    /** Nothing to release: the file is only open inside items() and commit(). */
    public void close() {
    }

    public Contact createContact() {
        return new VCard(false);
    }

    public Enumeration items() throws PIMException {
        Vector contacts = new Vector();
        File file = file();
        if (!file.exists()) {
            return contacts.elements();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                VCard card = null;
                String line = in.readLine();
                while (line != null) {
                    String next = in.readLine();
                    while (next != null && next.startsWith(" ")) {   // folded line
                        line += next.substring(1);
                        next = in.readLine();
                    }
                    int colon = line.indexOf(':');
                    String name = (colon < 0 ? line : line.substring(0, colon)).toUpperCase();
                    if (name.indexOf(';') >= 0) {
                        name = name.substring(0, name.indexOf(';'));
                    }
                    String value = colon < 0 ? "" : line.substring(colon + 1);
                    if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                        card = new VCard(true);
                    } else if (name.equals("END") && card != null) {
                        contacts.addElement(card);
                        card = null;
                    } else if (card != null) {
                        for (int i = 0; i < NAMES.length; i++) {
                            if (NAMES[i].equals(name)) {
                                card.add(FIELDS[i], FIELDS[i] == Contact.NAME ? split(value) : unescape(value));
                            }
                        }
                    }
                    line = next;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + file + ": " + e);
        }
        return contacts.elements();
    }

    private static String escape(String s) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                escaped.append("\\n");
            } else if (c != '\r') {
                if (c == '\\' || c == ';' || c == ',') {
                    escaped.append('\\');
                }
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static String unescape(String s) {
        StringBuffer unescaped = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                unescaped.append(c == 'n' || c == 'N' ? '\n' : c);
            } else {
                unescaped.append(c);
            }
        }
        return unescaped.toString();
    }

    /** The parts of an N value, split at unescaped ';'; empty parts are null. */
    private static String[] split(String value) {
        String[] parts = new String[NAME_PARTS];
        int part = 0;
        int start = 0;
        for (int i = 0; i <= value.length() && part < NAME_PARTS; i++) {
            if (i == value.length() || value.charAt(i) == ';') {
                String text = unescape(value.substring(start, i));
                parts[part++] = text.length() == 0 ? null : text;
                start = i + 1;
            } else if (value.charAt(i) == '\\') {
                i++;
            }
        }
        return parts;
    }

    /** One contact: for each field a Vector of its values (String, or String[] for NAME). */
    private final class VCard implements Contact {

        private final Hashtable fields = new Hashtable();
        private boolean stored;

        VCard(boolean stored) {
            this.stored = stored;
        }

        void add(int field, Object value) {
            Integer key = new Integer(field);
            Vector values = (Vector) fields.get(key);
            if (values == null) {
                values = new Vector();
                fields.put(key, values);
            }
            values.addElement(value);
        }

        private Object value(int field, int index) {
            indexOf(field);
            Vector values = (Vector) fields.get(new Integer(field));
            if (values == null || index < 0 || index >= values.size()) {
                throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
            }
            return values.elementAt(index);
        }

        private int typed(int field, int type) {
            if (getFieldDataType(field) != type) {
                throw new IllegalArgumentException("field " + field + " is not of type " + type);
            }
            return field;
        }

        public int countValues(int field) {
            indexOf(field);
            Vector values = (Vector) fields.get(new Integer(field));
            return values == null ? 0 : values.size();
        }

        public String getString(int field, int index) {
            return (String) value(typed(field, STRING), index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) value(typed(field, STRING_ARRAY), index);
        }

        public byte[] getBinary(int field, int index) {
            return (byte[]) value(typed(field, BINARY), index);
        }

        public boolean getBoolean(int field, int index) {
            return ((Boolean) value(typed(field, BOOLEAN), index)).booleanValue();
        }

        public long getDate(int field, int index) {
            return ((Long) value(typed(field, DATE), index)).longValue();
        }

        public int getInt(int field, int index) {
            return ((Integer) value(typed(field, INT), index)).intValue();
        }

        public void addString(int field, int attributes, String value) {
            // The attributes argument is ignored and not kept with the value, unlike JSR-75.
            add(typed(field, STRING), value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            if (value.length != stringArraySize(field)) {
                throw new IllegalArgumentException("array of " + value.length + " for field " + field);
            }
            add(field, value.clone());
        }

        public void commit() throws PIMException {
            // Unlike JSR-75, committing a contact read from the file writes nothing, so changes
            // made to it are never stored.
            if (stored) {
                return;
            }
            StringBuffer card = new StringBuffer("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            for (int i = 0; i < FIELDS.length; i++) {
                Vector values = (Vector) fields.get(new Integer(FIELDS[i]));
                for (int v = 0; values != null && v < values.size(); v++) {
                    Object value = values.elementAt(v);
                    if (value == null) {
                        continue;
                    }
                    card.append(NAMES[i]).append(':');
                    if (value instanceof String[]) {
                        String[] parts = (String[]) value;
                        for (int p = 0; p < parts.length; p++) {
                            card.append(p > 0 ? ";" : "").append(escape(parts[p]));
                        }
                    } else {
                        card.append(escape((String) value));
                    }
                    card.append("\r\n");
                }
            }
            card.append("END:VCARD\r\n");
            File file = file();
            file.getParentFile().mkdirs();
            try {
                Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                try {
                    out.write(card.toString());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new PIMException("cannot write " + file + ": " + e);
            }
            stored = true;
        }
    }
}
