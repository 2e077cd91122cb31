public class BarCodeUrl extends ResultParser {
    public BarCodeUrl(String original, String url, String productID) {
        super(original);

        this.urlText = url;
        this.formatName = productID;
    }

    public String urlText;
    public String formatName;

    public final String toString() {
        return "URLBarCode";
    }
}
