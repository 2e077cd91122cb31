package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.Main;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound, video and images of the client, headless: MIDI and video through the stand-in players (this machine
 * has no sound device), the media callback of the scripts, the video element, and images from the jar, a file
 * and an HTTP server with their query transforms, the image cache and its flush.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] content; // a file of media/, the type left to the name
                try {
                    // The path without its leading slash names a resource under media/. handle()
                    // may only throw IOException, hence the wrapping.
                    content = read(exchange.getRequestURI().getPath().substring(1));
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
                exchange.sendResponseHeaders(200, content.length);
                OutputStream out = exchange.getResponseBody();
                out.write(content);
                out.close();
            }
        });
        server.start();
        // the media callback of the pages keeps the event codes in "events"
        ClientFixture.start(new String[0], new String[] {"CA/startup.js", "var greeting = ''; var events = '';"
                + "function onMedia(e, p, pos, dur) { events = events + e + ' '; }"});
        // The files the scripts open as CA/... are copied into the client's files once it has
        // started.
        for (String name : new String[] {"tune.mid", "clip.3gp", "pic.png"}) {
            Files.write(ClientFixture.appFile("CA/" + name).toPath(), read(name));
        }
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static byte[] read(String name) throws Exception {
        // Paths.get on the resource's URI works only while the test resources are plain files, not
        // packed in a jar.
        return Files.readAllBytes(Paths.get(MediaTest.class.getResource("/media/" + name).toURI()));
    }

    private static String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private static ScriptValue run(String script) {
        return Main.instance.controller.scriptEngine.evaluate(script);
    }

    /** The media events the page's callback got, once they match the pattern (5 seconds at most). */
    private static void assertEvents(String pattern) throws Exception {
        String events = null;
        // Reads events before each check and matches the whole text against the pattern.
        for (int i = 0; i < 100 && !(events = run("events;").toString()).matches(pattern); i++) {
            Thread.sleep(50);
        }
        assertTrue(events, events.matches(pattern));
    }

    @Test
    public void a_audioPlaysWithItsEvents() throws Exception {
        CommandHandler handler = Main.instance.controller.getHandler("multimedia");
        run("events = ''; multimedia.play('" + url("tune.mid") + "', 1, '', 'onMedia');");
        assertEvents("1 (0 )*7 "); // started, positions, finished after the 0.5 s tune
        for (int i = 0; i < 100 && Main.instance.controller.getHandler("multimedia") == handler; i++) {
            Thread.sleep(50); // at the end the handler lets its player go and leaves
        }
        assertNull(MultimediaHandler.getPlayer((MultimediaHandler) handler));
    }

    @Test
    public void b_audioControls() throws Exception {
        run("events = ''; multimedia.play('CA/tune.mid', 0, '', 'onMedia');"); // loops until stopped
        assertEvents("1 .*");
        Player player = MultimediaHandler.getPlayer((MultimediaHandler) Main.instance.controller.getHandler("multimedia"));
        // The tune lasts 500 ms.
        assertEquals(500, run("multimedia.getduration();").toInt());
        assertEquals(30, run("multimedia.setvolume(30); multimedia.getvolume();").toInt());
        run("multimedia.pause();");
        // A paused player is PREFETCHED and a stopped one is CLOSED.
        assertEquals(Player.PREFETCHED, player.getState());
        run("multimedia.resume(); multimedia.setposition(400);");
        assertEquals(Player.STARTED, player.getState());
        // Media time is in microseconds, so 400 ms is 400000.
        assertTrue(player.getMediaTime() >= 400000);
        run("multimedia.stop();");
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void c_mediaErrorsReachTheCallback() throws Exception {
        run("events = ''; multimedia.play('CA/none.mid', 1, '', 'onMedia');"); // a missing file
        // 6 is the event a failed play gives, with no 1 before it.
        assertEvents("6 ");
        Files.write(ClientFixture.appFile("CA/notes.txt").toPath(), "text".getBytes());
        run("events = ''; multimedia.playvideo('CA/notes.txt', 0, 0, 0, 0, 1, '', 50, 'onMedia', 0, true);");
        assertEvents("6 "); // a type no player takes
        assertFalse(MultimediaHandler.isVideoMode()); // so a video element shows no playing
    }

    @Test
    public void d_videoElement() throws Exception {
        ClientFixture.writeFile("CA/video.skml", "<page name='video'>"
                + "<video name='vid' x='10' y='20' src='CA/clip.3gp' loop='0' rotate='90' callback='onMedia'/></page>");
        run("events = '';");
        ClientFixture.navigate("next", "/CA/video.skml");
        assertEquals("video", ClientFixture.waitPage("video"));
        assertEvents("1 .*");
        assertTrue(run("ui.vid.isPlaying();").toBoolean());
        run("ui.vid.pause();");
        assertFalse(run("ui.vid.isPlaying();").toBoolean());
        run("ui.vid.resume(); ui.vid.fullscreen();");
        assertTrue(run("ui.vid.isPlaying();").toBoolean());
        assertTrue(run("ui.vid.isFullscreen();").toBoolean());
        assertEquals("176", ClientFixture.waitFor("vid", "w", "176")); // the screen's width, set by the player thread
        run("ui.vid.stop();");
        assertFalse(run("ui.vid.isPlaying();").toBoolean());
    }

    @Test
    public void e_imagesWithTransformsAndTheirCache() throws Exception {
        // pic.png is 4x2: red, green, blue, yellow over a black row
        ClientFixture.writeFile("CA/pics.skml", "<page name='pics' bgcolor='#FFFFFF'>"
                + "<image name='jar' src='media/pic.png?w=8&amp;h=4'/>"
                + "<image name='file' x='20' src='CA/pic.png?flipx=1'/>"
                + "<image name='web' x='40' src='" + url("pic.png") + "?cx=1&amp;cw=2&amp;ch=1'/>"
                + "<button name='btn' y='30' icon='CA/pic.png?flipy=1' text='B'/>"
                + "<container name='box' y='60' w='20' h='10' bgimage='CA/pic.png?rotate=1'/></page>");
        ClientFixture.navigate("next", "/CA/pics.skml");
        assertEquals("pics", ClientFixture.waitPage("pics"));
        assertEquals(8, ClientFixture.element("jar").width);
        // Point (5, 1) of the 8x4 picture is (2, 0) of the original, which is blue.
        assertEquals(0x0000FF, ClientFixture.pixel(5, 1)); // scaled to 8x4
        assertEquals(0xFFFF00, ClientFixture.pixel(20, 0)); // flipped: yellow first
        assertEquals(0x00FF00, ClientFixture.pixel(40, 0)); // cropped to green, blue
        assertEquals(1, ClientFixture.element("web").height);
        assertEquals(0xFF0000, ClientFixture.pixel(0, 31)); // the button's icon upside down
        // Turned clockwise, the 4x2 picture is 2x4. Point (3, 61) is (1, 1) of a tile, which comes
        // from column 1, row 0 of the original: green.
        assertEquals(0x00FF00, ClientFixture.pixel(3, 61)); // the container's picture turned clockwise, tiled
        Files.write(ClientFixture.appFile("CA/pic.png").toPath(), read("pic2.png")); // magenta
        // pic.png has changed on disk, but refresh still draws the cached picture until the cache
        // is flushed.
        ClientFixture.navigate("refresh");
        assertEquals(0xFFFF00, ClientFixture.pixel(20, 0)); // from the cache
        ClientFixture.navigate("flushimagecache");
        ClientFixture.navigate("refresh");
        assertEquals(0xFF00FF, ClientFixture.pixel(20, 0));
        assertEquals(0xFF00FF, ClientFixture.pixel(2, 61));
    }

    @Test
    public void f_asynchronousImagesComeLater() throws Exception {
        final Image[] loaded = new Image[1];
        ImageListener listener = new ImageListener() {
            public void onMessage(byte type, String url, Object image) {
                loaded[0] = (Image) image;
            }
        };
        Main.instance.fileUtil.synchronousImages = false;
        // With asynchronous loading, getImage gives the shared empty image at once and the
        // listener gets the picture later.
        assertSame(FileUtil.emptyImage, Main.instance.fileUtil.getImage("CA/pic.png?h=1", listener));
        for (int i = 0; i < 100 && loaded[0] == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, loaded[0].getWidth()); // h=1 keeps the aspect
        assertSame(loaded[0], Main.instance.fileUtil.getImage("CA/pic.png?h=1", listener)); // now cached
        // A missing file gives the empty image too.
        assertSame(FileUtil.emptyImage, Main.instance.fileUtil.getImage("CA/none.png", listener));
        // Set back so the later tests load images at once.
        Main.instance.fileUtil.synchronousImages = true;
    }

    @Test
    public void g_theCacheDropsTheLeastRecentlyUsed() {
        ResourceCache cache = new ResourceCache();
        // capacity is static and shared, so it is restored in finally.
        int capacity = ResourceCache.capacity;
        try {
            ResourceCache.capacity = 10;
            cache.clear();
            cache.put("a", "A", 4);
            cache.put("b", "B", 4);
            cache.get("a");
            // a was read after b, so b is the least recently used. 4 + 4 + 4 = 12 is over 10, so b
            // goes.
            cache.put("c", "C", 4);
            assertNull(cache.get("b"));
            assertEquals("A", cache.get("a"));
            cache.put("d", "D", 20); // larger than the cache: all else goes
            assertNull(cache.get("a"));
            cache.put("e", "E", 4); // and then the large one
            assertNull(cache.get("d"));
            assertEquals("E", cache.get("e"));
        } finally {
            ResourceCache.capacity = capacity;
        }
    }

    @Test
    public void h_seekPastHalfAnHour() throws Exception {
        byte[] clip = read("clip.3gp");
        clip[0x35] = 0x2D; // the duration of its mvhd box: 3000000 ms, 50 minutes
        clip[0x36] = (byte) 0xC6;
        clip[0x37] = (byte) 0xC0;
        Files.write(ClientFixture.appFile("CA/long.3gp").toPath(), clip);
        run("events = ''; multimedia.playvideo('CA/long.3gp', 0, 0, 0, 0, 1, '', 50, 'onMedia', 0, true);");
        assertEvents("1 .*");
        Player player = MultimediaHandler.getPlayer((MultimediaHandler) Main.instance.controller.getHandler("multimedia"));
        run("multimedia.setposition(2400000);"); // 40 minutes
        // 2 400 000 000 microseconds is beyond Integer.MAX_VALUE, 2 147 483 647, hence the long
        // literal.
        assertTrue(player.getMediaTime() >= 2400000000L);
        run("multimedia.stop();");
    }

    @Test
    public void i_aVideoEndsItsVideoModeAfterOtherCommands() throws Exception {
        run("events = ''; multimedia.playvideo('CA/clip.3gp', 0, 0, 0, 0, 1, '', 50, 'onMedia', 0, true);");
        assertEvents("1 .*");
        // A command in between must not keep the video mode once the clip ends.
        run("multimedia.setvolume(30);");
        assertEvents("1 .*7 .*"); // the 1 s clip ends
        // Video mode may end a moment after the event, so this waits up to 2 seconds.
        for (int i = 0; i < 40 && MultimediaHandler.isVideoMode(); i++) {
            Thread.sleep(50);
        }
        assertFalse(MultimediaHandler.isVideoMode());
    }

    @Test
    public void j_aSecondSoundEndsTheFirst() throws Exception {
        run("events = ''; multimedia.play('CA/tune.mid', 0, '', 'onMedia');"); // loops until stopped
        assertEvents("1 .*");
        Player first = MultimediaHandler.getPlayer((MultimediaHandler) Main.instance.controller.getHandler("multimedia"));
        run("events = ''; multimedia.play('CA/tune.mid', 0, '', 'onMedia');");
        // Position events from the first player may come before the second player's 1.
        assertEvents("(0 )*1 .*");
        assertEquals(Player.CLOSED, first.getState());
        run("multimedia.stop();");
    }

    @Test
    public void k_aPausedVideoTakesANewSource() throws Exception {
        ClientFixture.writeFile("CA/video2.skml", "<page name='video2'>"
                + "<video name='vid' src='CA/clip.3gp' loop='0' callback='onMedia'/></page>");
        run("events = '';");
        ClientFixture.navigate("next", "/CA/video2.skml");
        assertEquals("video2", ClientFixture.waitPage("video2"));
        assertEvents("1 .*");
        // The element's private player field is read by reflection to reach its handler.
        Field field = VideoElement.class.getDeclaredField("player");
        field.setAccessible(true);
        MultimediaHandler handler = (MultimediaHandler) field.get(ClientFixture.element("vid"));
        Player old = MultimediaHandler.getPlayer(handler);
        Files.write(ClientFixture.appFile("CA/clip2.3gp").toPath(), read("clip.3gp"));
        run("ui.vid.pause(); ui.vid.src = 'CA/clip2.3gp';");
        // Waits until the handler holds a new player, neither the old one nor none in between.
        for (int i = 0; i < 100 && (MultimediaHandler.getPlayer(handler) == old
                || MultimediaHandler.getPlayer(handler) == null); i++) {
            Thread.sleep(50);
        }
        assertEquals(Player.CLOSED, old.getState());
        assertTrue(run("ui.vid.isPlaying();").toBoolean());
        run("ui.vid.stop();");
    }

    @Test
    public void l_asynchronousImagesAfterAFailingListener() throws Exception {
        final Image[] loaded = new Image[1];
        ImageListener failing = new ImageListener() {
            public void onMessage(byte type, String url, Object image) {
                throw new IllegalStateException("the element has gone");
            }
        };
        ImageListener listener = new ImageListener() {
            public void onMessage(byte type, String url, Object image) {
                loaded[0] = (Image) image;
            }
        };
        Main.instance.fileUtil.synchronousImages = false;
        // The first listener throws, yet the second load must still reach its own listener.
        Main.instance.fileUtil.getImage("CA/pic.png?w=3", failing);
        Main.instance.fileUtil.getImage("CA/pic.png?w=5", listener);
        for (int i = 0; i < 100 && loaded[0] == null; i++) {
            Thread.sleep(50);
        }
        Main.instance.fileUtil.synchronousImages = true;
        assertEquals(5, loaded[0].getWidth());
    }
}
