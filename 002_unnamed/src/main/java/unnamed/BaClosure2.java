package unnamed;

public final class BaClosure2 extends RuntimeException {

    public Cell statement;

    public RuntimeException cause;

    public BaClosure2(Cell failed, RuntimeException e) {
        statement = failed;
        cause = e;
    }
}
