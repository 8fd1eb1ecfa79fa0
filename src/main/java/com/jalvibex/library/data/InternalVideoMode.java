/*
 * The SDK's internal copy of VideoMode, with the same constants.
 */
package com.jalvibex.library.data;

public enum InternalVideoMode {
    None, V1, V2, V3, V4, UnityOpenGl;

    public boolean hasVideo() {
        return this != None;
    }

    // Same-named constant; null stays null.
    public static InternalVideoMode getByVideoMode(VideoMode mode) {
        // valueOf throws IllegalArgumentException if a VideoMode name has no twin here.
        return mode == null ? null : valueOf(mode.name());
    }
}
