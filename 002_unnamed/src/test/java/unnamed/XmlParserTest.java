package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The SKML reader: {@link XmlParser} driving {@link SkmlParser}. Under a root that is no page every
 * element becomes a {@link NodeCollection}, so the tree is read without a screen.
 */
public class XmlParserTest {

    private static NodeContainer parse(String xml) throws Exception {
        // Encoded as UTF-8 bytes, matching the XML declaration, which names no other encoding.
        return new SkmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static String text(Object node) {
        return ((TextNode) node).text;
    }

    @Test
    public void readsElementsAttributesTextCdataAndEntities() throws Exception {
        NodeCollection root = (NodeCollection) parse("<?xml version=\"1.0\"?>\n<!DOCTYPE skml>\n"
                + "<skml:doc title=\"Fish &amp; chips &#65;&#x42;\">\n"
                + "  <!-- a <comment> with a tag -->\n"
                + "  <item name=\"one\">1 &lt; 2</item>\n"
                + "  <item name='two'><![CDATA[<b>&amp;</b>]]><inner/></item>\n"
                + "</skml:doc>");
        // The prefix stays part of the element name.
        assertEquals("skml:doc", root.getAttribute("nodeName").toString());
        // &amp; gives &, and the decimal and hex character references give A and B.
        assertEquals("Fish & chips AB", root.getAttribute("title").toString());
        // The comment and the whitespace between elements make no items, so only the two elements
        // count.
        assertEquals(2, root.items.size());
        NodeCollection one = (NodeCollection) root.items.elementAt(0);
        NodeCollection two = (NodeCollection) root.items.elementAt(1);
        assertEquals("one", one.getName());
        assertEquals("1 < 2", text(one.items.elementAt(0)));
        assertEquals("two", two.getName());
        // CDATA is taken as it stands: its tag stays text and &amp; is not decoded.
        assertEquals("<b>&amp;</b>", text(two.items.elementAt(0)));
        assertEquals("inner", ((NodeCollection) two.items.elementAt(1)).getAttribute("nodeName").toString());
    }

    @Test
    public void aDocumentThatIsNotWellFormedGivesNoTree() throws Exception {
        // A wrong document gives null rather than throwing.
        assertNull(parse("<doc><item></doc>"));
        assertNull(parse("<doc><item name=\"x></item></doc>"));
    }
}
