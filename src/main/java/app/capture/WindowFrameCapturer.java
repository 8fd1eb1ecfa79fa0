/*
 * Captures app screen frames with the PixelCopy API and composes them into one frame for the frame
 * sink. Each pass collects the visible app windows, either by reflecting on the window manager's
 * view and root lists or by falling back to the current activity's window. It orders them bottom
 * to top and issues asynchronous pixel copies for at most the top three targets into pooled
 * bitmaps. When the last copy callback arrives, composeFrames draws every slot onto the shared
 * canvas, passes the buffer on and schedules the next pass. The expectedCopies and completedCopies
 * counters tie the passes to the callbacks, and both sides work on them under the core state lock.
 */
package app.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import gui.ViewFinder;
import reflection.WindowManagerReflection;
import utils.BackgroundRunner;
import utils.CollectionUtils;
import util.IntHolder;
import utils.Logger;

/**
 * Frame capturer that uses Android 7.0 (API 24)
 * {@link PixelCopy} API.
 */
@TargetApi(Build.VERSION_CODES.N)
public class WindowFrameCapturer extends FrameCapturer {

    private static final String TAG = "g";

    /**
     * Reusable copy slots, indexed by copyIndex during a pass. copyFrames handles at most three
     * targets and copyTargetFrame issues at most two requests per target, so six slots cover a
     * full pass.
     */
    private final PixelCopyRequest[] copyRequests = new PixelCopyRequest[6];
    /**
     * Up to six bitmaps keyed by bitmapKey (size plus slot). Bitmaps removed or replaced are
     * recycled by BitmapLruCache.
     */
    private final BitmapLruCache bitmapCache = new BitmapLruCache(6);

    /**
     * Number of copy callbacks a pass waits for before composing. Zero means no pass is pending,
     * and the Video-mode guard in captureFrame only starts a pass when this is zero or less.
     */
    private int expectedCopies;
    private int completedCopies;

    /**
     * Maps a root view to a weak reference to the SurfaceView found under it. A reference to null
     * is also stored, so a view known to have no SurfaceView is not searched again.
     */
    private final WeakHashMap<View, WeakReference<SurfaceView>> surfaceViewCache = new WeakHashMap<>();
    /**
     * Screen location of a view's anchor, used as the SurfaceView offset in copy requests. Entries
     * are dropped by layoutChangeListener.
     */
    private final WeakHashMap<View, Point> locationCache = new WeakHashMap<>();
    /**
     * Scratch list for collectViewTargets, cleared before and after each use so it holds no view
     * references between passes.
     */
    private final ArrayList<CaptureTarget> targetsToDraw = new ArrayList<>();
    private final Rect sourceRect = new Rect();
    /**
     * Pool of CaptureTarget objects reused across passes. poolIndex counts how many are handed out
     * in the current pass.
     */
    private final List<CaptureTarget> targetPool = new ArrayList<>();
    private int poolIndex;
    private final IntHolder copyIndex = new IntHolder();

    /**
     * Single-element list reused for the fallback window target, so getTargets allocates nothing
     * on that path.
     */
    private final ArrayList<CaptureTarget> resultTargets = new ArrayList<>();

