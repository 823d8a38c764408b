/*
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It has only the members the game calls.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    /**
     * Runs the phone's vibrator at frequency for duration milliseconds. The emulator has no
     * vibrator, so nothing happens.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
