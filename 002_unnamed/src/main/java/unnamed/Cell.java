package unnamed;

public final class Cell {
    public int value;
    public int order;

    public Cell linkA = null;
    public Cell linkB = null;
    public Cell linkC = null;
    public Cell linkD = null;

    public ScriptValue attr = null;

    public Cell(final int value, final int order) {
        this.order = order;
        this.value = value;
    }

    public Cell(final int value, final int order, final Cell linkA) {
        this(value, order);
        this.linkA = linkA;
    }

    public Cell(final int value, final int order, final Cell linkA, final Cell linkB) {
        this(value, order);
        this.setLinks(linkA, linkB);
    }

    public Cell(
        final int value,
        final int order,
        final Cell linkA,
        final Cell linkB,
        final Cell linkC) {
        this(value, order);
        this.setLinks(linkA, linkB, linkC);
    }

    public Cell(
        final int value,
        final int order,
        final Cell linkA,
        final Cell linkB,
        final Cell linkC,
        final Cell linkD) {
        this(value, order);
        this.setLinks(linkA, linkB, linkC, linkD);
    }

    public final void setLinks(final Cell a, final Cell b) {
        this.linkA = a;
        this.linkB = b;
    }

    private void setLinks(final Cell a, final Cell b, final Cell c) {
        this.linkA = a;
        this.linkB = b;
        this.linkC = c;
    }

    private void setLinks(final Cell a, final Cell b, final Cell c, final Cell d) {
        this.linkA = a;
        this.linkB = b;
        this.linkC = c;
        this.linkD = d;
    }
}
