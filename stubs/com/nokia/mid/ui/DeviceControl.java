/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves:
 * the phone's backlight is a device, so the call is taken and does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
