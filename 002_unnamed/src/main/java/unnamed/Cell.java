/*
 * Cell is a node record: an integer op, a source line number, up to four links to other Cell
 * objects (linkA to linkD) and an optional ScriptValue in attr. Each constructor first sets op and
 * line through the two-argument form, then fills links in order starting at linkA. Any link not
 * passed stays null.
 */
package unnamed;

public final class Cell {
    public int op;
    public int line;

    public Cell linkA = null;
    public Cell linkB = null;
    public Cell linkC = null;
    public Cell linkD = null;

    public ScriptValue attr = null;

    public Cell(final int op, final int line) {
        this.line = line;
        this.op = op;
    }

    public Cell(final int op, final int line, final Cell linkA) {
        this(op, line);
        this.linkA = linkA;
    }

    public Cell(final int op, final int line, final Cell linkA, final Cell linkB) {
        this(op, line);
        this.setLinks(linkA, linkB);
    }

    public Cell(
        final int op,
        final int line,
        final Cell linkA,
        final Cell linkB,
        final Cell linkC) {
        this(op, line);
        this.setLinks(linkA, linkB, linkC);
    }

    public Cell(
        final int op,
        final int line,
        final Cell linkA,
        final Cell linkB,
        final Cell linkC,
        final Cell linkD) {
        this(op, line);
        this.setLinks(linkA, linkB, linkC, linkD);
    }

    /**
     * Only this two-link setter is public, so code outside the class can re-point linkA and linkB
     * after construction. It leaves linkC and linkD untouched.
     */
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
