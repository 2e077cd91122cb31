package unnamed;

public final class BaClosure2 extends RuntimeException {

    public Cell function;

    public RuntimeException cause;

    public BaClosure2(Cell s1, RuntimeException e) {
        function = s1;
        cause = e;
    }
}
