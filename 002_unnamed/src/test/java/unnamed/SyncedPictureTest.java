package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A picture replaced by a sync, with the JAD as shipped (SyncWithTemp false: the files are stored in place),
 * against the SK server stand-in.
 */
public class SyncedPictureTest {

    @Test
    public void aPageShowsThePictureOfTheLastSync() throws Exception {
        File folder = Files.createTempDirectory(Files.createDirectories(Paths.get(System.getProperty("user.home"))),
                "sk-content").toFile();
        // The server's picture is 30 wide and the client's own is 20, so the width tells which
        // file the page shows.
        picture(30, new File(folder, "CH/news/pic.png"));
        HttpServer standIn = server.LocalServer.start(0, folder);
        ClientFixture.start(new String[] {"SKServer", "http://127.0.0.1:" + standIn.getAddress().getPort()},
                new String[] {"CA/pic.skml", "<page name='picture'><label name='status' w='100' h='12'/>"
                        + "<image name='pic' y='14' src='/CH/news/pic.png'/></page>"});
        // Written after the start, into the client's files, as the shipped content.
        picture(20, ClientFixture.appFile("CH/news/pic.png"));
        ClientFixture.navigate("next", "/CA/pic.skml");
        // 20 wide before any sync: the page shows the client's picture.
        assertEquals("20", ClientFixture.waitFor("pic", "w", "20"));
        // The status label shows each event name, and done ends the sync.
        ScriptEngine.getInstance().evaluate("function cb(e, n, total, t) { ui.status.text = e; }"
                + " sync.grabpackage('news', 'cb');");
        assertEquals("done", ClientFixture.waitFor("status", "text", "done"));
        // The refresh reloads the page, so the image is read again from the stored file.
        ClientFixture.navigate("refresh");
        assertEquals("30", ClientFixture.waitFor("pic", "w", "30"));
        standIn.stop(0);
    }

    /** Writes a PNG picture of the given width. */
    private static void picture(int width, File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", file);
    }
}
