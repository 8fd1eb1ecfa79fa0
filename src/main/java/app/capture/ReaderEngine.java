/*
 * Turns native pixel addresses pushed by a plugin into FrameEngine submissions. start only resets
 * the base engine's state, and each image is wrapped and submitted only while the base engine
 * reports ready.
 */
package app.capture;

import android.os.Handler;

import com.jalvibex.library.encode.mediacodec.VideoUtilities;

/**
 * V4: a native plugin pushes the address of its RGBA or BGRA pixels through
 * ScreenCapture.submitImage. The address is read through the native library; everything after
 * that is FrameEngine's path (submit), which a JVM test can drive with a plain buffer.
 */
final class ReaderEngine extends FrameEngine {
    ReaderEngine(FrameCallback callback, Handler handler, ScreenCapture capture) {
        super(callback, handler, capture);
    }

    void start() {
        reset();
    }

    /**
     * The address is valid only during this call, so the pixels are copied before it returns.
     */
    void submitImage(long bufferAddr, int width, int height, long timestamp, boolean isRGBA) {
        // When the engine is not ready the image is dropped with no copy and no error.
        if (isReady()) {
            // Four bytes per pixel are assumed, so a 100x50 frame wraps 20000 bytes; the flag
            // passed on is the inverse of isRGBA, true for BGRA input.
            submit(VideoUtilities.wrapAddress(bufferAddr, width * height * 4), width, height, 4, timestamp, !isRGBA);
        }
    }
}
