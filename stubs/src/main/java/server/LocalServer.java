package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the scanner's installation and operational servers and the SK Java Client's content server, on
 * 127.0.0.1 (runs outside the emulator):
 * <pre>java -cp stubs/target/stubs.jar server.LocalServer PORT FOLDER</pre>
 * <ul>
 * <li>a POST to a path ending in {@code jpgnamehex.asp} is the debug-picture upload of FaxUploader (8-digit total
 * length, 4-digit length and number, 4-digit length and e-mail, then the picture in hex): the picture is stored
 * as {@code FOLDER/uploads/<time>.jpg} (.png for a PNG) and the number and e-mail in {@code <time>.txt} beside
 * it; a body that does not parse gives 400.</li>
 * <li>a POST whose form has an {@code application} field is a request of the SK Java Client to its content server:
 * see {@link SkServer}, whose content is in FOLDER too.</li>
 * <li>any other POST is the version check (Executer.getLatestVersion): the answer is {@code ver=NNN=} with NNN
 * read from {@code FOLDER/version.txt} at each request (major*100+minor, e.g. 102 for 1.02); 404 without it.</li>
 * </ul>
 * Every request is logged on standard output.
 */
public final class LocalServer implements HttpHandler {

    private final File folder;

    private final SkServer sk;

    private LocalServer(File folder) {
        this.folder = folder;
        this.sk = new SkServer(folder);
    }

    /**
     * Starts the server on 127.0.0.1 (the tests start it this way too).
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new LocalServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp stubs.jar server.LocalServer PORT FOLDER");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("LocalServer on http://127.0.0.1:" + args[0] + "/ with folder " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
        int status = HttpURLConnection.HTTP_NOT_FOUND;
        String answer = "not found";
        List<String[]> form = exchange.getRequestMethod().equals("POST") ? SkServer.parseForm(body) : null;
        byte[] response = null;
        if (form != null) {
            status = HttpURLConnection.HTTP_OK;
            response = sk.answer(form);
        } else if (exchange.getRequestMethod().equals("POST") && path.endsWith("jpgnamehex.asp")) {
            answer = upload(body);
            status = answer == null ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_OK;
        } else if (exchange.getRequestMethod().equals("POST")) {
            File version = new File(folder, "version.txt");
            if (version.isFile()) {
                status = HttpURLConnection.HTTP_OK;
                answer = "ver=" + new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim() + "=";
            }
        }
        if (response == null) {
            response = (answer == null ? "bad upload" : answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, response.length);
        OutputStream os = exchange.getResponseBody();
        os.write(response);
        os.close();
    }

    /** Stores the picture and its number and e-mail; null when the body does not parse. */
    private String upload(byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        try {
            int numberLength = Integer.parseInt(text.substring(8, 12));
            String number = text.substring(12, 12 + numberLength);
            int at = 12 + numberLength;
            int emailLength = Integer.parseInt(text.substring(at, at + 4));
            String email = text.substring(at + 4, at + 4 + emailLength);
            String hex = text.substring(at + 4 + emailLength);
            byte[] picture = new byte[hex.length() / 2];
            for (int i = 0; i < picture.length; i++) {
                picture[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            File uploads = new File(folder, "uploads");
            uploads.mkdirs();
            String stem = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
            File file = new File(uploads, stem + (picture.length > 1 && picture[1] == 'P' ? ".png" : ".jpg"));
            Files.write(file.toPath(), picture);
            Files.write(new File(uploads, stem + ".txt").toPath(),
                    ("number: " + number + "\nemail: " + email + "\n").getBytes(StandardCharsets.UTF_8));
            System.out.println("stored " + file + " (" + picture.length + " bytes)");
            return "OK";
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
