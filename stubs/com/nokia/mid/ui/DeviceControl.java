/*
 * Stand-in for the Nokia UI API's DeviceControl, which drives the phone's display lights and
 * vibra motor. The emulator has neither, so this keeps the last settings where a test can read
 * them, and rejects the values the phone rejects.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lightLevel;
    public static int vibraFrequency;
    public static long vibraDuration;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("light level " + level);
        }
        lightLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        if (freq < 0 || freq > 100 || duration < 0) {
            throw new IllegalArgumentException("vibra " + freq + " for " + duration);
        }
        vibraFrequency = freq;
        vibraDuration = duration;
    }
}
