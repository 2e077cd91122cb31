package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (no registry serves it): the emulator has no backlight, so
 * setLights does nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
