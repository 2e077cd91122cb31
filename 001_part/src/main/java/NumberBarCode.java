public class NumberBarCode extends ResultParser {

    public NumberBarCode(String text, String number) {
        super(text);
        this.number = number;
        // The number itself serves as the summary shown for this result.
        this.summary = number;
    }

    public final String toString() {
        return "NumberBarCode";
    }

    public String number;
    //! A number has no name of its own
    public String name = "";
}
