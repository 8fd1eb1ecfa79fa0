/*
 * Fixed capture rates, each with its frames per second.
 */
package com.jalvibex.library.data;

public enum FrameRate {
    Low(2), Medium(5), High(10);

    // Frames per second.
    private final int fps;

    FrameRate(int fps) {
        this.fps = fps;
    }

    public static FrameRate fromIntValue(int value) {
        for (FrameRate r : values()) {
            if (r.fps == value) return r;
        }
        return null;
    }

    public static long getFrameDurationMs(FrameRate rate, long defaultMs) {
        // Integer division: High gives 100 ms, Medium 200, Low 500; a null rate returns the
        // caller's default.
        return rate == null ? defaultMs : 1000 / rate.fps;
    }
}
