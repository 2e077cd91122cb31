package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl (MicroEmulator has only the MIDP 2.0 media subset): the members the
 * MIDlets call. The camera and the video stand-ins of {@link javax.microedition.media.Manager} implement it.
 */
public interface VideoControl extends Control {

    /** Display mode that draws the video straight into a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    /**
     * JSR-135's other mode, USE_GUI_PRIMITIVE (0), is not declared in this stub.
     */
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
