public class BarCodeUrl extends ResultParser {
    public BarCodeUrl(String original, String url, String productID) {
        super(original);

        this.urlText = url;
        this.formatName = productID;
        this.summary = url.length() > 0 ? url : productID;
    }

    public String urlText;
    public String formatName;

    public final String toString() {
        return "URLBarCode";
    }
}
