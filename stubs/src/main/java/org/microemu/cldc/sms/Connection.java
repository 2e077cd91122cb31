package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for MicroEmulator's {@code sms://} connection (microemu-jsr-120 2.0.3, whose open() returns null);
 * stubs.jar comes first on the class path. Folders under {@code ${user.home}/.microemulator/sms/} (for
 * {@code mms://}: {@code .../mms/}):
 * <ul>
 * <li>{@code outbox/}: each sent message is a file {@code <time>-<n>.txt} with the lines {@code To:},
 * {@code Date:}, {@code Type:} (text, multipart), for multipart {@code Subject:} and one {@code Part:}
 * line per part, then an empty line and the text of a text message; the bytes of each part are in
 * {@code <time>-<n>.part<i>} beside it.</li>
 * <li>{@code inbox/}: each file waiting there is one incoming text message (its UTF-8 content) from the number
 * that its name has before the first dot (e.g. {@code +15550001.txt}). A server connection ({@code sms://:port})
 * receives the waiting messages in name order, waiting for one if there is none, and moves each received file
 * to {@code received/}.</li>
 * </ul>
 */
public class Connection implements MessageConnection, ClosedConnection {

    private static int sent;

    private String scheme;
    private String address;
    private boolean closed;

    /** The folder of this scheme's messages under the emulator's home folder. */
    public static File folder(String scheme, String box) {
        return new File(System.getProperty("user.home"), ".microemulator/" + scheme + "/" + box);
    }

    /** The waiting messages of the inbox, in name order. */
    public static File[] waiting(String scheme) {
        File[] files = folder(scheme, "inbox").listFiles();
        Vector messages = new Vector();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                messages.addElement(files[i]);
            }
        }
        File[] result = new File[messages.size()];
        messages.copyInto(result);
        Arrays.sort(result);
        return result;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        int colon = name.indexOf("://");
        if (colon < 0 || colon + 3 == name.length()) {
            throw new IllegalArgumentException("no address or port: " + name);
        }
        scheme = name.substring(0, colon);
        address = name.charAt(colon + 3) == ':' ? null : name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        Msg message;
        if (TEXT_MESSAGE.equals(type)) {
            message = new Text();
        } else if ("multipart".equals(type)) {
            message = new Multipart();
        } else {
            // Only text and multipart messages are made here; JSR 120 also accepts BINARY_MESSAGE,
            // which throws IllegalArgumentException in this stub.
            throw new IllegalArgumentException("message type " + type);
        }
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message msg) {
        if (msg instanceof TextMessage) {
            String text = ((TextMessage) msg).getPayloadText();
            int length = text == null ? 0 : text.length();
            // Counts 160 characters, then 153 a segment, whatever the characters: 161 gives (161 +
            // 152) / 153 = 2. A phone fits fewer per segment for text outside the GSM 7-bit
            // alphabet (70, then 67).
            return length <= 160 ? 1 : (length + 152) / 153;
        }
        return 1;
    }

    public Message receive() throws IOException {
        if (address != null) {
            throw new IOException("receive on a client connection " + address);
        }
        while (true) {
            if (closed) {
                throw new InterruptedIOException("connection closed");
            }
            File[] files = waiting(scheme);
            if (files.length > 0) {
                File file = files[0];
                Text message = new Text();
                String name = file.getName();
                message.setAddress(scheme + "://" + (name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name));
                message.timestamp = new Date(file.lastModified());
                message.setPayloadText(new String(read(file), "UTF-8"));
                File received = folder(scheme, "received");
                received.mkdirs();
                if (!file.renameTo(new File(received, name))) {
                    file.delete();
                }
                return message;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
        }
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (msg.getAddress() == null) {
            throw new IllegalArgumentException("message has no address");
        }
        File outbox = folder(scheme, "outbox");
        outbox.mkdirs();
        String stem;
        synchronized (Connection.class) {
            stem = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + (++sent);
        }
        StringBuffer head = new StringBuffer();
        head.append("To: ").append(msg.getAddress()).append('\n');
        head.append("Date: ").append(new Date()).append('\n');
        String body = "";
        if (msg instanceof TextMessage) {
            head.append("Type: text\n");
            body = ((TextMessage) msg).getPayloadText();
        } else {
            MultipartMessage mms = (MultipartMessage) msg;
            head.append("Type: multipart\n");
            head.append("Subject: ").append(mms.getSubject()).append('\n');
            MessagePart[] parts = mms.getMessageParts();
            for (int i = 0; i < parts.length; i++) {
                File file = new File(outbox, stem + ".part" + i);
                write(file, parts[i].getContent());
                head.append("Part: ").append(file.getName()).append(" mime=").append(parts[i].getMIMEType());
                head.append(" id=").append(parts[i].getContentID());
                head.append(" location=").append(parts[i].getContentLocation());
                head.append(" encoding=").append(parts[i].getEncoding());
                head.append(" bytes=").append(parts[i].getContent().length).append('\n');
            }
        }
        write(new File(outbox, stem + ".txt"), (head + "\n" + (body == null ? "" : body)).getBytes("UTF-8"));
    }

    /** Kept only: the stand-in does not watch the inbox for a listener. */
    public void setMessageListener(MessageListener l) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static class Msg implements Message {
        private String address;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setAddress(String addr) {
            address = addr;
        }
    }

    private static final class Text extends Msg implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }

    private static final class Multipart extends Msg implements MultipartMessage {
        private final Vector parts = new Vector();
        private String subject;

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] result = new MessagePart[parts.size()];
            parts.copyInto(result);
            return result;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getSubject() {
            return subject;
        }
    }
}
