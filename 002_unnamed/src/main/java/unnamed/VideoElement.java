/*
 * VideoElement is a UI element that drives video playback through a MultimediaHandler created with
 * it and given a back-reference. Script attributes and commands update the element's fields and
 * push changes straight to the player. startPlayback packs every setting into one positional
 * "playvideo" command. After each size or layout pass, syncPlayerGeometry copies the element's
 * absolute position and size to the player.
 */
package unnamed;

import com.sk.jclient.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

public final class VideoElement extends UiComponent {

    /**
     * These fields keep the last values set by script and are read when startPlayback builds the
     * play command.
     */
    private String src = null;
    private String contentType = null;
    private int volume = 50;
    private int loop = 1;
    private String callback = null;
    private boolean autostart = true;

    private MultimediaHandler player = null;

    private int rotation = 0;

    public VideoElement() {
        player = new MultimediaHandler();
        player.videoElement = this;
    }

    /**
     * The background is painted only while the player is not paused.
     */
    public final void paintContent(final Graphics g, final int x0, final int y0) {
        if (this.player == null || !this.player.paused) {
            this.paintBackground(g, x0, y0);
        }
    }

    public final boolean handleKey(final int keyCode) {
        return false;
    }

    /**
     * Playback starts as soon as parsing finishes, unless "autostart" was set to false.
     */
    public final Element finishParsing() {
        if (this.autostart) {
            this.startPlayback();
        }

        return this;
    }

    /**
     * A paused player is resumed instead of restarted, and the stop, command and relayout below
     * are skipped. For a full start, stopPlayback runs first and dispatches event 121. The
     * parameters are positional: src, absolute x and y, width, height, loop, contentType, volume,
     * callback, rotation and the visibility flag. Absolute x is the element's x plus the
     * container's absolute x, so x = 10 inside a container at 20 gives 30.
     */
    private void startPlayback() {
        if (this.player != null && this.player.paused) {
            this.setPlaying(true);
            return;
        }

        this.stopPlayback();

        final ScriptValue[] videoParams = new ScriptValue[11];

        int offsetX = 0;
        int offsetY = 0;

        if (this.container != null) {
            offsetX = this.container.getAbsoluteX();
            offsetY = this.container.getAbsoluteY();
        }

        videoParams[0] = new ScriptValue(this.src);
        videoParams[1] = new ScriptValue(this.x + offsetX);
        videoParams[2] = new ScriptValue(this.y + offsetY);
        videoParams[3] = new ScriptValue(this.width);
        videoParams[4] = new ScriptValue(this.height);
        videoParams[5] = new ScriptValue(this.loop);
        videoParams[6] = new ScriptValue(this.contentType);
        videoParams[7] = new ScriptValue(this.volume);
        videoParams[8] = new ScriptValue(this.callback);
        videoParams[9] = new ScriptValue(this.rotation);
        videoParams[10] = new ScriptValue((this.styleFlags & 0x400000) != 0);

        final ScriptCommand playvideo = new ScriptCommand("multimedia", "playvideo", videoParams);
        this.player.execute(playvideo, Main.instance.controller);

        // The container is resized and laid out again after the player is configured.
        if (this.container != null) {
            this.container.resolveSize();
            this.container.layoutRelative();
        }
    }

    private void stopPlayback() {
    	player.stop();
        this.dispatchEvent((byte) 121, null);
    }

    private void setPlaying(final boolean state) {
    	player.setPlaying(state);
    }

    private void enterFullscreen() {
        if (this.player != null) {
            this.player.toggleFullScreen();
        }
    }

    private boolean isFullscreen() {
        if (this.player != null) {
            return this.player.fullScreen;
        } else {
            return false;
        }
    }

    private boolean isPlaying() {
        if (this.player != null) {
            return MultimediaHandler.isVideoMode() && !player.paused;
        } else {
            return false;
        }
    }

