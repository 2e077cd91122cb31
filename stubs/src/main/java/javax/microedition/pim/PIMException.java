package javax.microedition.pim;

/** Stand-in for JSR-75's PIMException (MicroEmulator's jsr-75 jar has only FileConnection). */
public class PIMException extends Exception {

    public PIMException() {
    }

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
