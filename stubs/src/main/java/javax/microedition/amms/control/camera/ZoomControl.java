package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234's ZoomControl (no registry serves JSR-234): the members the scanner's CameraController
 * calls. Zoom levels are in percent, 100 = no zoom.
 */
public interface ZoomControl extends Control {

    int getMaxDigitalZoom();

    int setDigitalZoom(int level);
}
