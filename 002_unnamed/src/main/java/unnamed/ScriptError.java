/*
 * Runtime error that pairs the failing statement Cell with the exception it raised.
 */
package unnamed;

public final class ScriptError extends RuntimeException {

    public Cell statement;

    public RuntimeException cause;

    public ScriptError(Cell failed, RuntimeException e) {
        statement = failed;
        cause = e;
    }
}
