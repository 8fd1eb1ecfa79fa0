/*
 * Holds the state that drawing capture engines keep between frames, plus the helpers they share.
 * refreshFrame must run before a capture uses bitmap, canvas or pixelBuffer, since these stay null
 * until then. scheduleCapture resets the per-run markers before each run. The three throttle
 * timers, the timestamp caches, and the last orientation and view hash let a subclass tell when a
 * frame would catch motion or a window change. Theme lookups are cached per theme under their own
 * lock.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import common.PixelSize;
import frame.FrameGeometry;
import frame.FrameMetadata;
import timing.ThrottleTimer;

/**
 * What FrameGrabber (V1, drawing) and WindowFrameCapturer (V3, PixelCopy) share: the frame bitmap
 * and its buffer, the frame layout, the throttles and the window helpers. Subclasses run their
 * captures on BackgroundRunner under the core's state lock and post results to handler.
 */
abstract class FrameCapturer {
    final ScreenCapture capture;
    /**
     * Where finished frames are delivered.
     */
    final FrameCallback frameSink;
    final Handler handler;

    /**
     * Start time in ms of the last usable capture; null when the last capture gave no frame.
     */
    volatile Long lastTimestamp;

    // Set by refreshFrame. pixelBuffer is direct and holds bitmap.getByteCount() bytes.
    Bitmap bitmap;
    /**
     * Draws into bitmap and is replaced together with it.
     */
    Canvas canvas;
    ByteBuffer pixelBuffer;
    /**
     * Holds the frame bitmap's width and height; it is recreated only when the bitmap is.
     */
    FrameGeometry geometry;
    /**
     * One instance for the capturer's whole lifetime; getFrameSource hands out this same object.
     */
    final FrameMetadata frameSource = new FrameMetadata();
    /**
     * Screen pixels per frame pixel. float, so Math.round(int / scale) stays an int.
     */
    float scale = 1;
    final Paint paint = new Paint();
    PaintFlagsDrawFilter drawFilter;

    // The content area inside the frame; the margins match the crop in ScreenCapture.getLastFrame.
    final Rect portraitRect = new Rect();
    final Rect landscapeRect = new Rect();
    /**
     * Where the current window is drawn in the frame.
     */
    final Rect destRect = new Rect();
    /**
     * The screen in screen pixels, for the current orientation.
     */
    final Rect frameSize = new Rect();

    /**
     * Scrolling: frames are dropped while content moves under the secure masks.
     */
    final ThrottleTimer scrollTracker = new ThrottleTimer(250, ThrottleTimer.Mode.OnFalse);
    /**
     * Rotation, for as long as ScreenCapture blanks frames after one.
     */
    final ThrottleTimer orientationTracker = new ThrottleTimer(700, ThrottleTimer.Mode.OnFalse);
    /**
     * The window count changed: a dialog or popup is opening or closing.
     */
    final ThrottleTimer windowTracker = new ThrottleTimer(1000, ThrottleTimer.Mode.OnFalse);

    boolean windowManagerUnsupported;
    final ArrayList<Long> viewTimestamps = new ArrayList<>();
    final HashMap<String, Long> activityTimestamps = new HashMap<>();
    ScreenOrientation lastOrientation;
    Integer lastViewsHash;
    /**
     * -1 means no view count has been seen yet; scheduleCapture restores it before each run.
     */
    int lastViewCount = -1;
    /**
     * Two ints, the shape that getLocationOnScreen fills.
     */
    final int[] locationBuffer = new int[2];