    /**
     * Drops the cached location of a view once it lays out again, so the next getScreenLocation
     * call reads a fresh position.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v,
                                   int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            synchronized (locationCache) {
                locationCache.remove(v);
            }
        }
    };

    /**
     * Scheduled entry point for video capture. Passing false makes capture retry later instead of
     * blocking when the state lock is busy.
     */
    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            capture(CaptureMode.Video, false);
        }
    };

    /**
     * Marks the scroll tracker changed whenever a registered view tree scrolls. shouldSkipCapture
     * reads that flag under the same monitor.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            synchronized (scrollTracker) {
                scrollTracker.setChanged(true);
            }
        }
    };

    private boolean forceDrawAll;

    /**
     * Creates the WindowFrameCapturer.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    WindowFrameCapturer(@NonNull FrameCallback callback, Handler handler, ScreenCapture screenCapture) {
        super(callback, handler, screenCapture);

        // Filled up front so every slot index used in a pass refers to an existing request.
        for (int i = 0; i < copyRequests.length; i++) {
            copyRequests[i] = new PixelCopyRequest();
        }

        // Placeholder so getTargets can call set(0, ...) without first adding an element.
        resultTargets.add(null);

        // Read once at construction. When true, SurfaceViews are always copied separately and
        // invalid slots are not blacked out.
        forceDrawAll = JalvibexCore.getInstance().getBoxedBooleanOption("forceDrawAllSurfaces", Boolean.FALSE);
    }

    private boolean shouldSkipCapture() {
        // Without either core flag set, frames are never skipped. Otherwise capture is skipped
        // while scrolling or rotation is marked changed.
        if (!JalvibexCore.getInstance().isSessionSampled() && !JalvibexCore.getInstance().getSessionManager().isActive()) {
            return false;
        }

        boolean scrollChanged;
        // Read under the scrollTracker monitor, because scrollListener writes the flag from view
        // tree callbacks.
        synchronized (scrollTracker) {
            scrollChanged = scrollTracker.hasChanged();
        }

        return scrollChanged || orientationTracker.hasChanged();
    }

    private List<CaptureTarget> getTargets(@NonNull Activity activity) {
        // Resets the pool cursor so this pass reuses pooled targets from the first slot.
        poolIndex = 0;

        List<CaptureTarget> viewsToDraw = getViewsFromWindowManager(activity);

        if (!CollectionUtils.isEmpty(viewsToDraw)) {
            return viewsToDraw;
        }

        // The PixelCopy request that takes a Window needs API 26, so the whole-window fallback is
        // used only from O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Window window = getActivityWindow(activity);
            if (window != null) {
                CaptureTarget target = obtainTarget();
                target.setWindowTarget(window);
                // Overwrites the placeholder or the previous pass's target in the shared
                // one-element list.
                resultTargets.set(0, target);

                return resultTargets;
            }
        }

        return null;
    }

    /**
     * Returns null when reflection is unsupported, a list is missing or the two lists differ in
     * size. An exception yields the partial or empty list built so far. Either way getTargets
     * falls back to the activity window when nothing usable is returned. On success the list runs
     * bottom to top, from the highest non-floating window up to the topmost window.
     */
    private List<CaptureTarget> getViewsFromWindowManager(Activity activity) {
        if (windowManagerUnsupported) {
            return null;
        }

        List<CaptureTarget> result = new LinkedList<>();
        Object windowManagerGlobal;

        try {
            Context windowContext;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowContext = JalvibexCore.getInstance().getWindowContext();
            } else {
                windowContext = JalvibexCore.getInstance().getApplication();
            }

            WindowManager windowManager = (WindowManager) windowContext.getSystemService(Context.WINDOW_SERVICE);

            windowManagerGlobal = null;
            try {
                windowManagerGlobal = WindowManagerReflection.getGlobalField().get(windowManager);
            } catch (NoSuchFieldException noSuchFieldException) {
                // Remembered so later passes skip reflection at once and go straight to the
                // activity-window fallback.
                windowManagerUnsupported = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
            return result;
        }

        if (windowManagerGlobal == null) {
            return null;
        }

        try {
            List<?> roots = (List<?>) WindowManagerReflection.getRootsField(windowManagerGlobal).get(windowManagerGlobal);
            List<?> views = WindowManagerReflection.getViews(windowManagerGlobal);

            if (views == null || roots == null) {
                return null;
            }

            // Views and roots are parallel lists that collectSurfaceTargets pairs by index, so
            // differing sizes make the pairing unusable.
            if (views.size() != roots.size()) {
                return null;
            }

            targetsToDraw.clear();
            collectViewTargets(views, roots, activity, targetsToDraw);

            // Collect windows from the top down until a non-floating one
            for (int i = targetsToDraw.size() - 1; i >= 0; i--) {
                CaptureTarget target = targetsToDraw.get(i);
                Context context = target.view.getContext();

                if (context == null) {
                    continue;
                }

                // Prepending while walking down keeps the result in bottom-to-top order.
                result.add(0, target);

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) target.view.getLayoutParams();
                // Walking down the stack stops at the first window with a non-floating theme,
                // because anything below it is hidden. Example: with stack [activity A, floating
                // dialog D, popup P], P is added and the walk goes on, D is added and the walk
                // goes on, then A is added and the walk stops, giving [A, D, P]. An excluded
                // activity aborts the whole list.
                if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity contextActivity = ViewUtils.findActivity(target.view);
                    if (FrameCapturer.isExcludedActivity(contextActivity)) {
                        return null;
                    }

                    if (isNonFloatingTheme(getThemeInfo(contextActivity.getTheme()))) {
                        break;
                    }
                } else if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION
                        && context instanceof ContextThemeWrapper
                        && isNonFloatingTheme(getThemeInfo(context.getTheme()))) {
                    break;
                }
            }

            targetsToDraw.clear();

            return result;
        } catch (Exception e) {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
            return result;
        }
    }

    /**
     * Hands out the next pooled target and grows the pool on demand. Targets are cleared by
     * releaseTargets, so callers must not keep them past a pass.
     */
    private CaptureTarget obtainTarget() {
        while (targetPool.size() <= poolIndex) {
            targetPool.add(new CaptureTarget());
        }

        CaptureTarget target = targetPool.get(poolIndex);

        poolIndex++;

        return target;
    }

    /**
     * Clears every pooled target so no view, surface or window stays referenced. capture calls
     * this before and after each pass.
     */
    private void releaseTargets() {
        for (CaptureTarget target : targetPool) {
            target.clear();
        }
    }

    private void registerScrollListeners(List<CaptureTarget> targets) {
        for (CaptureTarget target : targets) {
            View view = target.getView();

            if (view != null) {
                // Removing before adding keeps the listener registered only once, even though this
                // runs each time the target list changes.
                view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }
    }

    /**
     * Builds the ordered list in three steps: collect the windows with surfaces, move the activity
     * window above launch windows, then lift each sub-window above its owner.
     */
    private void collectViewTargets(List<?> views,
                                    List<?> roots,
                                    Activity activity,
                                    ArrayList<CaptureTarget> targets) {
        if (views.size() != 0) {
            collectSurfaceTargets(views, roots, targets);
            sortTargets(targets, activity);

            reorderSubWindows(targets);
        }
    }

    private static void sortTargets(ArrayList<CaptureTarget> targets, Activity activity) {
        // Swap the activity window with the topmost launch window above it.
        int activityWindowIndex = indexOfActivityWindow(targets, activity);
        // Nothing to do when the activity has no window or its window is already the topmost.
        if (activityWindowIndex < 0 || activityWindowIndex >= targets.size() - 1) {
            return;
        }

        // The loop includes the activity window itself, so finding no primary view above it leaves
        // an index no greater than activityWindowIndex and no swap happens. Example: with four
        // targets, the activity at 1 and a primary view at 3, entries 1 and 3 are swapped.
        int launchWindowIndex = 0;
        for (int i = targets.size() - 1; i >= activityWindowIndex; i--) {
            View view = targets.get(i).view;
            if (FrameCapturer.isPrimaryView(view)) {
                launchWindowIndex = i;
                break;
            }
        }

        if (launchWindowIndex > activityWindowIndex) {
            CaptureTarget temp = targets.get(activityWindowIndex);
            targets.set(activityWindowIndex, targets.get(launchWindowIndex));
            targets.set(launchWindowIndex, temp);

            return;
        }
    }

    /**
     * An application sub-window whose context wraps an Activity is swapped with its owner's window
     * when the owner sits above it. Example: [dialog of A, X, A] becomes [A, X, dialog].
     */
    private static void reorderSubWindows(ArrayList<CaptureTarget> targets) {
        for (int i = 0; i < targets.size(); i++) {
            CaptureTarget target = targets.get(i);
            WindowManager.LayoutParams viewParams = (WindowManager.LayoutParams) target.view.getLayoutParams();
            if (viewParams.type != WindowManager.LayoutParams.TYPE_APPLICATION
                    || !(target.view.getContext() instanceof ContextThemeWrapper)) {
                continue;
            }

            ContextThemeWrapper context = (ContextThemeWrapper) target.view.getContext();
            if (!(context.getBaseContext() instanceof Activity)) {
                continue;
            }

            int ownerWindowIndex = indexOfActivityWindow(targets, (Activity) context.getBaseContext());
            if (ownerWindowIndex > i) {
                targets.set(i, targets.get(ownerWindowIndex));
                targets.set(ownerWindowIndex, target);
            }
        }
    }


    /**
     * Returns the index of the first base application window that belongs to the given activity,
     * or -1 when there is none.
     */
    private static int indexOfActivityWindow(ArrayList<CaptureTarget> targets, Activity activity) {
        for (int i = 0; i < targets.size(); i++) {
            View view = targets.get(i).view;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    && ViewUtils.findActivity(view) == activity) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Targets and viewTimestamps are kept as parallel lists. Activity windows are placed in
     * ascending order of the timestamp recorded for their activity instance. Other window types
     * are appended with timestamp 0.
     */
    private void collectSurfaceTargets(List<?> views,
                                       List<?> roots,
                                       ArrayList<CaptureTarget> targets) {
        // Both lists are reused fields and must start empty for this pass.
        viewTimestamps.clear();
        activityTimestamps.clear();

        JalvibexCore.getInstance().getLifecycleInfo().fillActivityTimestamps(activityTimestamps);

        Surface surface;
        for (int i = 0; i < views.size(); i++) {
            View view = (View) views.get(i);
            if (view == null) {
                continue;
            }

            // Later code casts to WindowManager.LayoutParams, so views with other params are
            // skipped.
            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            Object viewRoot = roots.get(i);

            try {
                Object surfaceObject = ViewReflection.getSurfaceField(viewRoot).get(viewRoot);
                if (!(surfaceObject instanceof Surface)) {
                    continue;
                }

                surface = (Surface) surfaceObject;
            } catch (Exception e) {
                continue;
            }

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity activity = ViewUtils.findActivity(view);
                if (activity == null) {
                    continue;
                }

                String key = ObjectUtils.getInstanceKey(activity);
                Long instanceTimestamp = getTimestamp(activityTimestamps, key);

                // Activities with no recorded timestamp are left out of the capture.
                if (instanceTimestamp == null) {
                    continue;
                }

                insertSortedTarget(targets, viewTimestamps, view, surface, instanceTimestamp);
            } else { // Other window types are drawn on top
                CaptureTarget target = obtainTarget();
                target.setSurfaceTarget(view, surface);

                targets.add(target);
                viewTimestamps.add(0L);
            }
        }
    }

    /**
     * Linear scan to the first entry whose timestamp is not less than the new one, so equal
     * timestamps put the newcomer before the existing entry. Example: timestamps [0, 100, 300] and
     * a new 200 give index 2, leaving [0, 100, 200, 300].
     */
    private void insertSortedTarget(ArrayList<CaptureTarget> targets,
                                    ArrayList<Long> targetTimestamps,
                                    View view,
                                    Surface surface,
                                    Long instanceTimestamp) {
        int index = 0;
        while (index < targets.size() && targetTimestamps.get(index) < instanceTimestamp) {
            index++;
        }

        CaptureTarget target = obtainTarget();
        target.setSurfaceTarget(view, surface);

        targets.add(index, target);
        targetTimestamps.add(index, instanceTimestamp);
    }

    /**
     * Copies only the topmost targets. Example: with five targets, expectedCopies is 3 and
     * firstIndex is 2, so targets 2, 3 and 4 are copied. A rotation mid-pass or a failure on the
     * topmost target aborts the pass with false. The caller then reschedules, and callbacks
     * already issued are dropped because expectedCopies is 0.
     */
    private boolean copyFrames(List<CaptureTarget> targets, ScreenOrientation deviceOrientation, CaptureMode mode)
            throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, NoSuchFieldException {
        expectedCopies = Math.min(targets.size(), 3);
        completedCopies = 0;
        int firstIndex = Math.max(0, targets.size() - expectedCopies);

        copyIndex.value = 0;

        for (int i = firstIndex; i < targets.size(); i++) {
            if (ScreenOrientation.getCurrent(JalvibexCore.getInstance().getApplication()) != deviceOrientation) {
                lastTimestamp = null;
                expectedCopies = 0;
                return false;
            }

            if (!copyTargetFrame(targets.get(i), deviceOrientation, mode, copyIndex) &&
                    i == targets.size() - 1
            ) {
                lastTimestamp = null;
                expectedCopies = 0;
                return false;
            }
        }

        // The final count is the number of slots used, since each used slot yields one callback.
        expectedCopies = copyIndex.value;

        return true;
    }

    /**
     * Probes slots 0 to 5 for a cached bitmap of this size that no request issued earlier in this
     * pass (indices below indexLimit) holds. If a slot is empty, a bitmap is created there at the
     * scaled size. Example: a 1080x2400 rect with scale 2 gives a 540x1200 bitmap.
     */
    private Bitmap obtainBitmap(Rect sourceRect, int indexLimit) {
        Long key = null;

        for (int i = 0; i < 6; i++) {
            key = bitmapKey(sourceRect, i);

            Bitmap bitmap = bitmapCache.get(key);
            if (bitmap == null) {
                break;
            }

            boolean busy = false;
            for (int j = 0; j < indexLimit; j++) {
                if (copyRequests[j].bitmap == bitmap) {
                    busy = true;
                    break;
                }
            }

            if (!busy) {
                return bitmap;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.round(sourceRect.width() / scale),
                Math.round(sourceRect.height() / scale),
                Bitmap.Config.ARGB_8888);

        bitmapCache.put(key, bitmap);

        return bitmap;
    }

    private static Long bitmapKey(Rect sourceRect, int index) {
        // Packs width, height and slot into one number. Example: 1080x2400 in slot 1 gives 1080 +
        // 24,000,000 + 100,000,000 = 125,001,080. Keys stay distinct while width and height stay
        // below 10000.
        return sourceRect.width() + sourceRect.height() * 10000L + index * 100000000L;
    }

    /**
     * Rejects views that are not laid out, attached and shown, or whose surface is invalid. When a
     * usable SurfaceView is present, its coverage of the window decides the copy. Example: a
     * 1080x600 surface in a 1080x2400 window averages (100 + 25) / 2 = 62.5 percent, which is
     * under 85. So the window and the surface are copied separately. A surface covering more is
     * copied alone.
     */
    private boolean copyTargetFrame(CaptureTarget target, ScreenOrientation deviceOrientation, CaptureMode mode, IntHolder index) throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        DeviceInfoProvider.DisplaySize captureAreaSize = JalvibexCore.getInstance().getDeviceInfo().getDisplaySize(JalvibexCore.getInstance().getApplication());

        View view = target.getView();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0
                || !ViewUtils.isLaidOutSafe(view, true)
                || !ViewUtils.isAttachedToWindowSafe(view)
                || !view.isShown()
        ) {
            return false;
        }

        if (!isSurfaceValid(view)) {
            return false;
        }

        Rect viewRect = getWindowFrame(view);
        if (!isViewRectValid(view, viewRect)) {
            return false;
        }

        boolean isInitialRectValid = viewRect != null && viewRect.width() > 0 && viewRect.height() > 0;

        SurfaceView surfaceView = findSurfaceView(view);
        if (surfaceView != null
                && surfaceView.getHolder() != null
                && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid()
                && surfaceView.getWidth() > 0
                && surfaceView.getHeight() > 0
        ) {
            boolean surfaceCoversPartOfWindow = false;
            if (isInitialRectValid) {
                float percentX = (float) surfaceView.getWidth() / viewRect.width() * 100.0f;
                float percentY = (float) surfaceView.getHeight() / viewRect.height() * 100.0f;
                surfaceCoversPartOfWindow = (percentY + percentX) / 2.0f < 85.0f;
            }

            if (surfaceCoversPartOfWindow || forceDrawAll) {
                requestPixelCopy(target, null, viewRect, deviceOrientation, mode, index);

                // The slot index already points past the window request, so this scratch rect
                // belongs to the slot that receives the surface copy. configure stores the Rect
                // reference, so a per-slot rect keeps viewRect unchanged for the window slot.
                Rect surfaceRect = copyRequests[index.value].getScratchRect();
                surfaceRect.set(viewRect);
                offsetRectToWindow(surfaceRect, surfaceView);

                // The surface copy is only requested when its rect overlaps the display area.
                if (com.jalvibex.library.util.GeometryUtils.intersects(captureAreaSize, surfaceRect)) {
                    expectedCopies++;
                    requestPixelCopy(null, surfaceView, surfaceRect, deviceOrientation, mode, index);
                }
            } else {
                offsetRectToWindow(viewRect, surfaceView);
                requestPixelCopy(null, surfaceView, viewRect, deviceOrientation, mode, index);
            }
        } else {
            if (!isInitialRectValid) {
                return false;
            }

            requestPixelCopy(target, null, viewRect, deviceOrientation, mode, index);
        }

        return true;
    }

    /**
     * Reads the root's surface through reflection. Reflection errors propagate to captureFrame's
     * catch, which ends the pass.
     */
    private boolean isSurfaceValid(View view) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        Object viewRoot = ViewReflection.getViewRootImplMethod().invoke(view);
        Object surface = ViewReflection.getSurfaceField(viewRoot).get(viewRoot);

        return surface instanceof Surface && ((Surface) surface).isValid();
    }

    /**
     * Returns the cached location if present. Without an anchor, (0, 0) is cached. With an anchor,
     * its screen position is read and the layout listener is attached, which can later clear the
     * entry.
     */
    private Point getScreenLocation(View view) {
        synchronized (locationCache) {
            Point location = locationCache.get(view);
            if (location != null) {
                return location;
            }

            View anchorView = ViewFinder.findAnchorView(view);

            if (anchorView == null) {
                location = new Point(0, 0);
                locationCache.put(view, location);
            } else {
                anchorView.getLocationOnScreen(locationBuffer);
                location = new Point(locationBuffer[0], locationBuffer[1]);

                anchorView.removeOnLayoutChangeListener(layoutChangeListener);
                anchorView.addOnLayoutChangeListener(layoutChangeListener);
            }

            return location;
        }
    }

    /**
     * Holds either a window target, whose view is resolved from the decor view, or a view with its
     * surface. Each setter nulls the other mode's fields.
     */
    private static class CaptureTarget {
        View view;
        Surface surface;
        Window window;

        void setSurfaceTarget(View view, Surface surface) {
            this.view = view;
            this.surface = surface;
            this.window = null;
        }

        void setWindowTarget(Window window) {
            this.window = window;
            this.view = null;
            this.surface = null;
        }

        View getView() {
            if (window != null) {
                // peekDecorView does not create a decor view, so this returns null while the
                // window has none yet.
                return window.peekDecorView();
            }

            return view;
        }

        void clear() {
            setWindowTarget(null);
        }
    }

    /**
     * Returns the cached lookup, which can be null because nothing was found or because the
     * SurfaceView was collected. On a miss, the hierarchy is searched and the layout listener is
     * registered.
     */
    private SurfaceView findSurfaceView(View view) {
        SurfaceView findResult;
        synchronized (surfaceViewCache) {
            WeakReference<SurfaceView> cache = surfaceViewCache.get(view);
            if (cache != null) {
                return cache.get();
            }

            findResult = ViewUtils.getViewOfType(view, SurfaceView.class);
            surfaceViewCache.put(view, new WeakReference<>(findResult));
        }

        view.removeOnLayoutChangeListener(surfaceViewLayoutListener);
        view.addOnLayoutChangeListener(surfaceViewLayoutListener);

        return findResult;
    }

    /**
     * Moves the rect's origin by the view's position in its window and sizes the rect to the view.
     * Example: a rect at top 100 and a 1080x600 view at (0, 300) give (0, 400, 1080, 1000).
     */
    private void offsetRectToWindow(Rect rect, View view) {
        view.getLocationInWindow(locationBuffer);
        rect.left = rect.left + locationBuffer[0];
        rect.right = rect.left + view.getWidth();
        rect.top = rect.top + locationBuffer[1];
        rect.bottom = rect.top + view.getHeight();
    }

    private void requestPixelCopy(CaptureTarget target,
                                  SurfaceView surfaceView,
                                  Rect rect,
                                  ScreenOrientation deviceOrientation,
                                  CaptureMode mode,
                                  IntHolder index) {
        if (target == null && surfaceView == null) {
            return;
        }

        // The bitmap is chosen before the index advances, so only slots configured earlier in this
        // pass count as busy.
        Bitmap bitmap = obtainBitmap(rect, index.value);
        PixelCopyRequest request = copyRequests[index.value++];

        Handler callbackHandler;
        // Video callbacks go to the capturer's handler. Other modes go to the background runner's
        // handler.
        if (mode == CaptureMode.Video) {
            callbackHandler = handler;
        } else {
            callbackHandler = BackgroundRunner.getHandler();
        }

        if (target != null) {
            request.configure(rect, bitmap, deviceOrientation, false, null);
            if (target.window != null) {
                // The Window overload of PixelCopy.request needs API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PixelCopy.request(target.window, bitmap, request, callbackHandler);
                }
            } else {
                PixelCopy.request(target.surface, bitmap, request, callbackHandler);
            }
        } else {
            // SurfaceView copies carry their anchor location, which composeFrames uses to trim
            // rows above that offset.
            request.configure(rect, bitmap, deviceOrientation, true, getScreenLocation(surfaceView));
            PixelCopy.request(surfaceView, bitmap, request, callbackHandler);
        }
    }

    /**
     * One copy slot: the parameters composeFrames needs to place the bitmap, plus the completion
     * listener that counts callbacks.
     */
    private class PixelCopyRequest implements PixelCopy.OnPixelCopyFinishedListener {
        private Rect sourceRect;
        private Bitmap bitmap;
        private ScreenOrientation orientation;

        private boolean surfaceViewTarget;
        private boolean valid;
        private Point offset;

        /**
         * Created lazily and owned by this slot, so it remains valid for as long as the slot holds
         * it.
         */
        private Rect scratchRect;

        boolean hasOffset() {
            return offset != null &&
                    (offset.x != 0 || offset.y != 0);
        }

        Rect getScratchRect() {
            if (scratchRect == null) {
                scratchRect = new Rect();
            }

            return scratchRect;
        }

        void configure(Rect sourceRect,
                       Bitmap bitmap,
                       ScreenOrientation orientation,
                       boolean surfaceViewTarget,
                       Point offset) {
            this.sourceRect = sourceRect;
            this.bitmap = bitmap;
            this.orientation = orientation;
            this.surfaceViewTarget = surfaceViewTarget;
            this.offset = offset;
            this.valid = true;
        }

        @Override
        public void onPixelCopyFinished(int copyResult) {
            // Takes the same state lock a capture pass holds, so callback counting and pass setup
            // never interleave.
            JalvibexCore.getInstance().getStateLock().lock();
            boolean allCopiesDone = false;
            try {
                if (!capture.isRunning()) {
                    return;
                }

                // Drops callbacks once the expected count is reached, or after expectedCopies was
                // reset to 0 by start, release or the finally below.
                if (completedCopies >= expectedCopies) {
                    return;
                }

                // A SurfaceView with no data only marks its slot invalid, and compose fills it
                // black. Any other failure clears lastTimestamp, which sends compose to
                // writeFrame.
                if (surfaceViewTarget && (copyResult == PixelCopy.ERROR_SOURCE_INVALID || copyResult == PixelCopy.ERROR_SOURCE_NO_DATA)) {
                    valid = false;
                } else if (copyResult != PixelCopy.SUCCESS || expectedCopies == 0) {
                    lastTimestamp = null;
                }

                completedCopies++;

                if (completedCopies == expectedCopies) {
                    allCopiesDone = true;
                    composeFrames();
                }
            } catch (Exception | OutOfMemoryError exc) {
                Logger.error(TAG, "onPixelCopyFinished failed", exc);
            } finally {
                if (allCopiesDone) {
                    // Reset so late callbacks are dropped and the next Video pass is allowed to
                    // start.
                    expectedCopies = 0;
                }
                JalvibexCore.getInstance().getStateLock().unlock();
            }
        }
    }

    private boolean isViewRectValid(View view, Rect viewRect) {
        // A null rect is accepted only when the view matches the frame size.
        if (viewRect == null && !isSameSize(view.getWidth(), frameSize.width(), view.getHeight(), frameSize.height())) {
            Logger.warn(TAG, "viewRect is null in updateFrameBitmap() method");
            return false;
        }

        return true;
    }

    /**
     * Starts destRect from the base rect for the orientation. When the view rect differs from the
     * frame size, it shifts and sizes destRect by the rect scaled down. Example: scale 2 and view
     * rect (100, 200, 600, 1200) give left 50, top 100, right 300 and bottom 600.
     */
    private void computeCropRect(Rect viewRect, ScreenOrientation deviceOrientation) {
        Rect sourceRect = deviceOrientation == ScreenOrientation.Landscape ? landscapeRect : portraitRect;
        com.jalvibex.library.util.GeometryUtils.copy(sourceRect, destRect);

        if (viewRect != null && !isSameSize(viewRect.width(), frameSize.width(), viewRect.height(), frameSize.height())) {
            destRect.left = (int) (destRect.left + viewRect.left / scale);
            destRect.top = (int) (destRect.top + viewRect.top / scale);
            destRect.right = destRect.left + Math.round(viewRect.width() / scale);
            destRect.bottom = destRect.top + Math.round(viewRect.height() / scale);
        }
    }

    /**
     * A forced capture waits for the lock. A scheduled capture only tries the lock and reposts
     * itself if the lock is busy, so it never blocks.
     */
    private void capture(CaptureMode mode, boolean force) {
        if (force) {
            JalvibexCore.getInstance().getStateLock().lock();
        } else if (!JalvibexCore.getInstance().getStateLock().tryLock()) {
            BackgroundRunner.postDelayed(captureRunnable, ScheduleArgs.getDelay(null));
            return;
        }

        try {
            captureFrame(mode);
        } finally {
            releaseTargets();
            JalvibexCore.getInstance().getStateLock().unlock();
        }
    }

    private void captureFrame(CaptureMode mode) {
        // SingleFrame always proceeds. Video proceeds only while capture is running and no copies
        // are pending.
        if (!(capture.isRunning() && expectedCopies <= 0) && mode == CaptureMode.Video) {
            return;
        }

        releaseTargets();

        boolean pendingCopies = false;
        try {
            lastTimestamp = null;
            frameSource.refresh(JalvibexCore.getInstance());

            refreshFrame(mode);

            // When capture is blocked or disk memory is not Normal, no pixels are copied. Only the
            // buffer is prepared and the frame time stamped.
            if (!frameSource.usesPixelCopy()) {
                if (pixelBuffer == null) {
                    refreshFrame(mode);
                }
                lastTimestamp = System.currentTimeMillis();

                return;
            }

            final Activity activity = JalvibexCore.getInstance().getLifecycleInfo().getCurrentActivity();
            if (activity == null) {
                lastTimestamp = null;
                return;
            }

            List<CaptureTarget> targets = getTargets(activity);
            if (!CollectionUtils.isEmpty(targets)) {
                // A change in the number of windows since the last pass is reported through
                // windowTracker. The value -1 marks the first pass.
                if (lastViewCount != -1 && lastViewCount != targets.size()) {
                    windowTracker.setChanged(true);
                }

                lastViewCount = targets.size();
                lastTimestamp = System.currentTimeMillis();

                final ScreenOrientation deviceOrientation = ScreenOrientation.getCurrent(JalvibexCore.getInstance().getApplication());
                // CaptureTarget does not override hashCode, so this hash reflects which pooled
                // objects are listed and in what order, not the windows they hold.
                int listHash = targets.hashCode();

                boolean orientationChanged = lastOrientation != null && deviceOrientation != lastOrientation;
                // The canvas is cleared to black for single frames, after rotation, or when the
                // target list changed, so stale pixels from removed windows are not reused.
                if (mode == CaptureMode.SingleFrame || orientationChanged) {
                    canvas.drawRGB(0, 0, 0);
                } else if (lastViewsHash != null && lastViewsHash != listHash) {
                    canvas.drawRGB(0, 0, 0);
                }

                if (lastViewsHash == null || lastViewsHash != listHash) {
                    registerScrollListeners(targets);
                }

                lastOrientation = deviceOrientation;
                lastViewsHash = listHash;

                if (orientationChanged) {
                    orientationTracker.setChanged(true);
                }

                // Checked after the orientation and hash bookkeeping, so a skipped pass still
                // records the current state.
                if (shouldSkipCapture()) {
                    lastTimestamp = null;
                    return;
                }

                // True means callbacks are pending and composeFrames will reschedule. Otherwise
                // the finally block reschedules.
                pendingCopies = copyFrames(targets, deviceOrientation, mode);
            }
        } catch (Exception | OutOfMemoryError exc) {
            Logger.error(TAG, "getDrawingCacheInternal failed", exc);
            lastTimestamp = null;
        } finally {
            if (!pendingCopies) {
                BackgroundRunner.postDelayed(captureRunnable, ScheduleArgs.getDelay(lastTimestamp));
            }
        }
    }

    /**
     * Hands on the existing buffer with the current time and the boolean argument true, unlike the
     * composed path.
     */
    private void writeFrame() throws IOException {
        JalvibexCore core = JalvibexCore.getInstance();
        int rotation = core.getDeviceInfo().getDisplayOrientation(core.getApplication());
        DeviceInfoProvider.DisplaySize captureSize = core.getDeviceInfo().getDisplaySize(core.getApplication());

        frameSink.onFrame(pixelBuffer, geometry, frameSource, System.currentTimeMillis(), true, rotation, captureSize);
    }

    private void composeFrames() throws IOException {
        // Rescheduled first, so the next pass is queued even if drawing below throws.
        BackgroundRunner.postDelayed(captureRunnable, ScheduleArgs.getDelay(lastTimestamp));

        DeviceInfoProvider.DisplaySize captureSize = JalvibexCore.getInstance().getDeviceInfo().getDisplaySize(JalvibexCore.getInstance().getApplication());

        if (lastTimestamp == null) {
            writeFrame();
            return;
        }

        int validCopies = 0;
        for (int i = 0; i < expectedCopies; i++) {
            PixelCopyRequest copy = copyRequests[i];

            computeCropRect(copy.sourceRect, copy.orientation);

            if (!copy.valid) {
                // Fill the area with black unless all surfaces are forced
                if (!forceDrawAll) {
                    // An invalid SurfaceView slot is painted black so earlier pixels do not remain
                    // in its area.
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(destRect, paint);
                }

                continue;
            }

            if (JalvibexCore.getInstance().getVideoRecorder().getScaleFactor() < 1.0) {
                if (drawFilter == null) {
                    drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                            | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG, 0);
                }
                canvas.setDrawFilter(drawFilter);
            }

            // Example: a source bottom of 2600 with capture height 2400 and scale 2 trims 100
            // bitmap rows from both the source and the destination bottom.
            if (copy.surfaceViewTarget && copy.sourceRect.bottom > captureSize.height) {
                // Cut off the part below the capture area.
                int offset = Math.round((copy.sourceRect.bottom - captureSize.height) / scale);

                sourceRect.top = 0;
                sourceRect.right = copy.bitmap.getWidth();
                sourceRect.bottom = copy.bitmap.getHeight() - offset;

                destRect.bottom -= offset;

                canvas.drawBitmap(copy.bitmap, sourceRect, destRect, paint);
            } else if (copy.hasOffset() && copy.offset.y > copy.sourceRect.top) {
                // Example: an offset y of 300 with source top 100 and scale 2 skips the first 100
                // bitmap rows and lowers the destination top by the same amount.
                int offset = Math.round((copy.offset.y - copy.sourceRect.top) / scale);

                sourceRect.top = offset;
                sourceRect.bottom = copy.bitmap.getHeight();
                sourceRect.right = copy.bitmap.getWidth();

                destRect.top += offset;

                canvas.drawBitmap(copy.bitmap, sourceRect, destRect, paint);
            } else {
                canvas.drawBitmap(copy.bitmap, destRect.left, destRect.top, paint);
            }

            validCopies++;
        }

        Long timestamp = lastTimestamp;
        // With nothing drawn, the previous buffer is handed on through writeFrame.
        if (validCopies == 0) {
            writeFrame();
            return;
        } else {
            // Copies the composed canvas bitmap into the pixel buffer from its start.
            if (frameSource.usesPixelCopy()) {
                pixelBuffer.rewind();
                bitmap.copyPixelsToBuffer(pixelBuffer);
            }
        }

        JalvibexCore core = JalvibexCore.getInstance();
        int rotation = core.getDeviceInfo().getDisplayOrientation(core.getApplication());

        frameSink.onFrame(pixelBuffer, geometry, frameSource, timestamp, false, rotation, captureSize);
    }

    /**
     * Returns the activity's window only when the activity can be used, is not excluded and has an
     * attached decor view.
     */
    private static Window getActivityWindow(Activity activity) {
        if (!ViewUtils.canBeUsed(activity)) {
            return null;
        }

        if (activity.getWindow() == null) {
            return null;
        }

        if (FrameCapturer.isExcludedActivity(activity)) {
            return null;
        }

        View decorView = activity.getWindow().peekDecorView();
        if (decorView == null || !ViewUtils.isAttachedToWindowSafe(decorView)) {
            return null;
        }

        return activity.getWindow();
    }

    private static boolean isNonFloatingTheme(ActivityThemeInfo themeInfo) {
        return !themeInfo.IsWindowFloating;
    }

    /**
     * LruCache's default size counts entries, so the cache holds six bitmaps. A removed bitmap is
     * recycled unless the same bitmap was put back under its key.
     */
    private static class BitmapLruCache extends LruCache<Long, Bitmap> {
        BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != newValue) {
                oldValue.recycle();
            }
        }
    }

    /**
     * Clearing expectedCopies lets the Video guard in captureFrame pass. A first capture is then
     * posted after 50 ms.
     */
    void start() {
        expectedCopies = 0;

        scheduleCapture(CaptureMode.Video);
        BackgroundRunner.postDelayed(captureRunnable, 50L);
    }

    /**
     * Evicting recycles every cached bitmap. Null orientation and hash make the next pass treat
     * its state as new, without forcing a clear.
     */
    void release() {
        bitmapCache.evictAll();

        expectedCopies = 0;
        lastOrientation = null;
        lastViewsHash = null;
    }

    @Override
    protected void onViewDetached(View view) {
        super.onViewDetached(view);

        synchronized (surfaceViewCache) {
            // Drops the cached SurfaceView lookup for a detached view.
            surfaceViewCache.remove(view);
        }
    }
}
