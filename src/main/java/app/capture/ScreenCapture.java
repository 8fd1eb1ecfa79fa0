/*
 * Runs screen recording as a process-wide singleton. A capture engine, chosen from the video mode
 * in start() or after the projection permission result in handleActivityResult(), feeds frames
 * into one FrameCallback while holding the lock shared with JalvibexCore. The callback rolls
 * recording into a new fragment once the fragment duration has passed. It then lets FrameSkipper
 * and the privacy query choose between encoding real pixels, a masked copy, a zero-filled
 * placeholder, or nothing. FrameSkipper keeps one pending frame and flushes it from the handler
 * thread later. stop() finishes the encoder, writes the last fragment's duration and may take one
 * single-frame probe.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.VideoRecorderConfig;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.resourcestore.ResourceGeneration;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.service.MediaProjectionService;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.StringUtils;

import encoder.VideoEncoder;
import monitor.AppStateMonitor;
import tracking.ActivityCallbacks;
import privacy.PrivacyQuery;
import privacy.PrivacyRegion;
import privacy.PrivacyResult;
import privacy.PrivacySnapshot;
import frame.FrameBuffer;
import frame.FrameGeometry;
import frame.FrameMetadata;
import strategy.ActivityTrackingStrategy;
import strategy.ForegroundStrategy;
import strategy.ActivityStrategy;
import strategy.DialogStrategy;
import strategy.KeyboardStrategy;
import strategy.PrivacyStrategy;
import strategy.ScrollStrategy;
import strategy.SkipStrategy;
import strategy.TransitionStrategy;
import strategy.VideoOnlyStrategy;
import strategy.WindowStateStrategy;
import utils.CollectionUtils;
import common.FileUtils;
import utils.Logger;
import common.PixelSize;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Captures screenshots and video.
 */
public class ScreenCapture {

    /**
     * Notified from start() with false after a non-service engine starts. handleActivityResult()
     * notifies it with true only on MEDIA_PROJECTION_INIT_SUCCESS, and with false otherwise.
     */
    public interface StateListener {
        void onVideoStateChanged(boolean newState);
    }

    static final String TAG = "h";
    /**
     * The constructor compares the lower-cased Build.MODEL against this list. A match sets
     * lowPerformanceDevice, which makes the frame callback open the first fragment but encode
     * nothing for a session's first frame.
     */
    private static final ArrayList<String> UNSUPPORTED_MODELS = new ArrayList<String>(Arrays.asList(
            "moto g play"
    ));

    /**
     * Taken from JalvibexCore rather than created here, so the core's own locked sections exclude
     * the frame callback, the fragment rollover in the skipped-frame flush, start() and stop(). It
     * is reentrant, which lets processFrame run the flush runnable inline while the callback
     * already holds it.
     */
    final ReentrantLock lock;
    private final ProjectionEngine projectionEngine;
    /**
     * Bound to the single HandlerThread started in the constructor. Engines receive it, and the
     * fragment tick, skipped-frame flushes and strategy checks are posted to it, so those
     * runnables never overlap one another.
     */
    private final Handler  handler;
    private final Runnable frameTickRunnable = new FrameTickRunnable(this);
    /**
     * Set only when handleActivityResult() sees MEDIA_PROJECTION_INIT_SUCCESS, and cleared by
     * stop(). It selects which NoVideoReason rule isUsingMuxer() applies, and its negation is
     * passed to the privacy query.
     */
    private       boolean  sessionStarted;
    /**
     * Consumed and reset to false by removeStaleFragments(), and also by
     * setRemoveExistingFragments() when a restart timestamp is pending.
     */
    private volatile boolean removeExistingFragments;
    /**
     * While false, the frame callback and the skipped-frame flush return without doing anything.
     * Each start*Engine method and the INIT_SUCCESS path set it; stop() clears it.
     */
    boolean active;
    /**
     * Guarded by stateLock. setHasFrame() writes it and isAppInBackgroundState() returns it.
     */
    private boolean frameReady;
    /**
     * Holds the current fragment path only while isUsingMuxer() is true. Otherwise it is null and
     * the encoder keeps the path, so updateVideoInfoItem() uses it only as a fallback.
     */
    private volatile String  outputPath;
    /**
     * Scratch array of left, right, top, bottom values for each merged privacy rectangle. It is
     * copied into intBuffer before masking.
     */
    private int[]         rectCoords;
    /**
     * Capacity of the first non-null frame buffer after stop() reset it to 0. initializeEncoder()
     * hands it to the encoder's init.
     */
    private int           bufferCapacity;
    /**
     * Geometry of the newest frame, written by the callback before any fragment rollover.
     * initializeEncoder() and encodeAndSend() read it, so both need at least one frame to have
     * arrived.
     */
    private FrameGeometry frameSize;
    /**
     * Zero-filled direct buffer that encodeAndSend() encodes in place of real pixels. It is
     * created lazily and dropped by stop().
     */
    private ByteBuffer frameBuffer;
    /**
     * Source pixels for getLastFrame(). It is replaced only through setLastFrameBuffer(), which
     * also drops lastBitmap, and both are guarded by bufferLock.
     */
    private FrameBuffer lastFrameBuffer;
    /**
     * Cropped bitmap decoded from lastFrameBuffer. getLastFrame() returns it again while its size
     * matches the crop computed for the current buffer.
     */
    private Bitmap lastBitmap;
    private final        Object      bufferLock = new Object();
    private final        Object      stateLock  = new Object();
    /**
     * Reused for each frame by processPrivacyFrame(). It is cleared before refilling and holds
     * only non-empty rectangles.
     */
    private final        List<Rect>  privacyRects = new ArrayList<>();
    private static ScreenCapture instance;

    private final ProjectionController projectionController;
    private StateListener listener;
    /**
     * Owns the skip strategies, the pending skipped frame and the lifecycle callbacks returned by
     * getActivityLifecycleCallbacks().
     */
    final FrameSkipper      frameSkipper = new FrameSkipper();
    /**
     * The engines are volatile because submitFrame() and submitImage() read them on their callers'
     * threads while start() and stop() replace them under lock.
     */
    private volatile FrameEngine     frameEngine;
    private volatile ReaderEngine    readerEngine;
    private volatile WindowFrameCapturer pixelCopyEngine;
    /**
     * recordEngine drives the V1 mode. probeEngine is created fresh for each single-frame probe in
     * probeCapture().
     */
    private FrameGrabber recordEngine;
    private FrameGrabber probeEngine;
    /**
     * Direct int buffer in native byte order that carries rectCoords to
     * VideoUtilities.maskRegions(). It grows in allocateRowBuffers() but never shrinks.
     */
    private IntBuffer intBuffer;
    /**
     * Null between sessions. initializeEncoder() creates it at the first fragment, and stop()
     * finishes it and drops it. Later fragments reuse the same instance through
     * startNextFragment().
     */
    VideoEncoder         muxer;
    /**
     * Start time of the current fragment in milliseconds. The value -1 means no fragment has been
     * opened since start or stop, which hasNoTimestamp() tests.
     */
    private volatile long encodedTimestamp = -1;
    private final FrameCallback frameCallback;
    private final boolean lowPerformanceDevice;
    /**
     * Nonzero only after start() chose the projection-engine branch.
     * setRemoveExistingFragments(true) then removes fragments up to one millisecond before it;
     * start() and stop() clear it.
     */
    private volatile long restartTimestamp;
    /**
     * -1 until the first frame's orientation is seen, so that first frame never counts as a
     * rotation.
     */
    private int lastOrientation = -1;
    /**
     * Written only when the callback detects a rotation. The 700 ms window after it is measured
     * from this value.
     */
    private long lastCaptureTime;
    private volatile PersistentCompositeVideoInfo videoInfo;

    /**
     * Creates the singleton on first call under the class monitor. Construction starts the handler
     * thread, takes the core's state lock and builds the projection controller, so JalvibexCore
     * must be set up before this is called.
     */
    public static ScreenCapture getInstance() {
        if (instance == null) {
            synchronized (ScreenCapture.class) {
                if (instance == null) {
                    instance = new ScreenCapture();
                }
            }
        }
        return instance;
    }

    boolean isRunning() {
        return active;
    }

    /**
     * Sets the {@link StateListener} that is notified once a video mode has been started.
     *
     * @param stateListener - {@link StateListener} implementation
     */
    public void setListener(final StateListener stateListener) {
        this.listener = stateListener;
    }

    long getLastEncodedTimestamp() {
        return this.encodedTimestamp;
    }

