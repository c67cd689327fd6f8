package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control, which no registry serves. The emulator has no
 * backlight, so setting the lights does nothing. A phone brings the real class.
 */
public final class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
