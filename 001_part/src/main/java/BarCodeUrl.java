/**
 * Holds a URL barcode result with its title and address; the summary is the title, or the URL when
 * the title is empty.
 */
public class BarCodeUrl extends ResultParser {
    public BarCodeUrl(String original, String title, String url) {
        super(original);

        this.title = title;
        this.url = url;
        this.summary = title.length() > 0 ? title : url;
    }

    public String title;
    public String url;

    public final String toString() {
        return "URLBarCode";
    }
}
