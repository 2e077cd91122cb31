public class BinBarCode extends ResultParser {
    public BinBarCode(String text) {
        super(text);
    }

    public final String toString() {
        return "BinBarCode";
    }
}
