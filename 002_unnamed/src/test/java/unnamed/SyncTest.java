package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sk.jclient.Main;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The content sync against the SK server stand-in (server.LocalServer) on a copy of sk-content: the periodic check
 * and the SyncAsk start page, a channel subscribed, synced through the temporary area and shown, the uploads, and
 * the error paths. The tests run in name order: the first waits for the first update, 5 s after the start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncTest {

    private static File folder;
    private static HttpServer standIn;
    private static ScriptEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Path home = Paths.get(System.getProperty("user.home")); // the build folder's me-home under surefire
        folder = Files.createTempDirectory(Files.createDirectories(home), "sk-content").toFile();
        copy(Paths.get(SyncTest.class.getResource("/sk-content").toURI()), folder.toPath());
        // Port 0 takes any free port, which is read back from getAddress.
        standIn = server.LocalServer.start(0, folder);
        // Settings are name and value pairs. With UpdateTime 60000, the update after the first
        // comes a minute later, past these tests.
        ClientFixture.start(new String[] {"SKServer", "http://127.0.0.1:" + standIn.getAddress().getPort(),
                "DefaultSyncCallback", "cb", "SyncWithTemp", "true", "CopyFilesLater", "true", "UpdateTime", "60000",
                "SyncAsk", "/CA/ask.skml", "CopyFilesStartupXML", "/CA/copy.skml"},
                new String[] {"CA/ask.skml", "<page name='ask'/>", "CA/copy.skml", "<page name='copy'/>"});
        // cb is called by the name given as DefaultSyncCallback. Each call adds "event n total
        // text;", the form waitFor looks for.
        engine = ScriptEngine.getInstance();
        engine.evaluate("var events = '';"
                + " function cb(e, n, total, t) { events = events + e + ' ' + n + ' ' + total + ' ' + t + ';'; }");
    }

    @AfterClass
    public static void stop() {
        standIn.stop(0);
    }

    /** The first update is a check (there is a SyncAsk page); it sets the prompt for the next start. */
    @Test
    public void a_periodicCheckAsksAndTheNextStartShowsSyncAsk() throws Exception {
        // a counter total of a past day is uploaded with the update
        AppController.resources.writeRecord("event_count", "20000101\nk=3\n".getBytes());
        assertTrue(waitFor("ask 0 0 "));
        // The prompt is bit 2 of the first byte of flags. The sync in b_ clears it again.
        assertEquals(2, Main.instance.readBytes("flags")[0] & 2);
        assertTrue(upload("counts.xml").contains("type=\"k\" total=\"3\""));
        assertFalse(AppController.resources.hasRecord("event_log"));
        Main.instance.controller.start();
        assertEquals("ask", ClientFixture.waitPage("ask"));
    }

    /** Subscribe, sync into the temporary area, copy, show the page and its picture. */
    @Test
    public void b_subscribedChannelComesDownAndShows() throws Exception {
        // log.write(7, 'seen') returns in events.csv as ",7,1,seen".
        engine.evaluate("log.write(7, 'seen'); channelmanager.settimetolive('101', 3600);"
                + " channelmanager.setsubscription('101', true);");
        assertTrue(waitFor("done 0 0 channel=news&subscribed=true&syncEnabled=true&timeToLive=3600;"));
        engine.evaluate("sync.dosync();");
        // The package has three files. The progress event of the third names pic.png, and the text
        // of done is empty.
        assertTrue(waitFor("progress 3 3 CH/news/pic.png;done 3 3 "));
        assertEquals(0, Main.instance.readBytes("flags")[0] & 2);
        assertTrue(upload("events.csv").contains(",7,1,seen\n"));
        assertFalse(AppController.resources.exists("events_log"));
        // CopyFilesLater: the files wait, and the start shows the CopyFilesStartupXML page
        assertEquals("true", engine.evaluate("sync.iscontentready()").toString());
        assertFalse(AppController.resources.exists("CH/news/news.skml"));
        Main.instance.controller.start();
        assertEquals("copy", ClientFixture.waitPage("copy"));
        // All three waiting files are copied now.
        assertEquals(3, engine.evaluate("contentserver.doupdatecopy()").toInt());
        assertEquals("false", engine.evaluate("sync.iscontentready()").toString());
        ClientFixture.navigate("next", "/CH/news/news.skml");
        assertEquals("news", ClientFixture.waitPage("news"));
        assertEquals(20, engine.evaluate("ui.pic.w").toInt());
        String ttl = "channelmanager.getchannelattributes('/CH/news')['timeToLive']";
        assertEquals("3600", engine.evaluate(ttl).toString());
        engine.evaluate("sync.additem('song', 2); sync.send('cb');");
        assertTrue(waitFor("done 0 0 1;"));
        assertTrue(upload("messages.txt").endsWith(" song 2\n"));
    }

    /** The error paths: the server down, a bad answer, a stop during a sync. */
    @Test
    public void c_errorsAndStop() throws Exception {
        String url = Main.instance.getValue("SKServer");
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The FILE line announces 100 bytes that the body does not hold.
                byte[] answer = "OK 1 v\nFILE 100 CA/x.txt\ncut short".getBytes();
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        bad.start();
        // The next sync goes to whatever SKServer holds at that time.
        Main.instance.writeBytes("SKServer", ("http://127.0.0.1:" + bad.getAddress().getPort()).getBytes());
        engine.evaluate("sync.dosync();");
        // 0 of 1 files came before the answer was judged bad.
        assertTrue(waitFor("error 0 1 bad answer;"));
        bad.stop(0);
        // The server is stopped now, so no connection is made: error with 0 of 0.
        engine.evaluate("sync.dosync();");
        assertTrue(waitFor("error 0 0 "));
        Main.instance.writeBytes("SKServer", url.getBytes());
        // the callback stops the package after its first file: nothing waits to be copied
        engine.evaluate("function stopper(e, n, total, t) { cb(e, n, total, t); if (e == 'progress') sync.stopsync(); }"
                + " sync.grabpackage('news', 'stopper');");
        // stopsync in the first progress callback stops after 1 of 3 files, so nothing is left to
        // copy.
        assertTrue(waitFor("progress 1 3 CH/news/channel.desc;stopped 1 3 ;"));
        assertEquals("false", engine.evaluate("sync.iscontentready()").toString());
    }

    /** Waits up to 15 s for the events the callback got to hold the text, then forgets them. */
    private static boolean waitFor(String text) throws InterruptedException {
        // 150 tries of 100 ms make the 15 s.
        for (int i = 0; i < 150 && engine.evaluate("events").toString().indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        String events = engine.evaluate("events").toString();
        // Cleared even when the text was not found, so the next wait sees only new events.
        engine.evaluate("events = '';");
        return events.indexOf(text) >= 0;
    }

    /** What the server stored for the client. */
    private static String upload(String name) throws IOException {
        Path file = new File(folder, "uploads/" + Main.instance.readRecord("client_id") + "/" + name).toPath();
        // A missing upload gives "", so the contains and endsWith checks fail instead of throwing.
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    private static void copy(Path from, Path to) throws IOException {
        // Files.copy throws when the target exists. This works only because the folder was just
        // created.
        for (File file : from.toFile().listFiles()) {
            Path target = to.resolve(file.getName());
            if (file.isDirectory()) {
                Files.createDirectories(target);
                copy(file.toPath(), target);
            } else {
                Files.copy(file.toPath(), target);
            }
        }
    }
}
