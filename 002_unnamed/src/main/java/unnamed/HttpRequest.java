package unnamed;

import com.sk.jclient.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Implementation of an HTTP client network interface
 */
public final class HttpRequest extends ScriptConnection implements Runnable {

    // The resulting data of this request
    public byte[] responseBody = null;
    // Server connection that is closed when the request is canceled
    private ServerSocketHolder serverConnection = null;
    // Attribute list that started this request; supplies headers and uploads
    public AttributeList owner;

    /**
     * HttpRequest Constructor
     * @param url The URL of this request
     */
    public HttpRequest(String url) {
        // Protocol label kept in the base connection fields.
        this.protocol = "HTTP";
        this.url = url;
    }

    /**
     * Listening is not supported; always throws
     * @param listenName The name under which the result would be given
     */
    public final void listen(String listenName) {
        throw new RuntimeException("HTTP listening not supported in this release");
    }

    /**
     * Start sending this request on a new thread
     * @param ownerAttribs The AttributeList that instantiated this request;
     * 	its headers and uploads are sent with this request
     * @param listenName The name under which the result is given
     */
    public final void startListening(AttributeList ownerAttribs, String listenName) {
    	// Mode 0 means none is chosen yet. The first call claims mode 1 and later calls in mode 1
    	// are allowed. Any other mode throws before a thread starts.
    	if ( mode == 0 )
        	mode = 1;
        else if ( mode != 1 )
        	throw new RuntimeException("Listen mode is already selected. "+
        		"Could not perfom sendMsg operation.");
        
        this.listenName = listenName;
        // hold on to owner long enough for this to get sent
        owner = ownerAttribs;
        
        // start a sending thread
        new Thread(this).start();
    }

    /**
     * Get Raw response body
     * @return Return the raw binary result of this request
     */
    public final byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Perform the request
     */
    public final void run() {
        // When running is already set, the call returns without reporting anything.
        if (running) return; // already running
        
        // A "POST" method parameter or any queued upload sends a POST; otherwise a GET is sent.
        // Any failure is reported again as 500 here, and the thread ends without throwing.
        try {
            // execute the request
            if ("POST".equals(getParam("method")) || (owner.entries.size() > 0)) {
            	post(url);
            } else {
                fetch(url);
            }
        }
        catch (Exception e) {
            report(500, 0, 0);
            return;
        }
    }

    /**
     * HttpConnection get data
     * @param url The URL to retrieve
     * @throws Exception Pass up exceptions
     */
    private void fetch(String url) throws Exception {
        HttpConnection hc = null;
        DataInputStream dis = null;
        try {
            try {
                // Progress codes: 301 when opening, 303 once the response code is OK, and specific
                // codes for each kind of connect failure.
                report(301, 0, 0);

                // open connection
                hc = (HttpConnection) Connector.open(url);

                // prepare the headers
                applyRequestHeaders(hc);

                // check status
                if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                    // Any response code other than 200 counts as a failure, redirects included.
                    report(511, 0, 0);
                    throw new IOException("HTTP Status Code: "
                            + hc.getResponseCode() + " "
                            + hc.getResponseMessage());
                }

                report(303, 0, 0);

            } catch (IllegalArgumentException iae) {
                report(501, 0, 0); // IllegalArgumentException - if the name is a malformed URL or protocol is not supported
                throw iae;
            } catch (ConnectionNotFoundException cnfe) {
                report(306, 0, 0);
                throw cnfe;
            } catch (IOException ioe) {
                report(500, 0, 0);
                throw ioe;
            } catch (SecurityException se) {
                report(500, 0, 0);
                throw se;
            }
        } catch (Exception e) {
            // Each connect failure has already reported its own code. 511 follows, then the
            // connection is closed and the exception rethrown.
            report(511, 0, 0);
            try {
                hc.close();
            } catch (Exception ue) {}
            throw e;
        }


