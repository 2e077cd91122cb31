/*
 * Sends an MMS message on a background thread through the Wireless Messaging API. send() stores
 * the attribute list and tag, then starts run(). run() opens the connection and builds a multipart
 * message from the "body", "subject" and "recipient" values plus one part per file entry. Each
 * stage is reported through report() with a numeric status, so callers learn the outcome only from
 * those reports.
 */
package unnamed;

import com.sk.jclient.Main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public final class MmsSender extends ScriptConnection implements Runnable {

    public AttributeList message;
    private MessageConnection connection = null;

    /**
     * The address is normalized once here, and run() later opens it unchanged.
     */
    public MmsSender(final String address) {
        this.protocol = "MMS";
        this.address = normalizeAddress(address);
    }

    /**
     * Returns at once. message must not be replaced until run() has read it, because run() reads
     * the fields on the new thread.
     */
    public final void send(final AttributeList attributes, final String tag) {
        this.tag = tag;
        this.message = attributes;
        new Thread(this).start();
    }

    /**
     * A failed close is ignored, and in that case the field keeps its old reference.
     */
    public final void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.close();
                this.connection = null;
            } catch (final IOException ioe) {}
        }
    }

    public final void run() {
        final Vector files = this.message.entries;

        try {
            // Status sequence on the success path: 301 before opening, then 303 once the
            // connection exists. Each specific open failure first reports its own code (501, 306
            // or 500) and is rethrown. The outer catch then adds 511, closes, and stops run()
            // before any message is built.
            this.report(301, 0, 0);

            try {
                this.connection = (MessageConnection) Connector.open(this.address);
                this.report(303, 0, 0);
            } catch (final IllegalArgumentException e) {
                this.report(501, 0, 0);
                throw e;
            } catch (final ConnectionNotFoundException e) {
                this.report(306, 0, 0);
                throw e;
            } catch (final IOException e) {
                this.report(500, 0, 0);
                throw e;
            } catch (final SecurityException se) {
                this.report(500, 0, 0);
                throw se;
            }
        } catch (final Exception e) {
            this.report(511, 0, 0);
            this.closeConnection();
            e.printStackTrace();
            return;
        }

        // This runs only after the open succeeded, because every open failure returns above.
        final MultipartMessage msg = (MultipartMessage) this.connection.newMessage("multipart");

        try {
            // Without a "body" value the message carries no text part, only attachments.
            String str = this.message.getValue("body");

            if (str != null) {
                byte[] bodyBytes = str.getBytes("UTF-8");
                final MessagePart textPart = new MessagePart(
                    bodyBytes,
                    0,
                    bodyBytes.length,
                    "text/plain",
                    "body",
                    "body.txt",
                    "UTF-8");
                msg.addMessagePart(textPart);
            }

            if ((str = this.message.getValue("subject")) != null) {
                msg.setSubject(str);
            }

            if ((str = this.message.getValue("recipient")) != null) {
                // The recipient value is given without the scheme, which is added here.
                msg.setAddress("mms://" + str);
            }

            for (int i = 0; i < files.size(); i++) {
                final UploadEntry file = (UploadEntry) files.elementAt(i);
                // A file that cannot be loaded throws, and the catch below reports 501, so nothing
                // is sent.
                byte[] data = Main.instance.fileUtil.loadBytes(file.fileName);
                if (data == null) {
                    throw new Exception(
                        "File data could not be found with path: " + file.fileName);
                }
                String fileType = null;

                // When no content type is given, the MIME type is derived from the file name by
                // FileUtil.getMimeType.
                if (file.contentType != null) {
                    fileType = file.contentType;
                }

                String fileName;
                // The part id comes from fieldName when present, otherwise from the file name,
                // which is always used as the part's location.
                if (file.fieldName != null) {
                    fileName = file.fieldName;
                } else {
                    fileName = file.fileName;
                }

                MessagePart attachment;
                if (fileType != null) {
                    attachment = new MessagePart(data, fileType, fileName, file.fileName, null);
                } else {
                    attachment = new MessagePart(data, FileUtil.getMimeType(file.fileName), fileName, file.fileName, null);
                }

                msg.addMessagePart(attachment);
            }

            // 100 is reported just before send and 101 after it returns. 310 follows the close, so
            // a caller sees 310 only after the whole send finished.
            this.report(100, 0, 0);
            this.connection.send(msg);
            this.report(101, 0, 0);
            this.connection.close();
            this.report(310, 0, 0);
        } catch (final Exception e) {
            this.report(501, 0, 0);
            this.closeConnection();
        }
    }

    private static String normalizeAddress(final String address) {
        try {
            if (address.charAt("mms://".length()) != '/') {
                return address;
            }
            return "mms://" + address.substring(6 + 1);
        } catch (final StringIndexOutOfBoundsException e) {
            return address;
        }
    }
}
