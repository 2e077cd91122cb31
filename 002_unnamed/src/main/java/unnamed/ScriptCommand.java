package unnamed;

/**
 * A command given by a script: <code>target.name(args)</code>.
 * Built by the script engine for <code>navigator</code>, <code>contentserver</code> and the handlers,
 * and with the target "OBJECT_METHOD" for the methods of an element.
 * The receiver puts its answer in {@link #result}; <code>null</code> there means "unknown method".
 */
public final class ScriptCommand {

    /** The object the command goes to, e.g. "navigator", "device", "OBJECT_METHOD". */
    public String target;

    /** The method, lower case as the receivers compare it. */
    public String name;

    /** The arguments; may be null. */
    public ScriptValue[] args;

    /** The answer; preset to undefined by the engine. */
    public ScriptValue result;

    /** Extra data a receiver passes on (the sync handler hands it to SyncStatus). */
    public Object options;

    /**
     * result and options start as null; the engine presets result to undefined before it hands the
     * command on, so a receiver that leaves result null marks the method as unknown.
     */
    public ScriptCommand(String target, String name, ScriptValue[] args) {
        this.target = target;
        this.name = name;
        this.args = args;
    }
}