        try {
            // open input stream
            dis = new DataInputStream(hc.openInputStream());

            // read the response
            readResponse(dis, hc);
        } finally {
            try {
                dis.close();
            } catch (Exception ue) {}
            try {
                hc.close();
            } catch (Exception ue) {}
        }
    }

    /**
     * Add header fields to this connection
     * @param hc HTTP Open HttpConnection
     * @throws IOException Faults in HTTP
     */
    private void applyRequestHeaders(HttpConnection hc) throws IOException {
        String value;

        // Set extra properties to be added to the request
        if ((value = getParam("OUTPUT_FILE"))!= null) {
        	// OUTPUT_FILE adds no header. It only tells readResponse to save the body to that
        	// file.
        	outputFile = value;
        }
        if ((value = getParam("HTTP_VERSION")) != null) {
            hc.setRequestProperty("HTTP-version", value);
        }
        if ((value = getParam("USER_AGENT")) != null) {
            hc.setRequestProperty("User-Agent", value);
        }

        // add headers from AttributeList instantiating request
        Enumeration attrKeys = owner.headers.keys();
        // Owner headers are set after the parameters above, so an owner header with the same key
        // replaces the parameter value.
        String key;
        while (attrKeys.hasMoreElements()) {
        	key = (String) attrKeys.nextElement();
        	hc.setRequestProperty(key, owner.getValue(key));
        }
    }

    /**
     * Read bytes from the connection into the response byte array
     * @param dis The input stream from the request
     * @param hc The HTTP connection to receive from
     * @throws IOException Pass up faults
     */
    private void readResponse(InputStream dis, HttpConnection hc)
        throws IOException {

        int length, bytesRead = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // getLength gives -1 when the server sends no length. Both -1 and 0 take the unknown-size
        // path.
        length = (int) hc.getLength();
        report(102, 0, 0);
        if (length > 0) { // make preparations to receive a known size
            int totalBytesToRead = length;
            int totalBytesRead = 0;
            // Reads at most 1024 bytes per call and shrinks the last read, e.g. a length of 2500
            // is read as 1024, 1024, 452.
            int readSize = 1024;
            responseBody = new byte[length];
            while (true) {
                report(102, totalBytesRead, totalBytesToRead);
                // The loop stops when the buffer is full or the stream ends early. After an early
                // end, the unread tail of responseBody stays zero.
                if (totalBytesRead == length) {
                    break;
                }
                if (bytesRead == -1) {
                    break;
                }
                if (totalBytesRead + readSize > totalBytesToRead) {
                    readSize = totalBytesToRead - totalBytesRead;
                }
                // read the data
                bytesRead = dis.read(responseBody, totalBytesRead, readSize);
                if (bytesRead != -1) {
                    totalBytesRead += bytesRead;
                }
            }
        } else { // size unknown
            // Unknown size: the body is read a byte at a time until end of stream.
            while ((bytesRead = dis.read()) != -1) {
                dos.write(bytesRead);
            }
            responseBody = bos.toByteArray();
        }
        
        report(102, 100, length);

        // write the file
        if (outputFile != null) {
            report(104, 0, 0);
            // The save runs before 103 is reported, so a save failure skips 103 and reaches run()
            // as an exception.
            Main.instance.fileUtil.saveFile(outputFile, responseBody);
            report(105, 0, 0);
        }

        // we've got the response
        report(103, 0, 0);
    }

    /**
     * HttpConnection post data
     * @param url The URL to retrieve
     * @throws Exception Pass up exceptions
     */
    private void post(String url) throws Exception {
        HttpConnection hc = null;
        OutputStream dos = null;
        InputStream dis = null;
        int totalBytesToSend;
        int totalBytesSent;
        boolean isUpload = false;
        Vector uploads = owner.entries;
        String uploadFieldName = "uploadedfile";
        UploadEntry currentUpload = null;
        int bytesWritten = 0;
        int readSize;
        byte[] rawfile;
        String postBody = null;
        // Boundary for the Content-Type header. Each delimiter in the body is "--" plus this,
        // which gives the seven-dash lines written below.
        String boundary = "-----ThIs_Is_ThE_bOuNdArY_Of_FoRmDaTa";
        String metadata;
        
        isUpload = (uploads.size() > 0);
        metadata = "";
        totalBytesToSend = 0;
        totalBytesSent = 0;
        postBody = getParam("POST_BODY");
        
        try {
            try {
                try {
                    // open connection
                    report(301, 0, 0);
                    hc = (HttpConnection) Connector.open(url);

                    // prepare the headers
                    hc.setRequestProperty(
                        "Content-Type",
                        isUpload
                            ? "multipart/form-data; boundary=" + boundary
                            : "application/octet-stream");
                    // Applied after Content-Type, so an owner header with that name replaces it.
                    applyRequestHeaders(hc);

                    // prepare for POST request
                    hc.setRequestMethod(HttpConnection.POST);
                    // open output stream
                    dos = hc.openOutputStream();
                    report(303, 0, 0);

                } catch (IllegalArgumentException iae) {
                    report(501, 0, 0);
                    throw iae;
                } catch (ConnectionNotFoundException cnfe) {
                    report(306, 0, 0);
                    throw cnfe;
                } catch (IOException ioe) {
                    report(500, 0, 0);
                    throw ioe;
                } catch (SecurityException se) {
                    report(500, 0, 0);
                    throw se;
                }
            } catch (Exception ex) {
                report(511, 0, 0);
                throw ex;
            }

            // Uploads take precedence over POST_BODY. With neither, the POST goes out with an
            // empty body.
            if (isUpload) {
                // total bytes to send - determine this beforehand
                totalBytesToSend = 0;
                totalBytesSent = 0;
                // The first pass loads every file only to total the sizes, so a missing file fails
                // before any body byte is written. The second pass loads each file again.
                for (int i = 0; i < uploads.size(); i++) {
                    currentUpload = (UploadEntry) uploads.elementAt(i);
                    rawfile = Main.instance.fileUtil.loadBytes(currentUpload.fileName);
                    if (rawfile == null) {
                        report(510, 0, 0);
                        throw new Exception(
                            currentUpload.fileName + " file does not exist");
                    }
                    totalBytesToSend += rawfile.length;
                }

                report(100, 0, totalBytesToSend);
                try {
                    // boundary before content
                    metadata =
                        "-------ThIs_Is_ThE_bOuNdArY_Of_FoRmDaTa\r\n";
                    dos.write(metadata.getBytes());
                } catch (IOException ioe) {
                    report(504, 0, 0);
                    throw ioe;
                }

                for (int i = 0; i < uploads.size(); i++) {
                    currentUpload = (UploadEntry) uploads.elementAt(i);
                    // read the file
                    rawfile = Main.instance.fileUtil.loadBytes(currentUpload.fileName);

                    // send the field
                    if (currentUpload.fieldName != null) {
                        // The field name carries over: an upload without its own fieldName reuses
                        // the previous one, starting from "uploadedfile".
                        uploadFieldName = currentUpload.fieldName;
                    }

                    // send the file
                    String mimetype =
                        currentUpload.contentType != null
                            ? currentUpload.contentType
                            : FileUtil.getMimeType(currentUpload.fileName);

                    metadata = "";
                    metadata =
                        metadata
                            + "Content-Disposition: form-data; name=\""
                            + uploadFieldName
                            + "\"; filename=\""
                            + currentUpload.fileName
                            + "\""
                            + "\r\n";
                    metadata =
                        metadata
                            + "Content-Type: "
                            + mimetype
                            + "\r\n";

                    metadata += "\r\n";
                    // add header
                    dos.write(metadata.getBytes());
                    // Writes in 1024-byte chunks, e.g. 3000 bytes go out as 1024, 1024, 952. As a
                    // do-while, an empty file still passes once and writes 0 bytes.
                    readSize = 1024;
                    bytesWritten = 0;
                    do {
                        if (bytesWritten + readSize > rawfile.length) {
                            readSize = rawfile.length - bytesWritten;
                        }
                        dos.write(rawfile, bytesWritten, readSize);
                        bytesWritten += readSize;
                        totalBytesSent += readSize;
                        // update progress
                        report(
                            100,
                            (int) ((Float.intBitsToFloat(totalBytesSent) / Float.intBitsToFloat(totalBytesToSend)) * 100),
                            totalBytesToSend);
                    } while (bytesWritten < rawfile.length);
                    // A delimiter goes only between files. The last file is followed by the
                    // closing delimiter ending in "--".
                    if (i != uploads.size() - 1) {
                        // boundary after each file
                        metadata =
                            "\r\n-------ThIs_Is_ThE_bOuNdArY_Of_FoRmDaTa\r\n";
                        dos.write(metadata.getBytes());
                    }
                }
                // boundary after content
                metadata = "\r\n-------ThIs_Is_ThE_bOuNdArY_Of_FoRmDaTa--\r\n";
                dos.write(metadata.getBytes());

                report(101, totalBytesSent, totalBytesToSend);
            } else if (postBody != null) {
                rawfile = postBody.getBytes();
                int bodyLength = rawfile.length;
                report(100, 0, bodyLength);
                try {
                    dos.write(rawfile);
                } catch (IOException ioe) {
                    report(504, 0, 0);
                    throw ioe;
                }
                report(101, bodyLength, bodyLength);
            }
            // POST completed
            dos.flush();

            // open input stream
            try {
                // 506 marks a failure to open the response stream after the body was sent.
                dis = hc.openInputStream();
            } catch (IOException ioe) {
                report(506, 0, 0);
                throw ioe;
            }

            // read the response
            readResponse(dis, hc);
        } finally {
            // Each close is guarded on its own so one failure does not skip the others.
            try {
                dos.close();
            } catch (Exception ue) {}
            try {
                dis.close();
            } catch (Exception ue) {}
            try {
                hc.close();
            } catch (Exception ue) {}
        }
    }



    /**
     * Cancel this request
     */
    public final void cancel() {
        // cancel operation
        if (running) {
            // Only acts while running. 310 is reported whether or not the close succeeds.
            try {
                serverConnection.close();
            } catch (Exception ue) {}
            serverConnection = null;
            report(310, 0, 0);
        }
    }
}
