package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Parses SKML and builds the DOM.
 */
public final class SkmlParser {

    /**
     * Used to read the file.
     */
    private XmlParser parser = new XmlParser();

    /**
     * Holds the node hierarchy.
     */
    public Stack stack = new Stack();

    /**
     * The top-level current node.
     */
    public NodeContainer current;

    /**
     * The root node that is returned.
     */
    public NodeContainer root;

    /**
     * Name of the file being loaded.
     */
    public String sourceName;

    /**
     * Signals that the root node is an invalid type.
     */
    public boolean invalidRoot;

    /**
     * Shared container pushed in place of nodes that cannot hold children.
     */
    public static final NodeCollection emptyCollection = new NodeCollection();

    /**
     * Parses an application file and returns the DOM.
     * 
     * @param stream the stream to read
     * @return the parsed DOM
     */
    public final NodeContainer parse(InputStream stream) {
        // Uses the platform default encoding.
        InputStreamReader reader = new InputStreamReader(stream);
        parser.handler = this;
        stack.removeAllElements();
        current = null;
        root = null;
        invalidRoot = false;
        // sourceName is always "system.skml", whatever stream is given.
        sourceName = "system.skml";

        try {
            parser.parse(reader);
        }
        catch (IOException e) {
            // After a read error, whatever root was completed so far is returned, possibly null.
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Adds a trimmed text node to the current node.
     * 
     * @param text
     */
    public final void addText(String text) {
        TextNode node = new TextNode(text.trim());
        // Text outside any element is dropped. Whitespace-only text becomes an empty text node.
        if (current != null) current.appendChild(node); 
    }

    /**
     * Pops a node off the stack.
     */
    public final void pop() {
        stack.pop();
        if (stack.size() > 0) {
            current = (NodeContainer) stack.peek();
        } else {
            // Popping the outermost element makes it the root: either the element itself or
            // emptyCollection if it could not hold children.
            root = current;
            current = null;
        }
    }

    /**
     * Creates a node for a new element and pushes it onto the stack.
     * 
     * @param localName
     * @param qName
     * @param attributes
     */
    public final void startElement(String localName, String qName, Hashtable attributes) {
        Element element = ParserFactory.createNode(sourceName, localName, invalidRoot);

        // invalidRoot is decided after the root is created, so it only influences the nodes
        // created after it.
        if (stack.size() == 0 && !(element instanceof UiComponent))
            invalidRoot = true;

        final Element node;
        // nodeName is set before the attributes, so an attribute named nodeName overrides it.
        element.setAttribute("nodeName", new ScriptValue(qName));

        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            ScriptValue value = new ScriptValue(attributes.get(key).toString());

            element.setAttribute(key, value);
        }

        // finishParsing may return a different node or null. A null result is not appended, but
        // something is still pushed so each end tag's pop stays balanced.
        if ((node = element.finishParsing()) != null) {
            if (current != null) current.appendChild(node);

            if (node instanceof NodeContainer) {
                current = (NodeContainer) node;
                stack.push(node);
            } else {
                // Children of nodes that cannot hold them are appended to the shared
                // emptyCollection, not to the tree.
                current = emptyCollection;
                stack.push(emptyCollection);
            }
        } else {
            current = emptyCollection;
            stack.push(emptyCollection);
        }
    }
}
