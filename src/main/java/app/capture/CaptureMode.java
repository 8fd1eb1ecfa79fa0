/*
 * Selects which frame size and schedule a capture uses.
 */
package app.capture;

/**
 * Video is the running capture chain; SingleFrame is one synchronous frame (the stop-time probe
 * and the screenshot it leaves).
 */
public enum CaptureMode {
    Video,
    SingleFrame
}