    void setLastEncodedTimestamp(long value) {
        this.encodedTimestamp = value;
    }

    PersistentCompositeVideoInfo getVideoInfo() {
        return this.videoInfo;
    }

    public ProjectionController getProjectionController() {
        return this.projectionController;
    }

    /**
     * A true value acts at once only when start() has recorded a restart timestamp. Otherwise the
     * flag waits for the next removeStaleFragments(), which clears it either way.
     */
    public void setRemoveExistingFragments(boolean value) {
        this.removeExistingFragments = value;

        if (this.removeExistingFragments && this.restartTimestamp != 0) {
            ResourceGeneration resourceGeneration = JalvibexCore.getInstance().getScreenshotStore();
            Logger.debug(TAG, "Start to remove existing fragments in current generation " +
                    resourceGeneration.getCurrentGeneration() + "; " +
                    "mTimestampOfPotentialAppRestart: " + this.restartTimestamp);

            // Passes restartTimestamp minus one, so the removal bound lies just before the moment
            // the projection engine was started.
            resourceGeneration.removeFragments(JalvibexCore.getInstance().getVideoRecorder().getSessionId(),
                    this.restartTimestamp - 1, true);

            this.restartTimestamp = 0;
            this.removeExistingFragments = false;
        }
    }

    /**
     * Returns false whenever no frame engine exists, which covers every mode except the one
     * started by startFrameEngine() as well as the time after stop().
     */
    public boolean isFrameEngineReady() {
        return this.frameEngine == null ? false : this.frameEngine.isReady();
    }

    public void refreshDeviceInfo() {
        JalvibexCore.getInstance().getDeviceInfo().updateDisplayMetrics();
    }

    /**
     * Display metrics are refreshed before each frame so the frame engine sees current sizes.
     * Frames are ignored when no frame engine exists or pixels is null.
     */
    public void submitFrame(ByteBuffer pixels, int width, int height, int pixelStride, long timestamp) {
        JalvibexCore.getInstance().getDeviceInfo().updateDisplayMetrics();
        if (this.frameEngine != null && pixels != null) {
            this.frameEngine.submitFrame(pixels, width, height, pixelStride, timestamp);
        }
    }

    /**
     * Images are forwarded only in the reader-engine mode. A zero buffer address is dropped.
     */
    public void submitImage(long bufferAddr, int width, int height, long timestamp, boolean isRGBA) {
        if (this.readerEngine != null && bufferAddr != 0) {
            readerEngine.submitImage(bufferAddr, width, height, timestamp, isRGBA);
        }
    }

    /**
     * Decodes lastFrameBuffer into a bitmap without the row padding and without the device frame
     * margin. Unchanged frames are served from lastBitmap. It returns null when no frame is stored
     * or when decoding throws.
     */
    public Bitmap getLastFrame() {
        Bitmap result = null;

        JalvibexCore core = JalvibexCore.getInstance();
        // The single-frame flag is set by probeCapture() and cleared by storeLastFrame(), so the
        // frame size and margin match whichever path stored the buffer.
        CaptureMode captureMode = core.getResourceStore().isSingleFrame() ?
                CaptureMode.SingleFrame :
                CaptureMode.Video;
        DeviceInfoProvider deviceInfo = core.getDeviceInfo();
        PixelSize itemSize = deviceInfo.getFrameSize(core.getApplication(), captureMode);

        int orientation = -1;
        int margin = 0;
        int additionalFrameBlock = -1;
        int marginRight = 0;
        try {
            orientation = core.getResourceStore().getOrientation();
            margin = deviceInfo.getFrameMargin(core.getApplication(), captureMode);

            synchronized (this.bufferLock) {
                if (this.lastFrameBuffer == null) {
                    return result;
                }

                // Row padding in bytes, turned into extra pixels per row. For example, a rowStride
                // of 4400 with pixelStride 4 and a width of 1080 gives 4400 − 4320 = 80 bytes, or
                // 20 extra pixels, so the raw bitmap is 1100 pixels wide.
                marginRight = (this.lastFrameBuffer.rowStride - this.lastFrameBuffer.pixelStride * itemSize.getWidth());
                additionalFrameBlock = marginRight / this.lastFrameBuffer.pixelStride;
                PixelSize frame = this.cropSize(itemSize,
                        additionalFrameBlock + itemSize.getWidth(),
                        itemSize.getHeight(),
                        margin,
                        orientation,
                        additionalFrameBlock,
                        marginRight);

                // cropSize() predicts the final cropped size before any decoding. A cached bitmap
                // of that size is returned as is and no copy is made.
                if (lastBitmap != null && lastBitmap.getWidth() == frame.getWidth() &&
                        lastBitmap.getHeight() == frame.getHeight()) {
                    return lastBitmap;
                }
            }

            synchronized (this.bufferLock) {
                this.lastFrameBuffer.buffer.rewind();

                // Four bytes per pixel map to ARGB_8888 and any other stride to RGB_565. The
                // bitmap is as wide as a full padded row, so copyPixelsFromBuffer reads rows at
                // their real stride.
                result = Bitmap.createBitmap(additionalFrameBlock + itemSize.getWidth(),
                        itemSize.getHeight(),
                        this.lastFrameBuffer.pixelStride == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

                result.copyPixelsFromBuffer(this.lastFrameBuffer.buffer);
            }

            // With a margin, landscape frames lose margin rows at the top and bottom, and other
            // orientations lose margin columns at both sides plus the padding. Without a margin,
            // only the padding is cut off the right. These cuts match the sizes cropSize()
            // returns.
            if (margin > 0) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lastBitmap = Bitmap.createBitmap(result,
                            0,
                            margin,
                            itemSize.getWidth(),
                            result.getHeight() - 2 * margin);
                }
                else {
                    lastBitmap = Bitmap.createBitmap(result,
                            margin,
                            0,
                            result.getWidth() - 2 * margin - additionalFrameBlock,
                            result.getHeight());
                }
                // The padded intermediate is recycled once the cropped copy exists. The result is
                // also cached as lastBitmap, so callers get the cached instance back.
                result.recycle();
                result = lastBitmap;
            }
            else {
                if (marginRight > 0) {
                    lastBitmap = Bitmap.createBitmap(result, 0, 0, itemSize.getWidth(), itemSize.getHeight());
                    result.recycle();
                    result = lastBitmap;
                }
                else {
                    lastBitmap = result;
                }
            }
        }
        catch (Exception ex) {
            // lastFrameBuffer is read here without bufferLock, and -1 is logged when it is null.
            Logger.error(TAG, StringUtils.formatWithDefaultLocale(
                    "getLastFrame() failed for frame side {0}; mLastFrameBufferInfo.RowStride {1}",
                    itemSize.getWidth(), this.lastFrameBuffer == null ? -1 :this.lastFrameBuffer.rowStride),
                    ex);
            return null;
        }

