package javax.wireless.messaging;

/**
 * Stand-in for WMA 2.0's MessagePart (MicroEmulator's jsr-120 jar is WMA 1.1): one part of a multipart message,
 * a copy of the bytes with its MIME type, content id, content location and encoding.
 */
public class MessagePart {

    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String enc) {
        // Unlike WMA 2.0, there is no size limit and no SizeExceedsException, so content of any
        // length is accepted.
        if (mimeType == null || contentId == null) {
            throw new IllegalArgumentException("mimeType and contentId must not be null");
        }
        this.content = new byte[length];
        System.arraycopy(contents, offset, this.content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc) {
        this(contents, 0, contents.length, mimeType, contentId, contentLocation, enc);
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