    /**
     * Each recognized name is applied to the element and, where relevant, pushed to the player,
     * and true is returned. Unrecognized names return false. For "x" and "y" the player gets the
     * element's own coordinate without the container offset; the absolute value arrives at the
     * next layout through syncPlayerGeometry.
     */
    public final boolean applyCustomAttribute(final String name, final ScriptValue value) {
        if ("visible".equals(name)) {
            // style flag 0x400000 marks the video as visible
            if (value.toBoolean()) {
                this.styleFlags |= 0x400000;
                this.player.setVisible(true);
            } else {
                // -4194305 is the bitwise complement of 0x400000, so only the visibility bit is
                // cleared.
                this.styleFlags &= -4194305;
                this.player.setVisible(false);
            }
            return true;
        }
        if ("x".equals(name)) {
            this.setX(value);
            this.player.setDisplayX(this.x);
            return true;
        }
        if ("y".equals(name)) {
            this.setY(value);
            this.player.setDisplayY(this.y);
            return true;
        }
        if ("h".equals(name)) {
            // Setting the height marks the size as resolved, and setting the width marks it as
            // specified.
            this.sizeResolved = true;
            super.setHeight(value);
            this.player.setDisplayHeight(this.height);
            return true;
        }
        if ("w".equals(name)) {
            this.widthSpecified = true;
            this.setWidth(value);
            this.player.setDisplayWidth(this.width);
            return true;
        }
        if ("volume".equals(name)) {
            this.volume = value.toInt();
            this.applyVolume();
            return true;
        }
        if ("src".equals(name)) {
            this.src = value.toString();
            if (MultimediaHandler.isVideoMode()) {
                // Clearing paused first makes startPlayback do a full restart with the new source
                // instead of only resuming. Outside video mode the new value is stored and used at
                // the next start.
                player.paused = false;
                this.startPlayback();
            }
            return true;
        }
        if ("contentType".equals(name)) {
            this.contentType = value.toString();
            if (MultimediaHandler.isVideoMode()) {
                player.paused = false;
                this.startPlayback();
            }
            return true;
        }
        if ("callback".equals(name)) {
            this.callback = value.toString();
            return true;
        }
        if ("loop".equals(name)) {
            this.loop = value.toInt();
            return true;
        }
        if ("rotate".equals(name)) {
            this.rotation = value.toInt();
            player.rotation = this.rotation;
            return true;
        }
        if ("autostart".equals(name)) {
            this.autostart = value.toBoolean();
            return true;
        }
        if ("bordercolor".equals(name)) {
            // The name is reported as unknown but still claimed by returning true.
            super.reportUnknownAttribute(name);
            return true;
        }
        return false;
    }

    /**
     * Width and height are read back from the player, not from the element's fields. Unlisted
     * names return null without asking the superclass.
     */
    public final ScriptValue getCustomAttribute(final String name) {
        if ("volume".equals(name)) {
            return new ScriptValue(this.volume);
        }
        if ("src".equals(name)) {
            return new ScriptValue(this.src);
        }
        if ("contentType".equals(name)) {
            return new ScriptValue(this.contentType);
        }
        if ("w".equals(name)) {
            return new ScriptValue(player.getDisplayWidth());
        }
        if ("h".equals(name)) {
            return new ScriptValue(player.getDisplayHeight());
        }
        if ("autostart".equals(name)) {
            return new ScriptValue(this.autostart);
        }
        return null;
    }

    /**
     * Query commands place their answer in c.result as TRUE or FALSE. Any command not handled here
     * goes to the superclass.
     */
    public final void execute(final ScriptCommand c) {
        if ("play".equals(c.name)) {
            this.startPlayback();
            return;
        }
        if ("pause".equals(c.name)) {
            this.setPlaying(false);
            return;
        }
        if ("resume".equals(c.name)) {
            this.setPlaying(true);
            return;
        }
        if ("stop".equals(c.name)) {
            this.stopPlayback();
            return;
        }
        if ("fullscreen".equals(c.name)) {
            this.enterFullscreen();
            return;
        }
        if ("isFullscreen".equals(c.name)) {
            if (isFullscreen()) {
                c.result = ScriptValue.TRUE;
            } else {
                c.result = ScriptValue.FALSE;
            }
            return;
        }
        if ("isPlaying".equals(c.name)) {
            if (isPlaying()) {
                c.result = ScriptValue.TRUE;
            } else {
                c.result = ScriptValue.FALSE;
            }
            return;
        }
        super.execute(c);
    }

    /**
     * Nothing happens when the player offers no volume control. A volume from 0 to 100 is applied
     * and unmuted. Any other value, such as 150, sets level 50 and unmutes.
     */
    private void applyVolume() {
        final VolumeControl vc = this.player.getVolumeControl();

        if (vc != null) {
            if (this.volume <= 100 && this.volume >= 0) {
                vc.setLevel(this.volume);
                vc.setMute(false);
            } else if (this.volume == 0) {
                vc.setLevel(0);
                vc.setMute(true);
            } else {
                vc.setLevel(50);
                vc.setMute(false);
            }
        }
    }

    public final String getTypeName() {
        return "Video";
    }

    public final void setWidth(final ScriptValue v) {
        super.setWidth(v);
    }

    public final void setHeight(final ScriptValue v) {
        super.setHeight(v);
    }

    /**
     * Both layout passes are followed by a geometry sync so the video area tracks the element
     * after the superclass moves or resizes it.
     */
    public final void layoutRelative() {
        super.layoutRelative();
        this.syncPlayerGeometry();
    }

    public final void resolveSize() {
        super.resolveSize();
        this.syncPlayerGeometry();
    }

    /**
     * Position is made absolute by adding the container's absolute origin, with zero offset when
     * there is no container. Size is passed through unchanged.
     */
    private void syncPlayerGeometry() {
        int offsetX = 0;
        int offsetY = 0;

        if (this.container != null) {
            offsetX = this.container.getAbsoluteX();
            offsetY = this.container.getAbsoluteY();
        }

        this.player.setDisplayX(this.x + offsetX);
        this.player.setDisplayY(this.y + offsetY);
        this.player.setDisplayHeight(this.height);
        this.player.setDisplayWidth(this.width);
    }
}
