package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The text between the tags of a page. Containers of UI components leave it out.
 */
public final class TextNode implements Element {

    /** The text. */
    public final String text;

    public TextNode(String text) {
        this.text = text;
    }

    /**
     * Does nothing: the text is final and is set only by the constructor.
     */
    public final void setAttribute(String name, ScriptValue value) {
    }

    public final ScriptValue getAttribute(String name) {
        // Only "text" gives a value; any other name gives an empty ScriptValue.
        return "text".equals(name) ? new ScriptValue(text) : new ScriptValue();
    }

    public final String getTypeName() {
        return "Text";
    }

    public final Enumeration getChildren() {
        return new Vector().elements();
    }

    public final void execute(ScriptCommand command) {
        // A text node takes no commands, so every command ends with a null result.
        command.result = null;
    }

    public final String getName() {
        return null;
    }

    public final Element finishParsing() {
        return this;
    }

    public final String toString() {
        return text;
    }
}
