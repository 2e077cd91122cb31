public class BinBarCode extends ResultParser {
    //! The data as it was decoded
    public String data;

    public BinBarCode(String text) {
        super(text);
        this.data = text;
    }

    public final String toString() {
        return "BinBarCode";
    }
}
