/*
 * Starts a screen capture through MediaProjection on the legacy V2 path and releases it again.
 * start returns early unless the mode is V2, no recorded reason rules video out, the device is
 * below Android 10 and the controller already holds a consent result. Only then does it mark the
 * shared ScreenCapture active and start projection before capture. stop releases the controller
 * only when start got that far, so calling it after an early return does nothing.
 */
package app.capture;

import android.os.Build;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;

/**
 * The start path when no pixel engine is selected: V2 without the foreground service, None, or
 * after consent was refused. Below Android 10 a projection needs no foreground service, so a
 * grant still held is used directly; otherwise there is no video, and the stop-time probe
 * supplies the screenshot.
 */
final class ProjectionEngine {
    private final ScreenCapture capture;
    private boolean started;

    /**
     * Built before ScreenCapture has its lock and controller, so both are read later.
     */
    ProjectionEngine(ScreenCapture capture) {
        this.capture = capture;
    }

    void start() {
        JalvibexCore core = JalvibexCore.getInstance();
        NoVideoReason reason = core.getNoVideoReason();
        ProjectionController controller = capture.getProjectionController();
        if (core.getVideoMode() != InternalVideoMode.V2
                || reason == NoVideoReason.UserDisabled
                || reason == NoVideoReason.MediaProjectionUnsupported
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || !controller.hasPermissionResult()) {
            return;
        }

        // Marked active before the controller starts, so the shared ScreenCapture already counts
        // as capturing while projection and capture come up.
        capture.active = true;
        controller.startProjection();
        controller.startCapture();
        started = true;
    }

    void stop() {
        if (started) {
            started = false;
            capture.getProjectionController().release();
        }
    }
}
