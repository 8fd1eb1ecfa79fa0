/*
 * Public video capture modes, None first, mirrored one-for-one by InternalVideoMode.
 */
package com.jalvibex.library.data;

// The order is a contract: an Integer option indexes values(), so index n is Vn. UnityOpenGl: a
// Unity host pushes its GL readbacks through ScreenCapture.submitFrame.
public enum VideoMode {
    None, V1, V2, V3, V4, UnityOpenGl
}
