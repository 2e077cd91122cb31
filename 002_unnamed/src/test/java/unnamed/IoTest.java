package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.Main;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client's I/O, headless, from one start with a text message waiting: the HTTP request object against a local
 * server, an MMS into the stand-in's outbox, the contacts of the PIM stand-in, and the QA screen commands. The
 * scripts run through the engine as a page's would; the tests run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IoTest {

    /**
     * The emulator's home holds the SMS inbox, the contacts and the MMS outbox the client reads
     * and writes, and its files stay between runs.
     */
    static final File ME = new File(System.getProperty("user.home"), ".microemulator");
    /**
     * Written with the two leading dashes it carries in the body; the Content-Type header names it
     * without them.
     */
    static final String BOUNDARY = "-------ThIs_Is_ThE_bOuNdArY_Of_FoRmDaTa";
    static HttpServer server;
    static String base;
    /**
     * Set on the server's thread and read on the test's thread. Each request overwrites them, so
     * only the last one can be checked.
     */
    static volatile String seenMethod, seenType, seenAgent, seenHeader, seenBody;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes any free port, and base records the one given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = x.getRequestBody();
                for (int b; (b = in.read()) != -1;) {
                    body.write(b);
                }
                seenMethod = x.getRequestMethod();
                seenType = x.getRequestHeaders().getFirst("Content-Type");
                seenAgent = x.getRequestHeaders().getFirst("User-Agent");
                seenHeader = x.getRequestHeaders().getFirst("X-Test");
                seenBody = body.toString("UTF-8");
                // /missing answers 404 with no body; every other path answers 200 with ok and the
                // size of the request body.
                byte[] answer = x.getRequestURI().getPath().equals("/missing") ? new byte[0]
                        : ("ok " + body.size()).getBytes("UTF-8");
                // For HttpServer a length of 0 means a chunked body, so the 404 goes out chunked.
                x.sendResponseHeaders(answer.length == 0 ? 404 : 200, answer.length);
                OutputStream out = x.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Written before the start, because a message in the inbox is run as a script at start;
        // this one opens io.skml.
        write(new File(ME, "sms/inbox/+15550001.txt"), "navigator.next('CA/io.skml');");
        // Ann's card has FN but Bob's has only N, so his full name must come from N as Bob Ray.
        write(new File(ME, "pim/contacts.vcf"), "BEGIN:VCARD\r\nFN:Ann Lee\r\nN:Lee;Ann;;;\r\nTEL:+15550001\r\n"
                + "NOTE:friend\r\nEND:VCARD\r\nBEGIN:VCARD\r\nN:Ray;Bob;;;\r\nTEL:+15550003\r\nNOTE:work\r\nEND:VCARD\r\n");
        ClientFixture.start(new String[0], new String[] {
            "CA/io.skml", "<page name='io'><label name='answer' w='100%' text=''/>"
                + "<button name='b1' y='20' w='100%' text='One' selectedbgcolor='#3366CC'/></page>",
            "CA/up.txt", "file to upload",
            "CA/pic.png", "not really a png",
            "io.bmp", "another file of the same name"});
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        new File(ME, "sms/inbox/+15550001.txt").delete(); // not to be run by the next start
    }

    static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    static String eval(String script) {
        return ScriptEngine.getInstance().evaluate(script).toString();
    }

    /** Runs a script that sends a request reporting to st(), and gives the statuses once the last is there. */
    static String send(String script, String last) throws Exception {
        // st is named to send() and called with each status; at 103 it puts the response on the
        // page. r is a global, so later tests assign it without var.
        eval("var seen = ''; function st(s, a, b) { seen = seen + s + ' '; if (s == 103) ui.answer.text = r.response; }"
                + script);
        String seen = "";
        // The leading space lets the first status match too. Polls for up to 5 seconds.
        for (int i = 0; i < 100 && !seen.endsWith(" " + last + " "); i++) {
            Thread.sleep(50);
            seen = " " + eval("seen");
        }
        Thread.sleep(300); // reports after the last one looked for
        return eval("seen").trim();
    }

    @Test
    public void a_aStartWithAnSmsWaitingRunsItsText() throws Exception {
        assertEquals("io", ClientFixture.waitPage("io"));
    }

    @Test
    public void b_httpPostsAFormAndAFileAndTheAnswerReachesThePage() throws Exception {
        String seen = send("var r = new HttpRequest(); r.url = '" + base + "/form'; r.method = 'POST';"
                + "r.POST_BODY = 'name=Ann&city=Oslo'; r.USER_AGENT = 'IoTest'; r.setvalue('X-Test', 'yes');"
                + "r.send('st');", "103");
        assertTrue(seen, seen.startsWith("301 303 100 101 102"));
        // 18 is the length of name=Ann&city=Oslo.
        assertEquals("ok 18", ClientFixture.waitFor("answer", "text", "ok 18"));
        assertEquals("POST application/octet-stream IoTest yes name=Ann&city=Oslo",
                seenMethod + " " + seenType + " " + seenAgent + " " + seenHeader + " " + seenBody);

        send("r = new HttpRequest(); r.url = '" + base + "/upload'; r.addfile('CA/up.txt', 'doc', 'text/plain');"
                + "r.send('st');", "103");
        assertEquals("multipart/form-data; boundary=" + BOUNDARY.substring(2), seenType);
        assertEquals(BOUNDARY + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"CA/up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile to upload\r\n" + BOUNDARY + "--\r\n", seenBody);
        // The body is ASCII, so its length in chars equals its size in bytes.
        assertEquals("ok " + seenBody.length(), ClientFixture.waitFor("answer", "text", "ok " + seenBody.length()));
    }

    @Test
    public void c_httpGetSavesTheBodyToAFile() throws Exception {
        String seen = send("r = new HttpRequest(); r.url = '" + base + "/file.txt'; r.OUTPUT_FILE = 'CA/down.txt';"
                + "r.send('st');", "103");
        // A GET sends no body, so the saved answer is ok 0.
        assertTrue(seen, seen.startsWith("301 303 102") && seen.endsWith("104 105 103"));
        assertEquals("GET", seenMethod);
        assertEquals("ok 0", new String(Files.readAllBytes(ClientFixture.appFile("CA/down.txt").toPath()), "UTF-8"));
    }

    @Test
    public void d_httpErrorsAreReported() throws Exception {
        int closed;
        // The socket closes at once, leaving nothing listening on that port.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals("301 500 511 500", send("r = new HttpRequest(); r.url = 'http://127.0.0.1:" + closed + "/';"
                + "r.send('st');", "500"));
        assertEquals("301 511 500 511 500", send("r = new HttpRequest(); r.url = '" + base + "/missing';"
                + "r.send('st');", "500"));
        assertEquals("301 303 510 500", send("r = new HttpRequest(); r.url = '" + base + "/upload';"
                + "r.addfile('CA/nofile.txt'); r.send('st');", "500"));
    }

    @Test
    public void d_httpErrorStatusClosesTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            eval("var r = new HttpRequest(); r.url = 'http://127.0.0.1:" + server.getLocalPort() + "/'; r.send();");
            Socket socket = server.accept();
            // A read that never ends fails after 5 seconds instead of hanging.
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (in.readLine().length() > 0) { // the request's head
            }
            socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\nnone".getBytes());
            assertEquals(-1, in.read()); // the client has closed it
        }
    }

    @Test
    public void e_anMmsLandsInTheOutboxWithItsParts() throws Exception {
        File outbox = new File(ME, "mms/outbox");
        // The outbox may hold files from earlier runs, so only the growth is counted.
        int before = outbox.exists() ? outbox.list().length : 0;
        assertEquals("301 303 100 101 310", send("var m = new MmsSender(); m.address = 'mms://+15550002';"
                + "m.setvalue('subject', 'Hi'); m.setvalue('body', 'Look'); m.addfile('CA/pic.png'); m.send('st');",
                "310"));
        File[] files = outbox.listFiles();
        // One message makes three files: its head, the text part and the picture. Sorted by name,
        // the head is last and the picture just before it.
        assertEquals(before + 3, files.length);
        Arrays.sort(files);
        String head = new String(Files.readAllBytes(files[files.length - 1].toPath()), "UTF-8");
        assertTrue(head, head.startsWith("To: mms://+15550002\n") && head.contains("\nSubject: Hi\n")
                && head.contains(".part0 mime=text/plain")
                && head.contains(".part1 mime=image/png id=CA/pic.png location=CA/pic.png"));
        assertEquals("not really a png", new String(Files.readAllBytes(files[files.length - 2].toPath()), "UTF-8"));

        assertEquals("301 303 501", send("m = new MmsSender(); m.address = 'mms://+15550002';"
                + "m.addfile('CA/nofile.png'); m.send('st');", "501"));
    }

    @Test
    public void e_anMmsBodyHasAContentIdAndLocationOfItsOwn() throws Exception {
        File outbox = new File(ME, "mms/outbox");
        // The script sees \n as one newline, so Look, newline, here is 9 bytes.
        send("var m = new MmsSender(); m.address = 'mms://+15550002'; m.setvalue('body', 'Look\\nhere'); m.send('st');",
                "310");
        File[] files = outbox.listFiles();
        Arrays.sort(files);
        String head = new String(Files.readAllBytes(files[files.length - 1].toPath()), "UTF-8");
        assertTrue(head, head.contains(".part0 mime=text/plain id=body location=body.txt encoding=UTF-8 bytes=9\n"));
    }

    @Test
    public void f_theContactsAreListed() throws Exception {
        assertEquals("Ann Lee/+15550001/friend;Bob Ray/+15550003/work;", eval("var list = '';"
                + "contactsmanager.first(); while (contactsmanager.hasMore()) { contactsmanager.next();"
                + "list = list + contactsmanager.getFullName() + '/' + contactsmanager.getTelephone() + '/'"
                + " + contactsmanager.getField(108) + ';'; } list"));
    }

    @Test
    public void f_theContactsWithoutANameOrANoteGiveEmptyText() throws Exception {
        // Replaces the contacts for every test after this one.
        write(new File(ME, "pim/contacts.vcf"), "BEGIN:VCARD\r\nTEL:+15550004\r\nEND:VCARD\r\n");
        assertEquals("[][]", eval("contactsmanager.first(); contactsmanager.next();"
                + "'[' + contactsmanager.getFullName() + '][' + contactsmanager.getField(108) + ']'"));
    }

    @Test
    public void g_qatestCapturesTheScreenAndComparesItsHash() throws Exception {
        ClientFixture.pixel(0, 0); // the page is drawn
        eval("qatest.open('QA'); qatest.screencapture(); qatest.calculatehash('io'); qatest.exportasbmp('io.bmp');"
                + "qatest.close();");
        byte[] bmp = Files.readAllBytes(ClientFixture.appFile("QA/io.bmp").toPath());
        // The io.bmp at the root, written at start, is still there, because the export went into
        // the opened QA folder.
        assertTrue(ClientFixture.appFile("io.bmp").exists());
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        // The BMP header is 54 bytes, little endian, with the width at byte 18 and the height at
        // 22. Each row of B,G,R is padded to a multiple of 4, and rows run bottom up; for w = 175
        // a row is 525 rounded to 528.
        int w = header.getInt(18), h = header.getInt(22), row = (w * 3 + 3) & ~3;
        assertEquals(54 + row * h, bmp.length);
        CRC32 crc = new CRC32(); // of the B,G,R bytes from the top row down
        for (int y = h - 1; y >= 0; y--) {
            crc.update(bmp, 54 + y * row, w * 3);
        }
        byte[] bin = Files.readAllBytes(ClientFixture.appFile("QA/ScreenView.bin").toPath());
        // The name's length is at byte 1 and the name starts at byte 2. The CRC is a big-endian
        // long from byte 4, so a two letter name fills exactly 12 bytes.
        assertEquals(12, bin.length);
        assertEquals("io", new String(bin, 2, bin[1]));
        assertEquals(crc.getValue(), ByteBuffer.wrap(bin, 4, 8).getLong());

        assertEquals("true", eval("qatest.open('QA'); qatest.screencapture(); qatest.comparehash('io')"));
        // Moving the focus to b1 paints its selected colour, so the new capture no longer matches.
        eval("qatest.move('down');");
        assertEquals("b1", ClientFixture.focused());
        ClientFixture.pixel(0, 0);
        assertEquals("false", eval("qatest.screencapture(); qatest.comparehash('io')"));
    }
}
