package unnamed;

import java.util.Hashtable;

public final class ScriptFunction {

    public String name;

    public String[] paramNames;

    public Cell function;

    private final ScriptEngine outer;

    public ScriptFunction(ScriptEngine outerScope, String funcName, String[] params, Cell fn) {
        outer = outerScope;
        name = funcName;
        paramNames = params;
        function = fn;
    }

    public final Hashtable bindArgs(Hashtable buffer, ScriptValue[] args) {
        Hashtable table = ScriptEngine.copyScope(outer, buffer);
        int minArity = paramNames.length;

        if (args.length == minArity) {
            for (int i = 0; i < minArity; i++) {
                ScriptValue val = new ScriptValue(args[i]);
                val.flag = true;
                table.put(paramNames[i], val);
            }

            return table;
        } else {
            throw new RuntimeException(new StringBuffer().append("Wrong number of parameters for call to function '").append(name).append("'").toString());
        }
    }
}
