package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for MicroEmulator's Manager (same public API; stubs.jar comes first on the class path), whose
 * createPlayer(String) returns null for every locator.
 * <ul>
 * <li>{@code capture://...}: the camera, a {@link StandInPlayer} whose VideoControl snapshots are the bytes of the
 * picture file named by the system property {@code camera.picture}; without it there is no camera
 * (MediaException).</li>
 * <li>any other locator (http, https, file, ...) is opened with Connector and its stream played as below; the
 * content type comes from the server or else from the file name extension.</li>
 * <li>createPlayer(InputStream, type): WAV, AU and MP3 go to MicroEmulator's SampledAudioPlayer and MIDI to its
 * MidiAudioPlayer, as before; sampled audio and MIDI on a machine without a sound device, other sound (audio/*: AMR,
 * 3GPP, ...), pictures (image/*) and videos (video/*) get a StandInPlayer; any other type gives null, as
 * before.</li>
 * </ul>
 * A configured camera also sets {@code video.snapshot.encodings} when the start command has not.
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    /** System property naming the picture file the camera sees. */
    public static final String CAMERA_PICTURE = "camera.picture";

    private static final PCTone tone = new PCTone();

    private static final String[] EXTENSIONS = { ".wav", "audio/x-wav", ".au", "audio/basic", ".mp3", "audio/mpeg",
            ".mid", "audio/midi", ".midi", "audio/midi", ".amr", "audio/amr", ".3gp", "video/3gpp", ".mp4",
            "video/mp4", ".mpg", "video/mpeg", ".mpeg", "video/mpeg", ".gif", "image/gif", ".png", "image/png",
            ".jpg", "image/jpeg", ".jpeg", "image/jpeg" };

    static {
        if (System.getProperty(CAMERA_PICTURE) != null && System.getProperty("video.snapshot.encodings") == null) {
            System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        }
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (locator.startsWith("capture://")) {
            String picture = System.getProperty(CAMERA_PICTURE);
            if (picture == null || locator.startsWith("capture://audio")) {
                throw new MediaException("no camera: " + locator + " (set -D" + CAMERA_PICTURE + "=<picture file>)");
            }
            return register(StandInPlayer.camera(new File(picture)));
        }
        Connection connection = Connector.open(locator, Connector.READ);
        try {
            String type = null;
            if (connection instanceof ContentConnection) {
                type = ((ContentConnection) connection).getType();
                if (type != null && type.indexOf(';') >= 0) {
                    type = type.substring(0, type.indexOf(';')).trim();
                }
            }
            String path = locator.toLowerCase();
            if (path.indexOf('?') >= 0) {
                path = path.substring(0, path.indexOf('?'));
            }
            for (int i = 0; i < EXTENSIONS.length && (type == null || type.equals("application/octet-stream")); i += 2) {
                if (path.endsWith(EXTENSIONS[i])) {
                    type = EXTENSIONS[i + 1];
                }
            }
            if (type == null) {
                throw new MediaException("unknown content type of " + locator);
            }
            InputStream in = ((javax.microedition.io.InputConnection) connection).openInputStream();
            try {
                return createPlayer(in, type);
            } finally {
                in.close();
            }
        } catch (ClassCastException e) {
            throw new MediaException("no stream at " + locator);
        } finally {
            connection.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        if (type == null) {
            throw new MediaException("content type is null");
        }
        byte[] data = readAll(stream);
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            try {
                SampledAudioPlayer player = new SampledAudioPlayer();
                player.open(new ByteArrayInputStream(data), type);
                return register(player);
            } catch (IllegalArgumentException noSoundDevice) {
                return register(new StandInPlayer(type, data, null));
            }
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(new ByteArrayInputStream(data), type);
            if (player.getState() == Player.CLOSED) { // no MIDI device: open() failed (it returns false either way)
                return register(new StandInPlayer(type, data, null));
            }
            return register(player);
        }
        if (type.startsWith("audio/") || type.startsWith("video/") || type.startsWith("image/")) {
            return register(new StandInPlayer(type, data, null));
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        tone.play(note, duration, volume);
    }

    private static Player register(Player player) {
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    static void unregister(Player player) {
        MIDletBridge.removeMediaPlayer(player);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
