/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves:
 * the phone's speaker is a device, so the calls are taken and play nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