    /**
     * A root that changed layout may have gained or lost a SurfaceView, so its cached lookup goes.
     */
    final View.OnLayoutChangeListener surfaceViewLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // In the base class onViewDetached also removes this listener, so it fires at most
            // once per registration.
            onViewDetached(v);
        }
    };

    /**
     * Weak keys, so a theme that is no longer referenced elsewhere drops out of the map together
     * with its entry.
     */
    private final WeakHashMap<Resources.Theme, ActivityThemeInfo> themeInfos = new WeakHashMap<>();

    FrameCapturer(FrameCallback frameSink, Handler handler, ScreenCapture capture) {
        this.frameSink = frameSink;
        this.handler = handler;
        this.capture = capture;
    }

    /**
     * Begins the video chain.
     */
    abstract void start();

    /**
     * Drops the bitmap and the per-run state, so the next start begins afresh.
     */
    abstract void release();

    /**
     * One synchronous frame; only engines that can draw without a running chain support it.
     */
    boolean captureSingleFrame() {
        // Default for engines without single-frame support: the caller gets false and no frame.
        return false;
    }

    FrameMetadata getFrameSource() {
        return frameSource;
    }

    FrameGeometry getFrameTarget() {
        return geometry;
    }

    ByteBuffer getBuffer() {
        return pixelBuffer;
    }

    /**
     * Called just before a run starts; the subclass posts the capture itself.
     */
    void scheduleCapture(CaptureMode mode) {
        // null means the next run starts with no usable last frame. -1 can't match any real view
        // count, so the first count of the run always looks like a change.
        lastTimestamp = null;
        lastViewCount = -1;
    }

    /**
     * Sizes the frame for mode. Idempotent: the bitmap, canvas and buffer are only recreated when
     * missing or when the frame size changed.
     */
    void refreshFrame(CaptureMode mode) {
        JalvibexCore core = JalvibexCore.getInstance();
        Application app = core.getApplication();
        DeviceInfoProvider info = core.getDeviceInfo();
        PixelSize size = info.getFrameSize(app, mode);
        int w = size.getWidth();
        int h = size.getHeight();
        // Compares against the bitmap's actual size, so a rotation that swaps width and height
        // also rebuilds everything. For example, 720×1280 to 1280×720 allocates a new 3 686
        // 400-byte buffer, at 4 bytes per ARGB_8888 pixel.
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            pixelBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
            geometry = new FrameGeometry(w, h);
        }

        // Scale, margins and the screen rect are reset on every call, even when the bitmap is
        // kept, because they depend on the mode and the display.
        scale = info.getScaleFactor(app, mode);
        int margin = info.getFrameMargin(app, mode);
        // Portrait keeps the margin on the left and right, landscape on the top and bottom. With w
        // 600, h 1000 and margin 20, portrait is 20,0–580,1000 and landscape is 0,20–600,980.
        portraitRect.set(margin, 0, w - margin, h);
        landscapeRect.set(0, margin, w, h - margin);
        DeviceInfoProvider.DisplaySize display = info.getDisplaySize(app);
        frameSize.set(0, 0, display.width, display.height);
    }

    /**
     * The root window's bounds in screen pixels, or null when it is detached or empty.
     */
    Rect getWindowFrame(View root) {
        // A detached root, or one not yet measured, gives null rather than an empty rect.
        if (root == null || !root.isAttachedToWindow() || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        // For example, a root at 0,63 sized 1080×1794 gives 0,63–1080,1857.
        return new Rect(location[0], location[1], location[0] + root.getWidth(), location[1] + root.getHeight());
    }

    ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        // The whole check-then-create runs under the map's lock, so two threads asking for the
        // same theme don't both read its attributes.
        synchronized (themeInfos) {
            ActivityThemeInfo info = themeInfos.get(theme);
            if (info == null) {
                // obtainStyledAttributes wants the ids in ascending order.
                TypedArray a = theme.obtainStyledAttributes(new int[]{
                        android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
                info = new ActivityThemeInfo();
                // Both default to false when the theme doesn't set the attribute.
                info.IsWindowFloating = a.getBoolean(0, false);
                info.IsWindowTranslucent = a.getBoolean(1, false);
                // The TypedArray is returned to the pool here and must not be read afterward.
                a.recycle();
                themeInfos.put(theme, info);
            }
            return info;
        }
    }

    /**
     * The base removes its listener; subclasses also drop what they cached for the view.
     */
    protected void onViewDetached(View view) {
        view.removeOnLayoutChangeListener(surfaceViewLayoutListener);
    }

    /**
     * The library's own screens are never recorded.
     */
    static boolean isExcludedActivity(Activity activity) {
        // A null activity is never excluded, and only exact classes match, because getClass is
        // looked up in the set as it is.
        return activity != null && JalvibexCore.ACTIVITY_CLASSES.contains(activity.getClass());
    }

    /**
     * An activity's base window; the current activity's window is moved above such a window left
     * over from another activity.
     */
    static boolean isPrimaryView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Params that aren't WindowManager.LayoutParams, or a window of any other type such as a
        // dialog or popup, give false.
        return params instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    static boolean isSameSize(int width1, int width2, int height1, int height2) {
        // The arguments are both widths first, then both heights.
        return width1 == width2 && height1 == height2;
    }

    static Long getTimestamp(Map<String, Long> timestamps, String key) {
        // Null when nothing was stored for the key.
        return timestamps.get(key);
    }
}
