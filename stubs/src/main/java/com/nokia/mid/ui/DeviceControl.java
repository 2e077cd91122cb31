package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (no registry serves it): the emulator has no backlight, so
 * setLights only remembers the level it was given.
 */
public class DeviceControl {

    /** Last level (0-100) given to setLights. */
    public static int lightLevel = 100;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
