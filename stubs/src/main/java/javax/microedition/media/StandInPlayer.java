package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the players a phone has and MicroEmulator lacks: the camera ({@code capture://}), pictures and
 * videos (image/*, video/*), and sound MicroEmulator cannot play (AMR, 3GPP, ...; sampled audio and MIDI on a
 * machine without a sound device). It shows and sounds nothing; it goes through the Player states, keeps the media
 * time by the clock, and posts the PlayerListener events (started, stopped, endOfMedia, volumeChanged, closed). Its
 * VideoControl gives snapshots: the camera reads the picture file anew at each snapshot, a picture player gives its
 * own bytes. The camera also has a FocusControl and a ZoomControl that take what they are given.
 */
final class StandInPlayer implements Player {

    /** Duration of a video or sound whose length cannot be read from its header. */
    private static final long DEFAULT_DURATION = 5000000L;

    private final String contentType;
    private final byte[] content;
    private final File picture;
    private final long duration;
    private final Vector listeners = new Vector();
    private final Control[] controls;

    private int state = UNREALIZED;
    private int loopCount = 1;
    private int loopsLeft;
    private long position;
    private long startedAt;
    private Thread clock;

    /** A camera whose snapshots are the bytes of the picture file. */
    static StandInPlayer camera(File picture) {
        return new StandInPlayer("image/" + (picture.getName().toLowerCase().endsWith(".png") ? "png" : "jpeg"),
                null, picture);
    }

    StandInPlayer(String contentType, byte[] content, File picture) {
        this.contentType = contentType;
        this.content = content;
        this.picture = picture;
        Vector controlList = new Vector();
        if (contentType.startsWith("video/") || contentType.startsWith("image/")) {
            int[] size = sourceSize(picture != null ? readPicture() : content);
            controlList.addElement(new Video(size[0], size[1]));
        }
        if (picture != null) {
            controlList.addElement(new Focus());
            controlList.addElement(new Zoom());
        } else {
            controlList.addElement(new Volume());
        }
        controls = new Control[controlList.size()];
        controlList.copyInto(controls);
        duration = picture != null || contentType.startsWith("image/") ? TIME_UNKNOWN : readDuration();
    }

    private byte[] readPicture() {
        try {
            InputStream in = new FileInputStream(picture);
            try {
                return Manager.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Width and height of a picture; QCIF (176x144) for content ImageIO cannot read. */
    private static int[] sourceSize(byte[] data) {
        try {
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return new int[] { image.getWidth(), image.getHeight() };
        } catch (Exception e) {
            return new int[] { 176, 144 };
        }
    }

    /** Duration in microseconds: from a WAV header, a MIDI sequence, or an MP4/3GP "mvhd" box, else DEFAULT_DURATION. */
    private long readDuration() {
        try {
            if (contentType.equals("audio/midi")) {
                return MidiSystem.getSequence(new ByteArrayInputStream(content)).getMicrosecondLength();
            }
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(content));
            if (audio.getFrameLength() > 0) {
                return (long) (audio.getFrameLength() * 1000000.0 / audio.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            // not sampled audio
        }
        for (int i = 4; content != null && i + 28 < content.length; i++) {
            if (content[i] == 'm' && content[i + 1] == 'v' && content[i + 2] == 'h' && content[i + 3] == 'd') {
                boolean wide = content[i + 4] == 1;
                long scale = bigEndian(i + (wide ? 24 : 16), 4);
                long units = bigEndian(i + (wide ? 28 : 20), wide ? 8 : 4);
                if (scale > 0) {
                    return units * 1000000L / scale;
                }
            }
        }
        return DEFAULT_DURATION;
    }

    private long bigEndian(int offset, int count) {
        long value = 0;
        for (int i = 0; i < count && offset + i < content.length; i++) {
            value = (value << 8) | (content[offset + i] & 0xFF);
        }
        return value;
    }

    private void post(String event, Object data) {
        Vector copy;
        synchronized (listeners) {
            copy = (Vector) listeners.clone();
        }
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis() * 1000 - position;
            if (loopsLeft == 0) {
                loopsLeft = loopCount;
            }
            if (duration != TIME_UNKNOWN) {
                clock = new Thread() {
                    public void run() {
                        runClock(this);
                    }
                };
                clock.start();
            }
        }
        post(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    /** Waits for the end of the media, then loops or stops there. */
    private void runClock(Thread self) {
        while (true) {
            synchronized (this) {
                long left;
                while (clock == self && (left = duration - getMediaTime()) > 0) {
                    try {
                        wait(left / 1000 + 1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (clock != self) {
                    return;
                }
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                startedAt = System.currentTimeMillis() * 1000;
                if (loopsLeft == 0) {
                    clock = null;
                    state = PREFETCHED;
                    position = 0;
                }
            }
            post(PlayerListener.END_OF_MEDIA, new Long(duration));
            if (clock != self) {
                return;
            }
        }
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            position = getMediaTime();
            state = PREFETCHED;
            clock = null;
            notifyAll();
        }
        post(PlayerListener.STOPPED, new Long(position));
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
            // stop() of this player throws none
        }
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        deallocate();
        synchronized (this) {
            state = CLOSED;
        }
        Manager.unregister(this);
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is unrealized");
        }
        if (duration == TIME_UNKNOWN) {
            throw new MediaException("media time cannot be set");
        }
        position = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis() * 1000 - position;
        notifyAll();
        return position;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) {
            long elapsed = System.currentTimeMillis() * 1000 - startedAt;
            return duration == TIME_UNKNOWN ? elapsed : Math.min(elapsed, duration);
        }
        return position;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        if (count == 0 || state == STARTED) {
            throw count == 0 ? new IllegalArgumentException("loop count 0")
                    : new IllegalStateException("player is started");
        }
        loopCount = count;
        loopsLeft = 0;
    }

    public void addPlayerListener(PlayerListener playerListener) {
        if (playerListener != null) {
            listeners.addElement(playerListener);
        }
    }

    public void removePlayerListener(PlayerListener playerListener) {
        listeners.removeElement(playerListener);
    }

    public Control[] getControls() {
        return controls.clone();
    }

    /** The control of that name; the package may be left out, as the MIDlets do. */
    public Control getControl(String controlType) {
        // Only the simple name is compared, so a control of any package matches. MMAPI assumes
        // javax.microedition.media.control when no package is given.
        String name = controlType.substring(controlType.lastIndexOf('.') + 1);
        for (int i = 0; i < controls.length; i++) {
            Class[] types = controls[i].getClass().getInterfaces();
            for (int t = 0; t < types.length; t++) {
                String type = types[t].getName();
                if (type.substring(type.lastIndexOf('.') + 1).equals(name)) {
                    return controls[i];
                }
            }
        }
        return null;
    }

    /** The video of the player: it keeps the display settings and gives snapshots. */
    private final class Video implements VideoControl {
        private final int sourceWidth;
        private final int sourceHeight;
        private int x, y, width, height;
        private boolean fullScreen;
        private Canvas canvas;

        Video(int sourceWidth, int sourceHeight) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.width = sourceWidth;
            this.height = sourceHeight;
        }

        /**
         * Only USE_DIRECT_VIDEO on a Canvas is taken here, and it may be called again. MMAPI also
         * defines USE_GUI_PRIMITIVE and throws IllegalStateException on a second successful call.
         */
        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("display mode " + mode + " is not supported");
            }
            canvas = (Canvas) arg;
            return null;
        }

        private void checkMode() {
            if (canvas == null) {
                throw new IllegalStateException("initDisplayMode not called");
            }
        }

        public void setDisplayLocation(int x, int y) {
            checkMode();
            this.x = x;
            this.y = y;
        }

        public int getDisplayX() {
            return x;
        }

        public int getDisplayY() {
            return y;
        }

        /**
         * Nothing is drawn, so this changes nothing; in MMAPI it shows or hides the video.
         */
        public void setVisible(boolean visible) {
            checkMode();
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            checkMode();
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("size " + width + "x" + height);
            }
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
            checkMode();
            fullScreen = fullScreenMode;
        }

        public int getSourceWidth() {
            return sourceWidth;
        }

        public int getSourceHeight() {
            return sourceHeight;
        }

        public int getDisplayWidth() {
            return fullScreen ? canvas.getWidth() : width;
        }

        public int getDisplayHeight() {
            return fullScreen ? canvas.getHeight() : height;
        }

        /** The picture bytes as they are in the file or stream; the requested encoding is not applied. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            checkMode();
            byte[] data = picture != null ? readPicture() : content;
            if (data == null) {
                throw new MediaException("no picture in " + picture);
            }
            if (picture == null && !contentType.startsWith("image/")) {
                throw new MediaException("no snapshot of " + contentType);
            }
            return data;
        }
    }

    /** Focus of the camera: macro and automatic focus are supported and change nothing. */
    private static final class Focus implements FocusControl {

        public boolean isMacroSupported() {
            return true;
        }

        public void setMacro(boolean enable) {
        }

        public boolean isAutoFocusSupported() {
            return true;
        }

        public int setFocus(int distance) {
            return distance;
        }
    }

    /** Digital zoom of the camera, 100 (none) to 400 percent; the picture is not zoomed. */
    private static final class Zoom implements ZoomControl {
        private int level = 100;

        public int getMaxDigitalZoom() {
            return 400;
        }

        public int setDigitalZoom(int level) {
            this.level = Math.max(100, Math.min(level, 400));
            return this.level;
        }
    }

    /** Volume of a stand-in player: kept, posted as volumeChanged. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            int clamped = Math.max(0, Math.min(level, 100));
            if (clamped != this.level) {
                this.level = clamped;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }
}
