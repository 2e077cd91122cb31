package unnamed;

/**
 * A file sent with a request: as a form field of an HTTP upload, or as a part of an MMS.
 */
public final class UploadEntry {

    /** The name of the form field (or of the message part); may be null. */
    public String fieldName;

    /** The path of the file. */
    public String fileName;

    /** The MIME type; null means it is guessed from the file name. */
    public String contentType;

    public UploadEntry(String fieldName, String fileName, String contentType) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.contentType = contentType;
    }
}
