package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A script bound to an element or a softkey: onclick, onload, onfocus, the navigation scripts.
 * It is an lcdui Command so that a softkey can be put on the canvas; running it is event 118.
 */
public final class Action extends Command {

    /** The parsed script. */
    public Cell cell;

    /** The source of the script. */
    public String script;

    /** What <code>this</code> is while the script runs. */
    public Object target;

    public Action(String label, int type, int priority, Cell code, String source, Object target) {
        super(label, type, priority);
        this.cell = code;
        this.script = source;
        this.target = target;
    }

    /** Sets a new source and parses it again. */
    public final void setScript(String source) {
        this.script = source;
        // The constructor takes the parsed cell and the source as given. Here the cell is parsed
        // again so that it matches the new source.
        this.cell = ScriptEngine.parse(source);
    }
}
