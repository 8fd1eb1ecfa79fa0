/*
 * Turns a MediaProjection consent into a mirrored virtual display whose frames arrive in an
 * ImageReader and go to the frame callback at most once per frame period. The calls must come in
 * order: setPermissionResult, then startProjection, which spends the consent, then startCapture,
 * which sizes the reader and display from the video frame size. release tears down the display,
 * the reader and the projection in that order, and also runs when the system stops the projection.
 * Every state change is synchronized on the controller, and images are handled on handler.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;

import common.PixelSize;
import frame.FrameGeometry;
import frame.FrameMetadata;
import utils.Logger;

/**
 * V2: the screen through MediaProjection into an ImageReader. The user's consent arrives through
 * setPermissionResult; from Android 10 the projection must be started while the mediaProjection
 * foreground service runs (MediaProjectionService).
 */
public class ProjectionController {
    private static final String TAG = "ProjectionController";
    private final FrameCallback callback;
    private final Handler handler;
    private final FrameMetadata metadata = new FrameMetadata();
    /**
     * resultData is cleared once the consent is spent; resultCode keeps its value.
     */
    private int resultCode;
    private Intent resultData;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private ByteBuffer buffer;
    /**
     * Only read and written in onImage, on handler's thread.
     */
    private long lastFrameTime;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // Revoked by the user or the system; a new start needs a new consent.
            Logger.info(TAG, "MediaProjection stopped", true);
            release();
        }
    };

    public ProjectionController(FrameCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public synchronized void setPermissionResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    /**
     * Whether a consent is held, so the service can tell a fresh start from one after a grant.
     */
    public synchronized boolean hasPermissionResult() {
        // Stays true while a projection runs, even though startProjection has already cleared
        // resultData.
        return projection != null || (resultCode == Activity.RESULT_OK && resultData != null);
    }

    /**
     * Reuses a running projection (after a pause); otherwise spends the held consent, which
     * Android 14 allows only once.
     */
    public synchronized void startProjection() {
        // Does nothing while a projection runs, and nothing when no consent is held.
        if (projection != null || resultData == null) {
            return;
        }
        Application app = JalvibexCore.getInstance().getApplication();
        MediaProjectionManager manager =
                (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, resultData);
        // Cleared before the null check, so a failed getMediaProjection still uses up the consent.
        resultData = null;
        if (projection != null) {
            // Android 14 requires the callback before the virtual display is created.
            projection.registerCallback(projectionCallback, handler);
        }
    }

    public synchronized void startCapture() {
        // Needs a running projection, and creates the display only once: a second call while the
        // display exists returns.
        if (projection == null || display != null) {
            return;
        }
        JalvibexCore core = JalvibexCore.getInstance();
        Application app = core.getApplication();
        PixelSize size = core.getDeviceInfo().getFrameSize(app, CaptureMode.Video);
        final int width = size.getWidth();
        final int height = size.getHeight();
        // The reader holds at most two images; RGBA_8888 gives one plane with 4 bytes per pixel.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader r) {
                onImage(r);
            }
        }, handler);
        // AUTO_MIRROR makes the display show the main screen's content. The display draws into the
        // reader's surface, and its callbacks run on handler.
        display = projection.createVirtualDisplay("jalvibex", width, height,
                app.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    /**
     * Ends the capture and the projection. The held consent is gone with it.
     */
    public synchronized void release() {
        // The display is released first, while the reader surface it draws into is still open.
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (projection != null) {
            // Unregistering before stop means this stop doesn't call onStop, which would run
            // release again.
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
    }

    /**
     * Runs on handler. Images arrive at the display's rate; at most one per frame period is sent.
     */
    private void onImage(ImageReader r) {
        Image image;
        try {
            // acquireLatestImage drops older queued images and returns only the newest.
            image = r.acquireLatestImage();
        } catch (Exception e) {
            Logger.error(TAG, "acquireLatestImage failed", e);
            return;
        }
        if (image == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // With a period of 100 ms, for example, an image that comes 60 ms after the last sent
            // one is closed unsent.
            if (now - lastFrameTime < ScheduleArgs.getDelay(null)) {
                return;
            }
            lastFrameTime = now;

            Image.Plane plane = image.getPlanes()[0];
            int height = image.getHeight();
            // Size is row stride times height, padding included: 1080 pixels with a row stride of
            // 4352 over 1920 rows needs 8 355 840 bytes.
            int size = plane.getRowStride() * height;
            if (buffer == null || buffer.capacity() != size) {
                buffer = ByteBuffer.allocateDirect(size);
            }
            // The plane may end without the last row's padding.
            ByteBuffer src = plane.getBuffer();
            src.rewind();
            buffer.clear();
            // Caps a plane that is longer than size, so put can't overflow buffer.
            if (src.remaining() > size) {
                src.limit(size);
            }
            buffer.put(src);
            buffer.rewind();

            JalvibexCore core = JalvibexCore.getInstance();
            Application app = core.getApplication();
            DeviceInfoProvider info = core.getDeviceInfo();
            metadata.refresh(core);
            callback.onFrame(buffer,
                    new FrameGeometry(image.getWidth(), height, plane.getPixelStride(), plane.getRowStride()),
                    metadata, now, false, info.getDisplayOrientation(app), info.getDisplaySize(app));
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Projection frame failed", e);
        } finally {
            // Closed in finally, the throttled early return included, so the reader's two slots
            // never stay full.
            image.close();
        }
    }
}
