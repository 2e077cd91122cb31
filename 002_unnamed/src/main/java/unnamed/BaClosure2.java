package unnamed;

public final class BaClosure2 extends RuntimeException {

    public Script function;

    public RuntimeException cause;

    public BaClosure2(Script s1, RuntimeException e) {
        function = s1;
        cause = e;
    }
}
