package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Reads XML and hands it to the {@link SkmlParser}: <code>startElement</code> for each start tag
 * (local name, qualified name, attributes), <code>addText</code> for text and CDATA, and
 * <code>pop</code> for each end tag. Entities in text and attribute values are decoded with
 * {@link StringEncoder#decodeXml(String)}. Comments, processing instructions, the DOCTYPE and
 * text that is only white space are skipped.
 */
public final class XmlParser {

    /** Receives the elements and the text. */
    public SkmlParser handler;

    private String xml;

    private int pos;

    /**
     * Reads a whole document.
     * 
     * @param reader the document
     * @throws IOException when it cannot be read or is not well formed
     */
    public final void parse(Reader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[1024];
        int count;
        while ((count = reader.read(chars)) != -1) {
            buffer.append(chars, 0, count);
        }
        xml = buffer.toString();
        pos = xml.length() > 0 && xml.charAt(0) == '\uFEFF' ? 1 : 0;
        int depth = 0;
        while (pos < xml.length()) {
            int lt = xml.indexOf('<', pos);
            if (lt < 0) {
                lt = xml.length();
            }
            if (lt > pos) {
                text(xml.substring(pos, lt), true);
            }
            pos = lt;
            if (pos >= xml.length()) {
                break;
            }
            if (xml.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (xml.startsWith("<![CDATA[", pos)) {
                int end = xml.indexOf("]]>", pos);
                if (end < 0) {
                    throw new IOException("CDATA not closed");
                }
                text(xml.substring(pos + 9, end), false);
                pos = end + 3;
            } else if (xml.startsWith("<?", pos)) {
                pos = skipPast("?>");
            } else if (xml.startsWith("<!", pos)) {
                int bracket = xml.indexOf('[', pos);
                int close = xml.indexOf('>', pos);
                pos = bracket >= 0 && bracket < close ? skipPast("]>") : skipPast(">");
            } else if (xml.startsWith("</", pos)) {
                pos = skipPast(">");
                if (--depth < 0) {
                    throw new IOException("End tag without start tag");
                }
                handler.pop();
            } else {
                if (startTag()) {
                    handler.pop();
                } else {
                    depth++;
                }
            }
        }
        if (depth != 0) {
            throw new IOException("Element not closed");
        }
    }

    private void text(String text, boolean decode) {
        if (text.trim().length() > 0) {
            handler.addText(decode ? StringEncoder.decodeXml(text) : text);
        }
    }

    private int skipPast(String end) throws IOException {
        int index = xml.indexOf(end, pos);
        if (index < 0) {
            throw new IOException("Missing " + end);
        }
        return index + end.length();
    }

    /**
     * Reads a start tag and reports it.
     * 
     * @return true when the tag closes itself
     */
    private boolean startTag() throws IOException {
        pos++;
        String qName = name();
        if (qName.length() == 0) {
            throw new IOException("Bad tag at " + pos);
        }
        Hashtable attributes = new Hashtable();
        while (true) {
            skipSpace();
            if (pos >= xml.length()) {
                throw new IOException("Tag not closed: " + qName);
            }
            char c = xml.charAt(pos);
            if (c == '>' || xml.startsWith("/>", pos)) {
                pos += c == '>' ? 1 : 2;
                handler.startElement(qName.substring(qName.indexOf(':') + 1), qName, attributes);
                return c != '>';
            }
            String name = name();
            skipSpace();
            if (name.length() == 0 || pos >= xml.length() || xml.charAt(pos) != '=') {
                throw new IOException("Bad attribute in " + qName);
            }
            pos++;
            skipSpace();
            char quote = pos < xml.length() ? xml.charAt(pos) : ' ';
            int end = quote == '"' || quote == '\'' ? xml.indexOf(quote, pos + 1) : -1;
            if (end < 0) {
                throw new IOException("Bad attribute value in " + qName);
            }
            attributes.put(name, StringEncoder.decodeXml(xml.substring(pos + 1, end)));
            pos = end + 1;
        }
    }

    private String name() {
        int start = pos;
        while (pos < xml.length()) {
            char c = xml.charAt(pos);
            if (c <= ' ' || c == '=' || c == '>' || c == '/' || c == '<' || c == '"' || c == '\'') {
                break;
            }
            pos++;
        }
        return xml.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < xml.length() && xml.charAt(pos) <= ' ') {
            pos++;
        }
    }
}
