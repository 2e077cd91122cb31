/*
 * Keeps an ordered list of child Elements, an index of those children by getName, and a separate
 * property table. Children added by appendChild or insertChild are indexed only when their name is
 * non-null, and a later child with the same name replaces the earlier one in the index while both
 * stay in the list. Attributes are read from and written to the property table, except "length",
 * which is always the current child count.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A collection of child nodes with lookup by name and its own properties.
 */
public final class NodeCollection implements NodeContainer {

    public Vector items = new Vector();

    public Hashtable itemsByName = new Hashtable();

    public Hashtable props = new Hashtable();

    public final void appendChild(Element element) {
        items.addElement(element);
        String name = element.getName();
        // A duplicate name overwrites the index entry, but both children stay in items.
        if (name != null) itemsByName.put(name, element);
    }

    public final Element getChild(int index) {
        // An out-of-range index throws from Vector.elementAt.
        return (Element) items.elementAt(index);
    }

    public final Element removeChild(int index) {
        Element e = getChild(index);

        String name = e.getName();
        items.removeElementAt(index);
        if (name != null) itemsByName.remove(name);

        return e;
    }

    public final int getChildCount() { return items.size(); }

    public final void execute(ScriptCommand c) { }

    public final ScriptValue getAttribute(String key) {
        // "length" is computed from the child count, so a stored "length" property is never
        // returned; other missing keys give null.
        if ("length".equals(key)) return new ScriptValue(getChildCount());
        return (ScriptValue) props.get(key);
    }

    public final String getTypeName() { return "Collection"; }

    public final void setAttribute(String key, ScriptValue value) {
        props.put(key, value);
    }

    public final void clearChildren() {
        items.removeAllElements();
        itemsByName.clear();
    }

    public final Element finishParsing() { return this; }

    public final String getName() {
        // The collection's own name comes from its "name" property, not from its children.
        ScriptValue name = (ScriptValue) props.get("name");
        if (name == null) return null;
        return name.toString();
    }

    public final void insertChild(int index, Element child) {
        items.insertElementAt(child, index);
        String name = child.getName();
        if (name != null) itemsByName.put(name, child);
    }

    public final Element getChildByName(String name) {
        return (Element) itemsByName.get(name);
    }

    public final Element removeChildByName(String name) {
        // An unknown name returns null and leaves both the list and the index unchanged.
        Element e = (Element) itemsByName.get(name);
        itemsByName.remove(name);
        items.removeElement(e);
        return e;
    }

    public final void addAllChildren(NodeContainer node) {
        int count = node.getChildCount();

        for (int i = 0; i < count; i++)
            appendChild(node.getChild(i));
    }

    public final Enumeration getChildren() {
        // Enumerates the property keys, not the child elements.
        return props.keys();
    }

}
