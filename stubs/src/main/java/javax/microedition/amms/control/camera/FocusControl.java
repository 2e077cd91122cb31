package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-234's FocusControl (no registry serves JSR-234): the members the scanner's CameraController
 * calls. setFocus(-1000) asks for automatic focus.
 */
public interface FocusControl extends Control {

    boolean isMacroSupported();

    void setMacro(boolean enable) throws MediaException;

    boolean isAutoFocusSupported();

    int setFocus(int distance) throws MediaException;
}
