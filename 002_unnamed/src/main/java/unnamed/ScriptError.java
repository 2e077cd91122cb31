package unnamed;

public final class ScriptError extends RuntimeException {

    public Cell function;

    public RuntimeException cause;

    public ScriptError(Cell s1, RuntimeException e) {
        function = s1;
        cause = e;
    }
}
