public class NumberBarCode extends ResultParser {

    public NumberBarCode(String encoding, String number) {
        super(encoding);
        this.number = number;
    }

    public final String toString() {
        return "NumberBarCode";
    }

    public String number;
}
