/*
 * Holds a named script function's parameter names, its body Cell, and the engine it was defined
 * in; bindArgs builds the scope for one call.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptFunction {

    public String name;

    public String[] paramNames;

    public Cell body;

    private final ScriptEngine outer;

    public ScriptFunction(ScriptEngine outerScope, String funcName, String[] params, Cell code) {
        outer = outerScope;
        name = funcName;
        paramNames = params;
        body = code;
    }

    /**
     * Copies the outer scope into buffer, then binds each argument as a new local ScriptValue
     * under its parameter name; with parameters (a, b), a call with one argument throws.
     */
    public final Hashtable bindArgs(Hashtable buffer, ScriptValue[] args) {
        Hashtable table = ScriptEngine.copyScope(outer, buffer);
        int arity = paramNames.length;

        if (args.length == arity) {
            for (int i = 0; i < arity; i++) {
                ScriptValue val = new ScriptValue(args[i]);
                val.local = true;
                table.put(paramNames[i], val);
            }

            return table;
        } else {
            throw new RuntimeException(new StringBuffer().append("Wrong number of parameters for call to function '").append(name).append("'").toString());
        }
    }
}