        return result;
    }

    /**
     * Reports the frameReady flag written by setHasFrame().
     */
    public boolean isAppInBackgroundState() {
        synchronized (this.stateLock) {
            return this.frameReady;
        }
    }

    /**
     * In V2 mode with a foreground service allowed, this only starts MediaProjectionService and
     * returns, leaving the engine start and listener call to handleActivityResult(). Other modes
     * start an engine under the lock right away. The last frame is cleared first, so
     * getLastFrame() cannot return a frame from the previous session.
     */
    public void start(PersistentCompositeVideoInfo videoInfo, InternalVideoMode videoMode) {
        Logger.info(TAG, "ScreenCapture.start() method called", true);

        // Cleared first so that only the projection-engine branch below can set a new restart
        // timestamp.
        this.restartTimestamp = 0;

        this.videoInfo = videoInfo;
        this.resetFrameState();

        synchronized (this.bufferLock) {
            if (this.lastBitmap != null) {
                this.lastBitmap.recycle();
                this.lastBitmap = null;
            }
        }

        boolean foregroundServiceAllowed = RequestPermissionsActivity.isForegroundServiceAllowed();
        boolean startMediaProjectionService =
                videoMode == InternalVideoMode.V2 &&
                foregroundServiceAllowed;
        if (startMediaProjectionService) {
            Context context = JalvibexCore.getInstance().getApplication();
            context.startService(MediaProjectionService.createStartIntent(context));
        }
        else {
            // V2 cannot run without the foreground service. The no-video reason is recorded, and
            // the mode is read again from the core so the engine chosen below reflects that
            // reason.
            if (videoMode == InternalVideoMode.V2 && !foregroundServiceAllowed) {
                JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.UnsupportedDevice);
                videoMode = JalvibexCore.getInstance().getVideoMode();
            }


            // Stale fragments are removed and the engine is picked under the shared lock, so no
            // frame callback can run against a half-started state.
            this.lock.lock();
            try {
                this.removeStaleFragments(videoMode.hasVideo());
                if (videoMode == InternalVideoMode.V1) {
                    this.startRecordEngine();
                }
                else if (videoMode == InternalVideoMode.UnityOpenGl) {
                    this.startFrameEngine();
                }
                else if (videoMode == InternalVideoMode.V3) {
                    this.startPixelCopyEngine();
                }
                else if (videoMode == InternalVideoMode.V4) {
                    this.startReaderEngine();
                }
                else {
                    // Only this branch records a restart timestamp, which
                    // setRemoveExistingFragments() uses later.
                    this.restartTimestamp = System.currentTimeMillis();
                    projectionEngine.start();
                }
            }
            finally {
                this.lock.unlock();
            }

            // The listener is read into a local and called after the lock is released, always with
            // false on this path.
            StateListener l = this.listener;
            if (l != null) {
                l.onVideoStateChanged(false);
            }
        }
    }

    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return this.frameSkipper.lifecycleCallbacks;
    }

    /**
     * Stops video capture.
     */
    public void stop(boolean forceStopForegroundService) {
        // Releases engines and ends the session under the shared lock. When an encoder exists, its
        // last fragment is finished and given its duration. A single-frame probe may then refresh
        // the last frame. Each piece of per-session state is reset so the next start() begins with
        // no fragment.
        this.restartTimestamp = 0;

        Logger.info(TAG, "ScreenCapture.stop() method called", true);
        this.lock.lock();
        try {
            // The service is touched only for an active V2 session. It is stopped when forced or
            // when the app is in the background, and paused otherwise.
            if (this.active) {
                boolean startMediaProjectionService =
                        JalvibexCore.getInstance().getVideoMode() == InternalVideoMode.V2 &&
                        RequestPermissionsActivity.isForegroundServiceAllowed();
                if (startMediaProjectionService) {
                    Context context = JalvibexCore.getInstance().getApplication();

                    if (forceStopForegroundService || JalvibexCore.getInstance().isAppInBackground()) {
                        context.stopService(MediaProjectionService.createStopIntent(context));
                    }
                    else {
                        context.startService(MediaProjectionService.createPauseIntent(context));
                    }
                }
            }

            // The record and pixel-copy engines are released but kept, so a later start reuses the
            // same instances. The frame and reader engines are dropped further down and built
            // again on the next start.
            if (this.recordEngine != null) {
                this.recordEngine.release();
            }

            if (this.pixelCopyEngine != null) {
                this.pixelCopyEngine.release();
            }

            if (muxer != null) {
                VideoRecorderConfig videoRecorder = JalvibexCore.getInstance().getVideoRecorder();
                AppStateMonitor logger = JalvibexCore.getInstance().getLogger();

                long initialTimestamp =
                        videoRecorder.getStartTime(TimeUnit.MILLISECONDS);
                long now = System.currentTimeMillis();
                // Both branches yield microseconds. With the muxer in use, it is wall-clock time
                // times 1000. Otherwise the encoder is finished at the elapsed time since
                // recording began; for example, a start at 10 000 ms and now at 70 000 ms pass 60
                // 000 000. Dividing by 1000 and subtracting encodedTimestamp gives the final
                // fragment's duration in milliseconds.
                long videoTimestamp = isUsingMuxer() ?
                        now * 1000 :
                        muxer.finish((now - initialTimestamp) * 1000);

                updateVideoInfoItem(
                        videoTimestamp / 1000 -
                                this.encodedTimestamp);

                // A synthetic skip-end event is logged so that a skip still open at stop has an
                // end in the timeline.
                logger.addEvent(new SkipFrameEvent(now, SkipFrameEvent.Type.End)
                        .withIsSynthetic(true));

                logger.onVideoStopped(now);

                this.muxer = null;

                // The muxer reference is already cleared, so the probe's single frame is stored
                // through the probe path and does not touch the finished encoder.
                if (isUsingMuxer()) {
                    this.probeCapture();
                }
            }
            else if (JalvibexCore.getInstance().isScreenshotEnabled() &&
                        JalvibexCore.getInstance().getNoVideoReason() != NoVideoReason.LaunchedFromService) {
                // Without an encoder, a probe is taken only when screenshots are enabled and the
                // no-video reason is not LaunchedFromService.
                this.probeCapture();
            }

            this.outputPath = null;
            this.frameBuffer = null;
            this.bufferCapacity = 0;

            // Cancelling the skipper and the fragment tick here, while the lock is held, means no
            // flush or rollover runs against the cleared state.
            this.projectionEngine.stop();
            this.frameSkipper.reset();
            this.handler.removeCallbacks(this.frameTickRunnable);

            this.active = false;
            this.sessionStarted = false;

            synchronized (this.stateLock) {
                this.frameReady = false;
            }

            // -1 makes the next session's first frame open a new fragment through
            // initializeEncoder().
            this.encodedTimestamp = -1;

            this.frameEngine = null;
            this.readerEngine = null;
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Handles the result of the screen capture permission request.
     *
     * @param requestCode Result code of the permission request.
     * @param data        Intent returned with the result.
     */
    public void handleActivityResult(int requestCode, Intent data, boolean externalPerm) {
        // The result is ignored until start() has supplied videoInfo, because
        // removeStaleFragments() reads it.
        if (this.videoInfo == null) {
            Logger.info(TAG, "handleActivityResult: (mVideoInfo == null)", true);
            return;
        }

        Context context = JalvibexCore.getInstance().getApplication();

        boolean started = false;

        // When the permission came from outside, every branch is skipped and the listener is
        // simply told false.
        if (!externalPerm) {
            // A grant is stored, the service started and the method returns; no engine starts
            // and the listener is not notified yet.
            if (requestCode == RequestPermissionsActivity.MEDIA_PROJECTION_USER_GRANTED) {
                Logger.info(TAG, "handleActivityResult(): MEDIA_PROJECTION_USER_GRANTED", true);

                projectionController.setPermissionResult(Activity.RESULT_OK, data);

                context.startService(MediaProjectionService.createStartIntent(context));
                return;
            }
            else if (requestCode == RequestPermissionsActivity.MEDIA_PROJECTION_USER_DENIED) {
                Logger.info(TAG, "handleActivityResult(): MEDIA_PROJECTION_USER_DENIED", true);

                JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.UserDisabled);
                context.stopService(MediaProjectionService.createStopIntent(context));
            }
            else if (requestCode == RequestPermissionsActivity.MEDIA_PROJECTION_UNSUPPORTED_DEVICE) {
                Logger.info(TAG, "handleActivityResult(): MEDIA_PROJECTION_UNSUPPORTED_DEVICE", true);

                JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.MediaProjectionUnsupported);
                context.stopService(MediaProjectionService.createStopIntent(context));
            }
            else if (requestCode == RequestPermissionsActivity.MEDIA_PROJECTION_INIT_SUCCESS) {
                Logger.info(TAG, "handleActivityResult(): MEDIA_PROJECTION_INIT_SUCCESS", true);

                started = true;
            }

            // Denied, unsupported and unrecognised codes reach here with started false. They start
            // a fallback engine for the video mode the core now reports, after the no-video reason
            // set above.
            InternalVideoMode videoMode = JalvibexCore.getInstance().getVideoMode();

            this.removeStaleFragments(videoMode.hasVideo());

            this.lock.lock();
            try {
                if (started) {
                    this.active = true;
                    this.sessionStarted = true;

                    // Only this path sets sessionStarted, which changes isUsingMuxer() and the
                    // privacy query flag for the rest of the session.
                    projectionController.startProjection();
                    projectionController.startCapture();
                }
                else {
                    if (videoMode == InternalVideoMode.V1) {
                        this.startRecordEngine();
                    }
                    else if (videoMode == InternalVideoMode.UnityOpenGl) {
                        this.startFrameEngine();
                    }
                    else if (videoMode == InternalVideoMode.V3) {
                        this.startPixelCopyEngine();
                    }
                    else if (videoMode == InternalVideoMode.V4) {
                        this.startReaderEngine();
                    }
                    else {
                        this.projectionEngine.start();
                    }
                }
            }
            finally {
                this.lock.unlock();
            }
        }

        // The listener receives true only for MEDIA_PROJECTION_INIT_SUCCESS, and false for any
        // other code that got this far.
        StateListener l = this.listener;
        if (l != null) {
            l.onVideoStateChanged(started);
        }
    }

    boolean hasNoTimestamp() {
        return this.encodedTimestamp == -1;
    }

    /**
     * The frame callback is built first, because the projection controller receives it at the end
     * of the constructor.
     */
    private ScreenCapture() {
        // Shared by every engine. Under the lock, it opens a fragment when one is due, then
        // encodes the real frame, a zero-filled placeholder, a re-encode of the encoder's last
        // frame, or nothing, depending on encoder mode, disk level, rotation, skip strategies,
        // privacy and the frame-rate limit.
        this.frameCallback = new FrameCallback() {
            @Override
            public void onFrame(ByteBuffer buffer,
                                FrameGeometry frameSize,
                                FrameMetadata metadata,
                                long timestamp,
                                boolean shouldSkipChecked,
                                int orientation,
                                DeviceInfoProvider.DisplaySize displayMetric) throws IOException {
                boolean fragmentStarted = false;

                JalvibexCore core = JalvibexCore.getInstance();
                VideoRecorderConfig videoRecorder = core.getVideoRecorder();

                ScreenCapture.this.lock.lock();
                try {
                    if (!ScreenCapture.this.active) {
                        return;
                    }

                    // Recorded once per session, before initializeEncoder() needs it to initialise
                    // a new encoder.
                    if (bufferCapacity == 0 && buffer != null) {
                        bufferCapacity = buffer.capacity();
                    }

                    ScreenCapture.this.frameSize = frameSize;

                    boolean hasEmptyVideoTimestamp = ScreenCapture.this.hasNoTimestamp();
                    // Fragment duration is in seconds and timestamps are in milliseconds. With a
                    // duration of 10, encodedTimestamp 5 000 and a frame at 15 000, 15 000 − 5 000
                    // ≥ 10 000, so a new fragment opens. The rollover may shift the timestamp onto
                    // the encoder's timeline.
                    if (hasEmptyVideoTimestamp || timestamp - ScreenCapture.this.encodedTimestamp >= videoRecorder.getFragmentDuration() * 1000L) {
                        timestamp = ScreenCapture.this.initializeEncoder(timestamp);
                        fragmentStarted = true;
                    }

                    // In the muxer case, fragments and their paths are tracked but no frame is
                    // encoded here.
                    if (isUsingMuxer()) {
                        return;
                    }

                    // While the disk level is not Normal, fragments still roll over but no frames
                    // are written.
                    if (metadata.diskMemoryLevel != DiskMemoryLevel.Normal) {
                        return;
                    }

                    if (hasEmptyVideoTimestamp && ScreenCapture.this.lowPerformanceDevice) {
                        return;
                    }

                    int newOrientation = core.getDeviceInfo().getDisplayOrientation(core.getApplication());

                    // Rotation is checked before the 700 ms window because only a rotation moves
                    // lastCaptureTime. For example, a rotation at 20 000 sets it to 20 000; a
                    // frame at 20 500 is too soon (500 < 700), while one at 20 800 is not.
                    boolean orientationChanged = ScreenCapture.this.updateOrientation(newOrientation);
                    boolean captureTooSoon = orientationChanged || timestamp - lastCaptureTime < 700;
                    // Forced frames and frames inside the post-rotation window become a
                    // placeholder, with any pending skip dropped. They report a frame as ready
                    // only when the rotation window caused them.
                    if (metadata.forced || captureTooSoon) {
                        ScreenCapture.this.frameSkipper.reset();

                        if (orientationChanged) {
                            lastCaptureTime = timestamp;
                        }

                        ScreenCapture.this.encodeAndSend(timestamp, captureTooSoon, hasEmptyVideoTimestamp, orientation);
                        return;
                    }

                    // When the engine has already run the skip check, this block is bypassed and
                    // the frame goes to the tail below.
                    if (!shouldSkipChecked) {
                        boolean skip = ScreenCapture.this.frameSkipper.processFrame(frameSize,
                                buffer, orientationChanged, timestamp, orientation,
                                hasEmptyVideoTimestamp, CaptureMode.Video, displayMetric);
                        if (!skip) {
                            // Strategies passed, so the frame is masked in place. When the whole
                            // screen must be hidden, a placeholder is encoded instead of the
                            // pixels.
                            PrivacyResult info = ScreenCapture.this.processPrivacyFrame(buffer,
                                    frameSize.getWidth(), frameSize.getHeight(), timestamp, orientation,
                                    CaptureMode.Video, displayMetric);
                            if (info == PrivacyResult.WholeScreen) {
                                ScreenCapture.this.frameSkipper.reset();

                                ScreenCapture.this.encodeAndSend(timestamp, true, hasEmptyVideoTimestamp, orientation);
                                return;
                            }

                            // fragmentStarted forces the frame past the frequency limit so a new
                            // fragment starts with a real frame.
                            if (!ScreenCapture.this.frameSkipper.shouldSkipFrame(timestamp, buffer, fragmentStarted, orientation)) {
                                ScreenCapture.this.frameSkipper.reset();
                                ScreenCapture.this.encodeFrameFromBuffer(timestamp, buffer, frameSize, orientation);
                            }
                            return;
                        }
                    }

                    // This tail handles skipped frames and pre-checked frames. Within a running
                    // fragment nothing is encoded, except that a fresh fragment re-encodes the
                    // encoder's last frame at the new timestamp. The first frame of a session, or
                    // a fresh fragment without a last frame, gets a placeholder.
                    if (!hasEmptyVideoTimestamp && (!fragmentStarted || muxer.hasLastFrame())) {
                        if (fragmentStarted) {
                            muxer.encodeFrame(muxer.getLastFrame(), timestamp * 1000);
                            ScreenCapture.this.onBufferReady(muxer.getLastFrame(), orientation);
                        }

                        return;
                    }

                    ScreenCapture.this.encodeAndSend(timestamp, true, hasEmptyVideoTimestamp, orientation);
                }
                finally {
                    ScreenCapture.this.lock.unlock();
                }
            }
        };

        // A single background looper serialises the posted work for this class and its engines.
        final HandlerThread screenCaptureThread = new HandlerThread("background thread");
        screenCaptureThread.start();

        this.handler = new Handler(screenCaptureThread.getLooper());

        this.projectionEngine = new ProjectionEngine(this);

        // The lock is shared with JalvibexCore; frame callbacks, fragment rollover, start and stop
        // all take it.
        this.lock = JalvibexCore.getInstance().getStateLock();

        // Build.MODEL may be null, in which case the device is not treated as low-performance.
        String model = Build.MODEL;

        this.lowPerformanceDevice = model == null ? false : UNSUPPORTED_MODELS.contains(model.toLowerCase());
        this.projectionController = new ProjectionController(this.frameCallback, this.handler);
    }

    /**
     * No start call is made here; this engine only receives frames pushed through submitFrame().
     */
    private void startFrameEngine() {
        if (this.frameEngine == null) {
            this.frameEngine = new FrameEngine(this.frameCallback, this.handler, this);
        }

        this.active = true;
    }

    /**
     * Below V3_MIN_SDK, the call only logs a warning and leaves active unchanged, so no frames
     * arrive.
     */
    @SuppressLint("NewApi")
    private void startPixelCopyEngine() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= JalvibexCore.V3_MIN_SDK) {
            if (this.pixelCopyEngine == null) {
                this.pixelCopyEngine = new WindowFrameCapturer(this.frameCallback, this.handler, this);
            }

            this.active = true;
            this.pixelCopyEngine.start();
        }
        else {
            Logger.warn(TAG, "startPixelCopyEngine() method called on the device with Android API " + sdkVersion);
        }
    }

    private void startReaderEngine() {
        if (this.readerEngine == null) {
            this.readerEngine = new ReaderEngine(this.frameCallback, this.handler, this);
        }

        this.active = true;
        this.readerEngine.start();
    }

    private void startRecordEngine() {
        if (this.recordEngine == null) {
            this.recordEngine = new FrameGrabber(this.frameCallback, this.handler, this);
        }

        this.active = true;
        this.recordEngine.start();
    }

    /**
     * Grabs one frame outside video recording. It runs the same strategy vote and privacy masking
     * in SingleFrame mode, and stores the frame as the single-frame last frame only when nothing
     * vetoes it and the disk level is Normal.
     */
    private void probeCapture() {
        this.probeEngine = new FrameGrabber(this.frameCallback, this.handler, this);
        if (this.probeEngine.captureSingleFrame()) {
            if (this.probeEngine.getFrameSource().diskMemoryLevel != DiskMemoryLevel.Normal) {
                return;
            }

            long timestamp = System.currentTimeMillis();

            JalvibexCore core = JalvibexCore.getInstance();
            int orientation = core.getDeviceInfo().getDisplayOrientation(
                    core.getApplication());

            FrameGeometry frameSize = this.probeEngine.getFrameTarget();
            ByteBuffer buffer = this.probeEngine.getBuffer();

            DeviceInfoProvider.DisplaySize dimensions = core.getDeviceInfo().getDisplaySize(core.getApplication());
            // In SingleFrame mode processFrame only returns the strategy vote. It schedules no
            // flush, logs no skip events and stores no pending frame.
            boolean skip = this.frameSkipper.processFrame(frameSize,
                    buffer, false, timestamp, orientation, false, CaptureMode.SingleFrame, dimensions);
            if (skip) {
                return;
            }

            PrivacyResult info = this.processPrivacyFrame(buffer,
                    frameSize.getWidth(), frameSize.getHeight(), timestamp, orientation, CaptureMode.SingleFrame, dimensions);
            if (info == PrivacyResult.WholeScreen) {
                return;
            }

            // Orientation is read again so the stored frame is tagged with the orientation current
            // after masking.
            orientation = JalvibexCore.getInstance().getDeviceInfo().getDisplayOrientation(JalvibexCore.getInstance().getApplication());

            this.setLastFrameBuffer(new FrameBuffer(this.probeEngine.getBuffer(),
                    frameSize.getWidth(),
                    frameSize.getHeight()));

            ResourceStore resourceStore = JalvibexCore.getInstance().getResourceStore();
            resourceStore.setHasLastFrame(true);
            resourceStore.setOrientation(orientation);
            resourceStore.setSingleFrame(true);
        }
    }

    /**
     * Drops fragments of the current generation when the first videoInfo entry differs from the
     * coming session, either in HasVideo or in orientation, or when removal was requested. A null
     * orientation and Mixed count as equal. Requires videoInfo to be set. With no entries, nothing
     * is removed, yet the request flag is still cleared.
     */
    private void removeStaleFragments(boolean value) {
        VideoRecorderConfig videoRecorder = JalvibexCore.getInstance().getVideoRecorder();
        ScreenOrientation orientation = videoRecorder.getScreenOrientation();

        Set<Map.Entry<String, VideoInfoItem>> entries = this.videoInfo.getEntries();
        VideoInfoItem lastItem;
        if (entries.size() > 0 &&
                (((lastItem =
                        (VideoInfoItem) entries.toArray(new Map.Entry[entries.size()])[0]
                                .getValue()).HasVideo != value ||
                        !isSameOrientation(lastItem.Orientation, orientation)) ||
                removeExistingFragments)) {
            ResourceGeneration resourceGeneration = JalvibexCore.getInstance().getScreenshotStore();

            Logger.debug(TAG, "Start to remove existing fragments in current generation " +
                    resourceGeneration.getCurrentGeneration() + "; " +
                    "mRemoveExistingFragments: " + removeExistingFragments + "; " +
                    "HasVideo differs: " + (lastItem.HasVideo != value));

            // The bound is the current time minus one millisecond, which covers every fragment
            // written before this call.
            resourceGeneration.removeFragments(videoRecorder.getSessionId(),
                    System.currentTimeMillis() - 1,
                    true);
        }
        removeExistingFragments = false;
    }

    /**
     * A first-frame timestamp is passed only for a session's first encoded frame; otherwise it is
     * null.
     */
    private void setHasFrame(boolean value, Long firstFrameTimestamp) {
        synchronized (this.stateLock) {
            this.frameReady = value;
        }
        JalvibexCore.getInstance().emitCaptureEvent(firstFrameTimestamp);
    }

    /**
     * A null orientation and Mixed are treated as equal in either order. Other pairs must match
     * exactly.
     */
    private static boolean isSameOrientation(ScreenOrientation lastScreenOrientation,
                                             ScreenOrientation newScreenOrientation) {
        if ((lastScreenOrientation == null && newScreenOrientation == ScreenOrientation.Mixed) ||
                (lastScreenOrientation == ScreenOrientation.Mixed && newScreenOrientation == null)) {
            return true;
        }
        return lastScreenOrientation == newScreenOrientation;
    }

    /**
     * Writes durationMs into the videoInfo entry of the current fragment, found through the
     * encoder's path or else outputPath, and stores the entry again. It returns null and logs a
     * warning when there is no path or no entry.
     */
    private VideoInfoItem updateVideoInfoItem(long durationMs) {
        String videoFile = null;
        VideoEncoder encoder = muxer;
        if (encoder != null) {
            videoFile = encoder.getOutputPath();
        }

        if (videoFile == null) {
            videoFile = outputPath;
        }

        if (videoFile != null) {
            final VideoInfoItem item = this.videoInfo.get(videoFile);
            if (item != null) {
                item.DurationMs = durationMs;

                this.videoInfo.put(videoFile, item);

                return item;
            }
            else {
                Logger.warn(TAG, "Didn't find VideoInfoItem for path [" +
                        videoFile + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
            }
        }

        return null;
    }

    /**
     * Closes the previous fragment's duration, creates or advances the encoder, registers a new
     * fragment path and VideoInfoItem, and reschedules the fragment tick. It returns the timestamp
     * the new fragment starts at, which becomes encodedTimestamp. frameSize must already be set.
     */
    private long initializeEncoder(long timestamp) throws IOException {
        JalvibexCore core = JalvibexCore.getInstance();
        VideoRecorderConfig videoRecorder = core.getVideoRecorder();
        AppStateMonitor logger = core.getLogger();

        // True only for a session's first fragment. This is then reported to the logger, and it
        // skips the duration update because no earlier fragment exists.
        boolean fragmentCreation = this.muxer == null;
        if (!fragmentCreation) {
            this.updateVideoInfoItem(
                    timestamp - this.encodedTimestamp);
            core.updateDiskMemoryLevel(false);
        }

        if (this.muxer == null) {
            this.muxer = new VideoEncoder();

            if (!isUsingMuxer()) {
                // An init failure records EncoderFailure but still registers the fragment below.
                if (!this.muxer.init(
                        videoRecorder,
                        this.frameSize.getWidth(),
                        this.bufferCapacity,
                        this.frameSize.getHeight())) {
                    core.setNoVideoReason(NoVideoReason.EncoderFailure);

                    Logger.info(TAG, "initializeEncoder(): NoVideoReason.EncoderFailure", true);
                }
            }
        }
        else {
            if (!isUsingMuxer()) {
                // The encoder is advanced by microseconds since recording began. Its returned time
                // divided by 1000 replaces the frame timestamp, so the fragment starts on the
                // encoder's own timeline.
                long timeIncrement = (timestamp - videoRecorder.getStartTime(TimeUnit.MILLISECONDS)) * 1000;

                timestamp = this.muxer.startNextFragment(timeIncrement) / 1000;
            }
        }

        String screenshotPath = core.getScreenshotStore().createFragment(
                timestamp,
                videoRecorder.getSessionId(),
                true);

        final VideoInfoItem item = new VideoInfoItem(timestamp,
                true,
                videoRecorder.getScreenOrientation(),
                core.getDiskMemoryLevel());

        this.videoInfo.put(screenshotPath, item);

        // setPixelStride is given the frame height and is written only when the value changes.
        if (this.videoInfo.getPixelStride() != this.frameSize.getHeight()) {
            this.videoInfo.setPixelStride(this.frameSize.getHeight());
        }

        this.setOutputFile(screenshotPath);

        logger.onFragmentStarted(screenshotPath, timestamp, fragmentCreation);

        this.encodedTimestamp = timestamp;

        // Reschedule the fragment tick slightly after the fragment duration.
        this.handler.removeCallbacks(this.frameTickRunnable);
        // The delay is 1.1 times the fragment duration. A 10-second duration gives 11 000 ms, and
        // every new fragment pushes the tick back by removing the earlier post.
        long delay = Math.round(videoRecorder.getFragmentDuration() * 1000L * 1.1);
        this.handler.postDelayed(this.frameTickRunnable, delay);

        return timestamp;
    }

    /**
     * In the muxer case only the path is kept and folders for it are created; a failure is logged
     * without stopping. Otherwise the encoder receives the path and outputPath is cleared.
     */
    private void setOutputFile(String value) throws IOException {
        if (isUsingMuxer()) {
            this.outputPath = value;

            final File screenshotFile = new File(value);
            if (!FileUtils.createFolders(screenshotFile, true)) {
                Logger.error(TAG, "Failed to create folders for Media muxer: [" + value + "]", null);
            }
        }
        else {
            this.outputPath = null;

            this.muxer.setOutputFile(value);
        }
    }

    /**
     * After the projection session has started, any non-initial no-video reason counts. Before
     * that, only UnsupportedDevice counts.
     */
    private boolean isUsingMuxer() {
        return this.sessionStarted ?
                !JalvibexCore.getInstance().getNoVideoReason().isInitial() :
                JalvibexCore.getInstance().getNoVideoReason() == NoVideoReason.UnsupportedDevice;
    }

    /**
     * Size is the frame width times the configured video height, one byte per unit. For example,
     * 720 × 1280 gives 921 600 zeroed bytes. It is built once and reused until stop().
     */
    private ByteBuffer getFrameBuffer(int width) {
        if (this.frameBuffer == null) {
            final int bufferSize =
                    width *
                    JalvibexCore.getInstance().getVideoRecorder().getVideoSize().getHeight();

            this.frameBuffer = ByteBuffer.allocateDirect(bufferSize);

            this.frameBuffer.put(new byte[bufferSize]);
        }

        return this.frameBuffer;
    }

    /**
     * Grows the coordinate storage only when the current buffer is too small. For example, three
     * merged rectangles need 12 coordinates of 4 bytes each.
     */
    private void allocateRowBuffers(int coordinateCount) {
        int byteCount = coordinateCount * Integer.SIZE / 8;

        if (this.intBuffer == null || this.intBuffer.capacity() < coordinateCount) {
            this.intBuffer = ByteBuffer.allocateDirect(byteCount * 2)
                    .order(ByteOrder.nativeOrder())
                    .asIntBuffer();
            this.rectCoords = new int[coordinateCount * 2];
        }
    }

    /**
     * Returns true only when an earlier orientation was known and differs. The first call, from
     * −1, just records the value.
     */
    private boolean updateOrientation(int newOrientation) {
        boolean result = lastOrientation != -1 && lastOrientation != newOrientation;
        lastOrientation = newOrientation;
        return result;
    }

    /**
     * Asks the session manager about privacy regions over the last 150 ms and blacks out their
     * merged rectangles in the buffer in place. Returns the query result, or WholeScreen when the
     * query says so or masking fails.
     */
    private PrivacyResult processPrivacyFrame(ByteBuffer buffer,
                                              int width,
                                              int height,
                                              long timestamp,
                                              int orientation,
                                              CaptureMode captureMode,
                                              DeviceInfoProvider.DisplaySize screenDimensions) {

        // A frame at 10 000 ms queries the window from 9 850 to 10 000.
        long twoFramesRate = 150;
        PrivacyQuery privacyQuery = JalvibexCore.getInstance().getSessionManager().query(
                timestamp - twoFramesRate,
                timestamp,
                orientation,
                !this.sessionStarted,
                screenDimensions);

        // A whole-screen result or an empty region list leaves the buffer untouched.
        if (privacyQuery.result == PrivacyResult.WholeScreen || CollectionUtils.isEmpty(privacyQuery.regions)) {
            return privacyQuery.result;
        }

        List<PrivacyRegion> privacyRegions = privacyQuery.regions;

        this.privacyRects.clear();

        Rect privacyRect;
        for (PrivacyRegion region : privacyRegions) {
            privacyRect = new Rect();

            this.computePrivacyRect(region, privacyRect, orientation, captureMode, screenDimensions);

            if (!RectUtils.isEmpty(privacyRect)) {
                this.privacyRects.add(privacyRect);
            }
        }

        if (this.privacyRects.size() > 0) {
            List<Rect> mergedRects = RectUtils.mergeRects(this.privacyRects);

            // Each rectangle is packed as left, right, top, bottom, in the order maskRegions reads
            // them.
            this.allocateRowBuffers(mergedRects.size() * 4);
            int i = 0;
            for (Rect rect : mergedRects) {
                this.rectCoords[i++] = rect.left;
                this.rectCoords[i++] = rect.right;
                this.rectCoords[i++] = rect.top;
                this.rectCoords[i++] = rect.bottom;
            }

            this.intBuffer.rewind();
            this.intBuffer.put(this.rectCoords);

            // A null return from masking makes the whole frame hidden.
            if (VideoUtilities.maskRegions(buffer,
                    buffer.capacity(),
                    this.intBuffer,
                    mergedRects.size(),
                    width,
                    height) == null) {
                return PrivacyResult.WholeScreen;
            }
        }

        return privacyQuery.result;
    }

    /**
     * Clamps a region to the screen and to its optional limits, then scales it by the capture
     * scale factor. It adds the device frame margin on the vertical axis in landscape and on the
     * horizontal axis otherwise. A region starting beyond the screen yields an empty rectangle,
     * which is later dropped.
     */
    private void computePrivacyRect(
            PrivacyRegion region,
            Rect coordinates,
            int orientation,
            CaptureMode captureMode,
            DeviceInfoProvider.DisplaySize screenDimensions) {

        final JalvibexCore core = JalvibexCore.getInstance();
        final Application context = core.getApplication();
        final DeviceInfoProvider deviceInfo = core.getDeviceInfo();

        if (region.bounds.left > screenDimensions.width || region.bounds.top > screenDimensions.height) {
            coordinates.set(0, 0, 0, 0);
            return;
        }

        int x1, x2, y1, y2;

        final float density = deviceInfo.getScaleFactor(context, captureMode);

        y2 = Math.min(
                        screenDimensions.height,
                        region.bounds.bottom);
        if (region.bottomLimit != null) {
            y2 = Math.min(y2, region.bottomLimit);
        }

        x2 = Math.min(
                        screenDimensions.width,
                        region.bounds.right);
        if (region.rightLimit != null) {
            x2 = Math.min(x2, region.rightLimit);
        }

        // topOffset moves the top edge up, and topLimit is moved by the same offset before it is
        // applied.
        int toCompensate = region.topOffset == null ? 0 : region.topOffset;
        y1 = region.bounds.top - toCompensate;
        if (region.topLimit != null) {
            y1 = Math.max(region.topLimit - toCompensate, y1);
        }

        if (region.leftLimit != null && !region.ignoreLeftLimit) {
            x1 = Math.max(region.leftLimit, region.bounds.left);
        }
        else {
            x1 = region.bounds.left;
        }

        // The int coordinates are divided by a float and rounded. In portrait, with bounds from
        // 100 to 1200, a screen width of 1080, a scale of 2 and a margin of 10, left becomes 50 +
        // 10 = 60 and right becomes 540 + 10 = 550.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int toCompensateForFrameOfTheDevice =
                    deviceInfo.getFrameMargin(context, captureMode);
            coordinates.left = Math.round(x1 / density);
            coordinates.right = Math.round(x2 / density);
            coordinates.top = Math.round(y1 / density) + toCompensateForFrameOfTheDevice;
            coordinates.bottom = Math.round(y2 / density) + toCompensateForFrameOfTheDevice;
        }
        else {
            int toCompensateForFrameOfTheDevice =
                    deviceInfo.getFrameMargin(context, captureMode);

            coordinates.left = Math.round(x1 / density) + toCompensateForFrameOfTheDevice;
            coordinates.right = Math.round(x2 / density) + toCompensateForFrameOfTheDevice;
            coordinates.top = Math.round(y1 / density);
            coordinates.bottom = Math.round(y2 / density);
        }
    }

    /**
     * Predicts the final size getLastFrame() crops to, using the same margin and padding cases, so
     * a cached bitmap can be matched before decoding.
     */
    private PixelSize cropSize(PixelSize source,
                                           int sourceWidth,
                                           int sourceHeight,
                                           int margin,
                                           int orientation,
                                           int additionalFrameBlock,
                                           int marginRight) {
        if (margin > 0) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return new PixelSize(source.getWidth(), sourceHeight - 2 * margin);
            }
            else {
                return new PixelSize(sourceWidth - 2 * margin - additionalFrameBlock, sourceHeight);
            }
        }
        else {
            if (marginRight > 0) {
                return new PixelSize(source.getWidth(), source.getHeight());
            }
            else {
                return new PixelSize(sourceWidth, sourceHeight);
            }
        }
    }

    /**
     * Keeps the encoder's last frame as the video last frame and clears the single-frame flag, so
     * getLastFrame() uses Video sizing.
     */
    private void storeLastFrame(FrameGeometry frameSize, int orientation) {
        this.setLastFrameBuffer(new FrameBuffer(this.muxer.getLastFrame(),
                frameSize));

        ResourceStore resourceStore = JalvibexCore.getInstance().getResourceStore();
        resourceStore.setHasLastFrame(true);
        resourceStore.setOrientation(orientation);
        resourceStore.setSingleFrame(false);
    }

    /**
     * After this, getLastFrame() returns null until another frame is stored.
     */
    private void resetFrameState() {
        JalvibexCore.getInstance().getResourceStore().setHasLastFrame(false);

        this.setLastFrameBuffer(null);
    }

    private void setLastFrameBuffer(FrameBuffer value) {
        synchronized (this.bufferLock) {
            this.lastFrameBuffer = value;
            // The cached bitmap shows the frame before, so getLastFrame decodes this one.
            this.lastBitmap = null;
        }
    }

    /**
     * Encodes the zero-filled buffer instead of real pixels and clears the stored last frame, so
     * getLastFrame() cannot show content the placeholder was meant to withhold. Frame timestamps
     * are turned into microseconds.
     */
    private void encodeAndSend(long timestamp,
                               boolean isFrame,
                               boolean hasEmptyVideoTimestamp,
                               int orientation) {
        this.setHasFrame(isFrame, hasEmptyVideoTimestamp ? Long.valueOf(timestamp) : null);

        ByteBuffer buffer = this.getFrameBuffer(this.frameSize.getWidth());

        buffer.rewind();
        this.muxer.encodeFrame(buffer, timestamp * 1000);
        this.resetFrameState();

        this.onBufferReady(buffer, orientation);
    }

    /**
     * Encodes the given pixels, marks no placeholder as shown, and keeps the encoder's last frame
     * for getLastFrame().
     */
    private void encodeFrameFromBuffer(long timestamp, ByteBuffer buffer, FrameGeometry frameSize, int orientation) {
        this.setHasFrame(false, null);

        this.muxer.encodeFrame(buffer, timestamp * 1000);
        this.storeLastFrame(frameSize, orientation);

        this.onBufferReady(buffer, orientation);
    }

    private void onBufferReady(ByteBuffer buffer, int orientation) {
    }

    /**
     * FramesFrequency means a frame was dropped by the frame-rate limit and a copy waits for a
     * flush. Privacy means the strategies voted to skip.
     */
    private enum FrameSkipMode {
        FramesFrequency, Privacy
    }

    /**
     * Decides per frame whether the skip strategies or the frame-rate limit withhold it. It keeps
     * the newest allowed frame, masked or as a placeholder marker, and encodes it from the handler
     * once skipping ends. Skip start and end events are logged on each change.
     */
    class FrameSkipper {
        private final ActivityCallbacks lifecycleCallbacks;
        /**
         * Evaluated in insertion order by applyStrategies(). Every strategy is asked for every
         * frame.
         */
        private final List<SkipStrategy> strategies;
        private final SkipStrategy primaryStrategy;
        /**
         * Strategies whose last vote was to skip. checkStrategies() re-asks only these and removes
         * those that now allow frames.
         */
        private final HashSet<SkipStrategy> activeStrategies;
        private final Runnable lifecycleRunnable;
        private final Runnable skippedFrameRunnable;
        private final Runnable strategyCheckRunnable;
        private final Object bufferLock;
        private long lastFrameSentTime;
        /**
         * isPlaceholder, timestamp, savedBuffer and savedOrientation together describe the pending
         * frame the flush will encode.
         */
        private boolean isPlaceholder;
        private long timestamp;
        private ByteBuffer savedBuffer;
        private int savedOrientation;
        private FrameSkipMode skipMode;
        /**
         * skipScheduled and scheduledUntil track the pending flush, so scheduleSkippedFrame() can
         * only move it later.
         */
        private volatile boolean skipScheduled;
        private long scheduledUntil;
        /**
         * Result of the last processFrame() call. A change in it logs a Start or End skip event.
         */
        private volatile boolean skipping;
        final ScreenCapture screenCapture;

        FrameSkipper() {
            this.screenCapture = ScreenCapture.this;

            this.bufferLock = new Object();
            this.savedOrientation = Configuration.ORIENTATION_UNDEFINED;

            this.primaryStrategy = new PrivacyStrategy();

            this.strategies = new ArrayList<SkipStrategy>();

            this.activeStrategies = new HashSet<>();

            // Resumed and stopped activities trigger a recheck of lifecycle-dependent strategies
            // on the handler thread.
            this.lifecycleCallbacks = new ActivityCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    handler.post(lifecycleRunnable);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    handler.post(lifecycleRunnable);
                }
            };

            // Rechecks every active strategy. It is posted 100 ms after each skipped frame.
            this.strategyCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        checkStrategies(false);
                    } catch (Exception | OutOfMemoryError ex) {
                        Logger.error(TAG, "Failed to check strategies.", ex);
                    }
                }
            };

            this.lifecycleRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        checkStrategies(true);
                    }
                    catch (Exception | OutOfMemoryError ex) {
                        Logger.error(TAG, "Failed to handle activity lifecycle event.", ex);
                    }
                }
            };
            // Flushes the pending frame under the shared lock. It opens a new fragment first when
            // one is due, then encodes a placeholder or the saved pixels at the saved timestamp,
            // but only at Normal disk level. It then ends a privacy skip with an event and cancels
            // the strategy recheck.
            this.skippedFrameRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenCapture.this.lock.lock();
                        try {
                            if (!ScreenCapture.this.active) {
                                return;
                            }

                            VideoRecorderConfig videoRecorder = JalvibexCore.getInstance().getVideoRecorder();

                            // This uses the timestamp saved with the pending frame, so a flush
                            // after the fragment duration still rolls the fragment over.
                            if (ScreenCapture.this.hasNoTimestamp() ||
                                    timestamp - ScreenCapture.this.encodedTimestamp >= videoRecorder.getFragmentDuration() * 1000L) {
                                timestamp = ScreenCapture.this.initializeEncoder(timestamp);
                            }

                            DiskMemoryLevel diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
                            if (diskMemoryLevel == DiskMemoryLevel.Normal) {
                                if (isPlaceholder) {
                                    screenCapture.encodeAndSend(timestamp, true, hasNoTimestamp(), savedOrientation);
                                }
                                else {
                                    // savedBuffer is read under bufferLock because saveFrame() can
                                    // overwrite it from the frame callback.
                                    synchronized (bufferLock) {
                                        screenCapture.encodeFrameFromBuffer(timestamp, savedBuffer, frameSize, savedOrientation);
                                    }

                                    lastFrameSentTime = timestamp;
                                }

                                Logger.debug(TAG, "mEncoderSkippedFrameRunnable executed with timestamp: " + timestamp +
                                        "; isPlaceholder: " + isPlaceholder);
                            }
                        }
                        finally {
                            ScreenCapture.this.lock.unlock();
                        }

                        skipScheduled = false;

                        if (skipMode == FrameSkipMode.Privacy) {
                            JalvibexCore.getInstance().getLogger().addEvent(new SkipFrameEvent(timestamp, SkipFrameEvent.Type.End));

                            handler.removeCallbacks(strategyCheckRunnable);
                        }
                        skipMode = null;
                    }
                    catch (Exception | OutOfMemoryError ex) {
                        Logger.error(TAG, "mEncoderSkippedFrameRunnable failed", ex);
                    }
                }
            };
            // PrivacyStrategy is also kept as primaryStrategy; processFrame() checks it
            // separately.
            this.strategies.add(new WindowStateStrategy());
            this.strategies.add(new VideoOnlyStrategy());
            this.strategies.add(new ActivityStrategy());
            this.strategies.add(new ForegroundStrategy());
            this.strategies.add(new DialogStrategy());
            this.strategies.add(this.primaryStrategy);
            this.strategies.add(new KeyboardStrategy());
            this.strategies.add(new TransitionStrategy());
            this.strategies.add(new ScrollStrategy());

            // This strategy also receives the application's activity lifecycle callbacks, which
            // are registered here.
            ActivityTrackingStrategy strategy = new ActivityTrackingStrategy();
            Application application = JalvibexCore.getInstance().getApplication();
            application.registerActivityLifecycleCallbacks(strategy);

            this.strategies.add(strategy);
        }

        /**
         * Returns true when at least one strategy votes to skip. Because every strategy is
         * consulted, activeStrategies reflects all current votes. VideoOnlyStrategy is left out
         * for single frames.
         */
        private boolean applyStrategies(PrivacySnapshot snapshot,
                                        boolean forced,
                                        boolean fromSubmitFrame,
                                        CaptureMode captureMode,
                                        long now) {
            boolean result = false;
            for (SkipStrategy s : this.strategies) {
                if (captureMode == CaptureMode.SingleFrame) {
                    if (s instanceof VideoOnlyStrategy) {
                        continue;
                    }
                }

                if (s.shouldSkip(snapshot,
                        JalvibexCore.getInstance().getLifecycleInfo(),
                        fromSubmitFrame,
                        forced,
                        now)) {
                    this.activeStrategies.add(s);

                    result = true;
                }
                else {
                    this.activeStrategies.remove(s);
                }
            }

            return result;
        }

        /**
         * Records the timestamp and masks the buffer. A whole-screen result marks a placeholder
         * and keeps the older savedBuffer; otherwise the masked pixels are copied.
         */
        private void storeFrame(FrameGeometry frameSize,
                                ByteBuffer buffer,
                                long timestamp,
                                int orientation,
                                DeviceInfoProvider.DisplaySize displayMetrics) {
            this.timestamp = timestamp;

            PrivacyResult info = ScreenCapture.this.processPrivacyFrame(buffer,
                    frameSize.getWidth(), frameSize.getHeight(), timestamp, orientation, CaptureMode.Video, displayMetrics);
            if (info == PrivacyResult.WholeScreen) {
                this.isPlaceholder = true;
                this.savedOrientation = orientation;
            }
            else {
                this.saveFrame(buffer, orientation);
            }
        }

        /**
         * Copied under bufferLock because skippedFrameRunnable reads savedBuffer on the handler
         * thread. The buffer is allocated with the first frame's capacity, and again when a later
         * session's frames differ in size.
         */
        private void saveFrame(ByteBuffer buffer, int orientation) {
            synchronized (this.bufferLock) {
                this.isPlaceholder = false;
                this.savedOrientation = orientation;
                if (this.savedBuffer == null || this.savedBuffer.capacity() != buffer.capacity()) {
                    this.savedBuffer = ByteBuffer.allocateDirect(buffer.capacity());
                }

                buffer.rewind();
                this.savedBuffer.rewind();
                this.savedBuffer.put(buffer);
            }
        }

        /**
         * With no flush pending, the request always posts.
         */
        private void scheduleSkippedFrame(long duration) {
            long executionTime = System.currentTimeMillis() + duration;
            // A pending flush is only ever moved later, never earlier. With a flush due at t+300
            // ms, a 100 ms request made at t+50 (due t+150) is ignored.
            if (executionTime > this.scheduledUntil || !this.skipScheduled) {
                this.scheduledUntil = executionTime;
                this.screenCapture.handler.removeCallbacks(this.skippedFrameRunnable);
                this.screenCapture.handler.postDelayed(this.skippedFrameRunnable, duration);
                this.skipScheduled = true;
            }
        }

        /**
         * A lifecycle recheck asks only lifecycle-dependent strategies. When the last voting
         * strategy clears, the pending frame is flushed after 100 ms.
         */
        private void checkStrategies(boolean isLifeCycleCheck) {
            if (this.activeStrategies.isEmpty()) {
                return;
            }

            JalvibexCore core = JalvibexCore.getInstance();
            Iterator<SkipStrategy> iterator = this.activeStrategies.iterator();
            while (iterator.hasNext()) {
                SkipStrategy strategy = iterator.next();

                if (!isLifeCycleCheck || strategy.isLifecycleDependent()) {
                    if (!strategy.shouldSkip(core.getSessionManager(), core.getLifecycleInfo(),
                            false, false, System.currentTimeMillis())) {
                        iterator.remove();
                    }
                }
            }

            if (this.activeStrategies.isEmpty()) {
                long quantum = 100;
                this.scheduleSkippedFrame(quantum);
            }
        }

        /**
         * Lets a frame through when forced or when a full frame interval has passed since the last
         * frame sent. The first frame dropped in a streak is saved and a flush is scheduled one
         * interval later; later drops in the same streak are not saved. With a 200 ms interval and
         * the last frame sent at 1 000, a frame at 1 150 is saved and one at 1 180 is just
         * dropped.
         */
        boolean shouldSkipFrame(long timestamp,
                                ByteBuffer buffer,
                                boolean forced,
                                int orientation) {
            VideoRecorderConfig videoRecorder = JalvibexCore.getInstance().getVideoRecorder();
            long frameDuration =
                    FrameRate.getFrameDurationMs(videoRecorder.getFrameRate(), 100);

            if (forced || timestamp - this.lastFrameSentTime >= frameDuration) {
                this.lastFrameSentTime = timestamp;
            }
            else {
                FrameSkipMode newSkipMode = FrameSkipMode.FramesFrequency;
                // skipMode returns to null after a flush or reset(), so the next streak saves its
                // first frame again.
                if (this.skipMode != newSkipMode) {
                    this.timestamp = timestamp;
                    this.saveFrame(buffer, orientation);

                    this.scheduleSkippedFrame(frameDuration);
                    this.skipMode = newSkipMode;
                }

                return true;
            }

            return false;
        }

        /**
         * Runs the strategy vote. In Video mode it also stores the current frame as the pending
         * frame, except while PrivacyStrategy itself votes to skip. It logs skip transitions and
         * debounces a strategy recheck 100 ms after the latest skipped frame.
         */
        boolean processFrame(FrameGeometry frameSize,
                             ByteBuffer buffer,
                             boolean forced,
                             long timestamp,
                             int orientation,
                             boolean fromSubmitFrame,
                             CaptureMode captureMode,
                             DeviceInfoProvider.DisplaySize displayMetrics) {
            boolean result = this.applyStrategies(JalvibexCore.getInstance().getSessionManager(),
                    forced, fromSubmitFrame, captureMode, timestamp);

            // Single-frame probes need only the vote; no pending frame, events or timers are
            // touched.
            if (captureMode == CaptureMode.SingleFrame) {
                return result;
            }

            if (result) {
                FrameSkipMode newSkipMode = FrameSkipMode.Privacy;

                // A pending frame-rate flush is run at once, inline, so the earlier saved frame is
                // encoded before privacy skipping replaces it.
                if (this.skipMode == FrameSkipMode.FramesFrequency) {
                    if (this.skipScheduled) {
                        screenCapture.handler.removeCallbacks(this.skippedFrameRunnable);

                        this.skippedFrameRunnable.run();
                    }
                }

                this.skipMode = newSkipMode;

                // While PrivacyStrategy votes to skip, the current frame is not kept, so the
                // pending frame stays the last one stored before that vote.
                if (!this.activeStrategies.contains(this.primaryStrategy)) {
                    this.storeFrame(frameSize, buffer, timestamp, orientation, displayMetrics);
                }
            }
            else {
                this.storeFrame(frameSize, buffer, timestamp, orientation, displayMetrics);
            }

            if (this.skipping != result) {
                SkipFrameEvent.Type frameSkipType = result ?
                        SkipFrameEvent.Type.Start :
                        SkipFrameEvent.Type.End;

                JalvibexCore.getInstance().getLogger().addEvent(new SkipFrameEvent(timestamp,
                        frameSkipType));
            }

            if (result) {
                this.screenCapture.handler.removeCallbacks(this.strategyCheckRunnable);

                long quantum = 100;
                this.screenCapture.handler.postDelayed(this.strategyCheckRunnable, quantum);
            }

            this.skipping = result;

            return result;
        }

        /**
         * Cancels the pending flush and recheck only when a flush is scheduled. It always clears
         * the votes and the mode, and logs an End event if a skip was open. lastFrameSentTime is
         * kept, so the frame-rate limit still counts from the last frame sent.
         */
        void reset() {
            if (this.skipScheduled) {
                this.screenCapture.handler.removeCallbacks(this.skippedFrameRunnable);
                this.screenCapture.handler.removeCallbacks(this.strategyCheckRunnable);

                this.skipScheduled = false;
            }
            this.activeStrategies.clear();

            if (this.skipping) {
                this.skipping = false;

                SkipFrameEvent frameSkipEvent = new SkipFrameEvent(System.currentTimeMillis(), SkipFrameEvent.Type.End);

                JalvibexCore.getInstance().getLogger().addEvent(frameSkipEvent);
            }

            this.skipMode = null;
        }

        public boolean isSkipScheduled() {
            return this.skipScheduled;
        }
    }
}
