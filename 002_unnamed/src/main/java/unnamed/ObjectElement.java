package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A plain script object (<code>createElementByName("Object")</code>): a table
 * of named values with no children and no methods.
 */
public final class ObjectElement implements Element {

    public Hashtable props = new Hashtable();

    public final void setAttribute(String key, ScriptValue value) {
        // Hashtable.put throws NullPointerException on a null key or value; a name set again
        // replaces its old value.
        props.put(key, value);
    }

    public final ScriptValue getAttribute(String key) {
        return (ScriptValue) props.get(key);
    }

    public final String getTypeName() {
        return "Object";
    }

    /**
     * @return the names of the values
     */
    public final Enumeration getChildren() {
        // Gives the names, not the values, in no set order.
        return props.keys();
    }

    /**
     * An object has no methods: the result null reports an unknown method.
     */
    public final void execute(ScriptCommand command) {
        command.result = null;
    }

    public final String getName() {
        // The name is the "name" value, so setting that value renames the object.
        ScriptValue name = (ScriptValue) props.get("name");
        if (name == null) return null;
        return name.toString();
    }

    public final Element finishParsing() {
        return this;
    }
}
