/*
 * Draws the app's visible windows into a shared bitmap so they can be sent on as video frames or
 * taken as a single frame. start() posts videoFrameTask, which calls captureFrame under the core
 * state lock. performCapture gathers and orders the window root views, draws them onto the canvas
 * through drawViewList, and sets lastTimestamp to null whenever the frame is unusable. For video,
 * it then posts obtainFrameTask to the handler, which schedules the next videoFrameTask and hands
 * the pixel buffer to frameSink, so the loop runs until capture stops. Before API P, pressed
 * ripples and running animations drop a frame, ripple state is hidden while drawing, and
 * CoordinatorLayout children are drawn one by one. Scroll, orientation and foreground changes are
 * recorded in trackers that shouldSkipCapture reads.
 */
package app.capture;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.GeometryUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import tracking.ForegroundActivityWatcher;
import reflection.WindowManagerReflection;
import timing.ThrottleTimer;
import frame.FrameGeometry;
import frame.FrameMetadata;
import drawing.BitmapCanvas;
import utils.BackgroundRunner;
import utils.CollectionUtils;
import utils.CoordinatorSupport;
import utils.Logger;
import utils.ReflectHelper;
import animation.AnimatorUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

class FrameGrabber extends FrameCapturer {
    private static final String TAG = "l";
    /**
     * Written by visibilityListener and read by shouldSkipCapture, and every access synchronizes
     * on this object. This matters because the listener's calls and the capture can happen on
     * different threads.
     */
    private final ThrottleTimer foregroundTracker = new ThrottleTimer(250, ThrottleTimer.Mode.OnFalse);
    /**
     * Set by start() and read once by drawViewContent: the first full draw after start also draws
     * the background through reflection, then clears the flag.
     */
    private volatile boolean redrawRequested;

    /**
     * Set by scanDrawable when a ripple is pressed or still exiting, and reset at the start of
     * drawViewList. While true, it ends the ripple walk and stops the current frame.
     */
    private boolean abortTraversal;
    /**
     * Parallel to rippleStates: the drawable at index i is restored from rippleStates.get(i). This
     * list is emptied after each restore, while rippleStates keeps its entries for reuse.
     */
    private final ArrayList<RippleDrawable> rippleDrawables = new ArrayList<>();
    /**
     * Once a prepare or restore fails this becomes true, and ripple handling is skipped from then
     * on, because nothing here sets it back to false.
     */
    private boolean rippleFailed;
    private final ArrayList<RippleState> rippleStates = new ArrayList<>();
    /**
     * Views whose ripple had exiting animations. They are invalidated after their drawables are
     * restored so they redraw with their real state.
     */
    private final ArrayList<View> rippleViews = new ArrayList<>();
    /**
     * Maps each root view to the views drawn one by one on top of its background. The weak keys
     * let detached roots be collected. collectChildrenOf fills a list, and drawViewChildren
     * empties it after drawing.
     */
    private final WeakHashMap<View, List<View>> childViewsByParent = new WeakHashMap<>();
    /**
     * The AnimationHandler lookup is tried once. If it fails, animationCallbacks stays null and
     * hasRunningAnimations returns false from then on.
     */
    private boolean animationHandlerReady;
    /**
     * The callback list object read from AnimationHandler by reflection. The same reference is
     * iterated on every check, so it shows the animations running at that moment.
     */
    private List<?> animationCallbacks;
    /**
     * Scratch list reused by collectWindowManagerViews. It is cleared before and after each use so
     * no window views stay referenced between frames.
     */
    private final ArrayList<View> collectedViews = new ArrayList<>();
    /**
     * Reused for each dependent child's target rectangle, so no Rect is allocated per child.
     */
    private final Rect tempRect = new Rect();

    /**
     * Each of these flags turns off one reflection path for good after a failure, so the code
     * falls back to plain child order, a full draw, or skipping the extra background draw.
     */
    private boolean coordinatorUnsupported = false;
    private boolean viewWithoutBackgroundUnsupported = false;
    private boolean drawBackgroundUnsupported;

    /**
     * Runs a video capture that is not required, so a busy state lock makes it reschedule itself
     * instead of blocking.
     */
    private final Runnable videoFrameTask = new Runnable() {
        @Override
        public void run() {
            captureFrame(CaptureMode.Video, false);
        }
    };

    /**
     * Posted to the handler after each video capture. It hands the finished buffer to frameSink
     * and keeps the capture loop going.
     */
    private final Runnable obtainFrameTask = new Runnable() {
        @Override
        public void run() {
            JalvibexCore.getInstance().getStateLock().lock();
            try {
                if (!capture.isRunning()) {
                    return;
                }
                // The next capture is scheduled before this frame is handed on. Its delay comes
                // from lastTimestamp, which is null when this frame was unusable.
                BackgroundRunner.postDelayed(videoFrameTask, ScheduleArgs.getDelay(lastTimestamp));

                final JalvibexCore core = JalvibexCore.getInstance();
                final int rotation = core.getDeviceInfo().getDisplayOrientation(core.getApplication());
                final DeviceInfoProvider.DisplaySize displayInfo = core.getDeviceInfo().getDisplaySize(core.getApplication());

                // A null lastTimestamp means the last capture produced no usable frame. The buffer
                // is then encoded as it is, with the current time and the flag set to true.
                if (lastTimestamp == null) {
                    frameSink.onFrame(pixelBuffer, geometry, frameSource, System.currentTimeMillis(), true, rotation, displayInfo);
                } else {
                    // When usesPixelCopy is true, this class drew the frame into bitmap, so the
                    // pixels are copied into pixelBuffer. The rewind makes the copy start at
                    // position 0. Otherwise the buffer is passed on as it stands.
                    if (frameSource.usesPixelCopy()) {
                        pixelBuffer.rewind();
                        bitmap.copyPixelsToBuffer(pixelBuffer);
                    }
                    frameSink.onFrame(pixelBuffer, geometry, frameSource, lastTimestamp, false, rotation, displayInfo);
                }
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError is caught too, so a failed encode is logged rather than thrown
                // out of the handler callback. The finally block still releases the lock.
                Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            } finally {
                JalvibexCore.getInstance().getStateLock().unlock();
            }
        }
    };

    /**
     * Registered on every root view's ViewTreeObserver by attachScrollListeners. Any scroll marks
     * scrollTracker, which shouldSkipCapture then reads.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            synchronized (scrollTracker) {
                scrollTracker.setChanged(true);
            }
        }
    };

    /**
     * Added to the ForegroundActivityWatcher in start(). It passes each foreground change into
     * foregroundTracker.
     */
    private final ForegroundActivityWatcher.Listener visibilityListener = new ForegroundActivityWatcher.Listener() {
        @Override
        public void onForegroundChanged(boolean isForeground) {
            synchronized (foregroundTracker) {
                foregroundTracker.update(isForeground);
            }
        }
    };

    FrameGrabber(@NonNull FrameCallback listener, Handler handler, ScreenCapture capture) {
        super(listener, handler, capture);
    }


    /**
     * Returns false, meaning draw, when the session is neither sampled nor active. Otherwise it
     * returns true, dropping the frame, if the scroll, orientation or foreground tracker reports a
     * change.
     */
    private boolean shouldSkipCapture() {
        if (!JalvibexCore.getInstance().isSessionSampled() &&
                !JalvibexCore.getInstance().getSessionManager().isActive()) {
            return false;
        }

        boolean scrollTriggered;
        synchronized (scrollTracker) {
            scrollTriggered = scrollTracker.hasChanged();
        }

        boolean foregroundChanged;
        synchronized (foregroundTracker) {
            foregroundChanged = foregroundTracker.hasChanged();
        }

        return scrollTriggered || orientationTracker.hasChanged() || foregroundChanged;
    }

    /**
     * The window manager's view list comes first. If it is null or empty, the current activity's
     * attached decor view is used alone. Null means there is nothing to draw.
     */
    private List<View> collectViews(Activity activity) {
        List<View> views = collectWindowManagerViews(activity);
        if (!CollectionUtils.isEmpty(views)) {
            return views;
        }

        View decorView = getDecorViewIfAttached(activity);
        if (decorView != null) {
            return Collections.singletonList(decorView);
        }

        return null;
    }

    /**
     * Builds the bottom-to-top list of windows to draw. It returns null when window manager
     * reflection is unsupported, when the global views can't be read, or when the first base
     * window reached belongs to an excluded activity. An exception is logged and the list built so
     * far is returned.
     */
    private List<View> collectWindowManagerViews(Activity activity) {
        if (windowManagerUnsupported) {
            return null;
        }

        List<View> result = new LinkedList<>();
        try {
            Context context;
            // From API R the window manager is taken from the core's window context; on older
            // levels it comes from the application.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context = JalvibexCore.getInstance().getWindowContext();
            } else {
                context = JalvibexCore.getInstance().getApplication();
            }
            WindowManager windowManager = (WindowManager)context.getSystemService(
                    Context.WINDOW_SERVICE);
            Object views;
            try {
                views = WindowManagerReflection.getGlobalField().get(windowManager);
            } catch (NoSuchFieldException e) {
                // A missing field marks reflection as unsupported for good. Later calls return
                // null at once, and collectViews uses the decor view instead.
                windowManagerUnsupported = true;
                return null;
            }

            if (views == null) {
                return null;
            }

            List<?> viewList = WindowManagerReflection.getViews(views);
            if (viewList == null) {
                return null;
            }
            collectedViews.clear();
            gatherViews(viewList, activity, collectedViews);

            // Walk from the topmost window down until an opaque one hides everything below it
            for (int i = collectedViews.size() - 1; i >= 0; i--) {
                View view = collectedViews.get(i);
                Context viewContext = view.getContext();
                if (viewContext == null) {
                    continue;
                }

                // Adding at index 0 while walking downward keeps the result in bottom-to-top draw
                // order. For example, collected [A, B, C] with B opaque visits C, then B, stops
                // there, and yields [B, C].
                result.add(0, view);

                // The cast holds because collectWindowViews only admits roots whose layout params
                // are WindowManager.LayoutParams.
                int type = ((WindowManager.LayoutParams)view.getLayoutParams()).type;
                if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity ownerActivity = (Activity)ViewUtils.findActivity(view);
                    // Null drops the whole window list, so collectViews falls back to the current
                    // activity's decor view, which gets its own exclusion check.
                    if (isExcludedActivity(ownerActivity)) {
                        return null;
                    }

                    ActivityThemeInfo themeInfo = getThemeInfo(ownerActivity.getTheme());
                    if (isOpaqueWindow(view, themeInfo)) {
                        break;
                    }
                } else if (type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                    // A TYPE_APPLICATION window can end the walk only when its context is a
                    // ContextThemeWrapper, because its theme is read from that context. Other
                    // window types never end it.
                    if (viewContext instanceof ContextThemeWrapper) {
                        ActivityThemeInfo themeInfo = getThemeInfo(viewContext.getTheme());
                        if (isOpaqueWindow(view, themeInfo)) {
                            break;
                        }
                    }
                }
            }
            // Cleared again so the scratch list holds no view references until the next frame.
            collectedViews.clear();
        } catch (Exception e) {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
        }
        return result;
    }

    /**
     * Removing before adding keeps the listener registered once per observer when the same roots
     * are attached again after a change in the window hash.
     */
    private void attachScrollListeners(List<View> views) {
        for (View view : views) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Order of steps: the windows are sorted by activity timestamp, then the given activity's base
     * window is swapped upward, then each panel window is moved above its own activity's window.
     */
    private void gatherViews(List<?> viewList, Activity activity, ArrayList<View> output) {
        if (viewList.size() == 0) {
            return;
        }

        collectWindowViews(viewList, output);
        swapActivityViewToTop(output, activity);

        reorderPanelViews(output);
    }

    /**
     * Finds the given activity's base window. If it is missing or already last, nothing changes.
     * Otherwise it is swapped with the highest view at or above it that isPrimaryView accepts.
     * Example: [X, Act, Y, Z] where only Y is accepted gives index 1 and lastIndex 2, so the
     * result is [X, Y, Act, Z]. Because lastIndex starts at 0, no match means no swap.
     */
    private static void swapActivityViewToTop(ArrayList<View> hierarchyViews, Activity activity) {
        int index = indexOfActivityView(hierarchyViews, activity);
        if (index <0 || index >= hierarchyViews.size() - 1) {
            return;
        }

        int lastIndex = 0;
        for (int i = hierarchyViews.size() - 1; i >= index; i--) {
            if (isPrimaryView(hierarchyViews.get(i))) {
                lastIndex = i;
                break;
            }
        }
        if (lastIndex > index) {
            View changed = hierarchyViews.get(index);
            hierarchyViews.set(index, hierarchyViews.get(lastIndex));
            hierarchyViews.set(lastIndex, changed);
        }
    }

    /**
     * When a TYPE_APPLICATION window sits below the base window of the activity behind its
     * ContextThemeWrapper, the two swap places. Example: [Panel, ActA] becomes [ActA, Panel].
     * After a swap, index i holds a base window, so the check for the same index is skipped on the
     * next pass.
     */
    private static void reorderPanelViews(ArrayList<View> hierarchyViews) {
        for (int i = 0; i < hierarchyViews.size(); i++) {
            View view = hierarchyViews.get(i);
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)view.getLayoutParams();
            if (layoutParams.type != WindowManager.LayoutParams.TYPE_APPLICATION) {
                continue;
            }

            if (view.getContext() instanceof ContextThemeWrapper) {
                ContextThemeWrapper context = (ContextThemeWrapper)view.getContext();
                if (context.getBaseContext() instanceof Activity) {
                    int index = indexOfActivityView(hierarchyViews, (Activity)context.getBaseContext());
                    if (index > i) {
                        hierarchyViews.set(i, hierarchyViews.get(index));
                        hierarchyViews.set(index, view);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first TYPE_BASE_APPLICATION window whose owning activity is the
     * same instance as the given one, or -1 if there is none.
     */
    private static int indexOfActivityView(ArrayList<View> hierarchyViews, Activity activity) {
        for (int i = 0; i < hierarchyViews.size(); i++) {
            View view = hierarchyViews.get(i);
            WindowManager.LayoutParams layoutParams =
                    (WindowManager.LayoutParams)view.getLayoutParams();
            if (layoutParams.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                continue;
            }

            Activity activityWithView = ViewUtils.findActivity(view);
            if (activityWithView == activity) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fills output and the parallel viewTimestamps list. A base window is kept only when its
     * activity has a lifecycle timestamp, and it is inserted in timestamp order. Any other window
     * is appended with timestamp 0. Example: W1(0), then A(100) gives [W1, A]; W2 then gives [W1,
     * A, W2]; B(50) is inserted at index 1, giving [W1, B, A, W2].
     */
    private void collectWindowViews(List<?> viewList, ArrayList<View> output) {
        viewTimestamps.clear();
        activityTimestamps.clear();
        JalvibexCore.getInstance().getLifecycleInfo().fillActivityTimestamps(activityTimestamps);
        for (int i = 0; i < viewList.size(); i++) {
            View rootView = (View)viewList.get(i);
            if (rootView == null) {
                continue;
            }

            if (!(rootView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            if (((WindowManager.LayoutParams)rootView.getLayoutParams()).type ==
                    WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity activityOwner = ViewUtils.findActivity(rootView);
                if (activityOwner == null) {
                    continue;
                }

                String key = ObjectUtils.getInstanceKey(activityOwner);
                Long timestamp = getTimestamp(activityTimestamps, key);
                if (timestamp == null) {
                    continue;
                }

                insertSortedView(output, viewTimestamps, rootView, timestamp);
            } else {
                output.add(rootView);
                viewTimestamps.add(0L);
            }
        }
    }

    /**
     * Walks past every entry whose timestamp is strictly smaller, so a new view goes before
     * existing views with an equal or larger timestamp. Example: timestamps [0, 100] with a new
     * 100 inserts at index 1.
     */
    private static void insertSortedView(ArrayList<View> output, ArrayList<Long> timestamps, View rootView, Long timestamp) {
        int i = 0;
        while (i < output.size() && timestamps.get(i) < timestamp) {
            i++;
        }
        output.add(i, rootView);
        timestamps.add(i, timestamp);
    }

    /**
     * For each root this prepares ripples, checks for an abort or an orientation change, collects
     * dependents, draws, then restores ripples. A null lastTimestamp marks the frame as unusable.
     * A failed draw only does that when it is the last view. abortTraversal is reset only here, so
     * once set it stops the remaining views.
     */
    private void drawViewList(List<View> views, ScreenOrientation orientation) {
        abortTraversal = false;
        // The window tracker reports a change when the number of windows changed between captures.
        // It is passed on as the low-performance flag, which makes any pressed or exiting ripple
        // abort the frame.
        boolean isLowPerformance = windowTracker.hasChanged();
        for (int i = 0; i < views.size(); i++) {
            // Ripples are prepared just before each root is drawn and restored just after, so
            // their cleared state lasts only for that root's draw.
            if (!rippleFailed) {
                rippleFailed = !prepareViewRipples(views.get(i), isLowPerformance);
            }
            if (abortTraversal) {
                lastTimestamp = null;
                if (!rippleFailed) {
                    rippleFailed = !restoreRippleViews();
                }
                break;
            }

            // The orientation is checked again before each root, because a rotation partway
            // through the list would mix layouts within one frame. The frame is then dropped.
            ScreenOrientation currentOrientation =
                    ScreenOrientation.getCurrent(JalvibexCore.getInstance().getApplication());
            if (currentOrientation != orientation) {
                lastTimestamp = null;
                if (!rippleFailed) {
                    rippleFailed = !restoreRippleViews();
                }
                break;
            }

            View view = views.get(i);
            // The return value is not needed. Before API P the call fills childViewsByParent for
            // this root, which drawViewChildren reads next.
            tryCollectDependents(view, view);

            Rect rootRect;
            // Below API P the window frame comes from ViewUtils.getDecorViewWinFrame; from P on it
            // comes from getWindowFrame.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                rootRect = ViewUtils.getDecorViewWinFrame(view);
            } else {
                rootRect = getWindowFrame(view);
            }

            // Only a failed draw of the last, topmost root drops the frame. A failed draw of a
            // lower root leaves lastTimestamp as it is.
            boolean drawResult = drawViewChildren(view, rootRect, orientation);
            if (!drawResult) {
                if (i == views.size() - 1) {
                    lastTimestamp = null;
                }
            }

            if (!rippleFailed) {
                rippleFailed = !restoreRippleViews();
            }
        }
    }

    /**
     * Before API P, and only when CoordinatorSupport reports support, searches depth first for the
     * first CoordinatorLayout under candidate. It collects that layout's dependents for rootView
     * and returns true, which ends the search. Only the first such layout found is handled.
     */
    private boolean tryCollectDependents(View rootView, View candidate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }

        if (!CoordinatorSupport.supported) {
            return false;
        }

        if (candidate == null) {
            return false;
        }

        boolean isViewGroup = candidate instanceof ViewGroup;
        if (isViewGroup && CoordinatorSupport.isCoordinatorLayout(candidate)) {
            collectChildrenOf(rootView, (ViewGroup)candidate);
            return true;
        } else if (isViewGroup) {
            ViewGroup viewGroup = (ViewGroup)candidate;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (tryCollectDependents(rootView, viewGroup.getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Lists the coordinator's children. If none of them has a behavior with a nonzero anchor id,
     * the list is emptied and the root is drawn normally. Otherwise the walk goes up through the
     * ancestors and adds each level's other children, so every view outside the coordinator's path
     * is listed once.
     */
    private void collectChildrenOf(View rootView, ViewGroup targetView) {
        List<View> childList = childViewsByParent.get(rootView);
        if (childList == null) {
            childList = new ArrayList<>();
            childViewsByParent.put(rootView, childList);
        } else {
            childList.clear();
        }

        boolean hasDependencies = false;
        for (int i = 0; i < targetView.getChildCount(); i++) {
            View childView = targetView.getChildAt(i);
            childList.add(childView);

            ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
            if (CoordinatorSupport.hasBehavior(layoutParams)) {
                // The |= keeps the flag true once any child with a behavior reports a nonzero
                // anchor id.
                hasDependencies |= CoordinatorSupport.getAnchorId(layoutParams, 0) != 0;
            }
        }

        if (!hasDependencies) {
            childList.clear();
            return;
        }

        ViewParent currentParent = targetView.getParent();
        while (currentParent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup)currentParent;
            boolean addedAll = false;
            if (CoordinatorSupport.isCoordinatorLayout(parentGroup)) {
                // For a CoordinatorLayout ancestor, its dependency-sorted order is used so that
                // views drawn later overlap the views they depend on. Plain child order is used
                // when that order can't be read.
                addedAll = addCoordinatorDependents(parentGroup, targetView, childList);
            }

            if (!addedAll) {
                for (int i = 0; i < parentGroup.getChildCount(); i++) {
                    View child = parentGroup.getChildAt(i);
                    if (child != targetView) {
                        childList.add(child);
                    }
                }
            }

            // Moves up one level. The view just handled becomes targetView, so the next level
            // skips it. The walk ends at the first parent that isn't a ViewGroup.
            currentParent = currentParent.getParent();
            targetView = parentGroup;
        }
    }

    /**
     * Reads the dependency-sorted child list by reflection and adds every entry except targetView.
     * It returns false when the value is not a List or when reflection fails. A failure also sets
     * coordinatorUnsupported, so later calls fall back to plain child order at once.
     */
    private boolean addCoordinatorDependents(ViewGroup parentGroup, View targetView, List<View> childList) {
        if (coordinatorUnsupported) {
            return false;
        }

        try {
            Object sortedChildren = ViewReflection.getDependencySortedChildrenField(parentGroup)
                    .get(parentGroup);
            if (!(sortedChildren instanceof List<?>)) {
                return false;
            }

            @SuppressWarnings("unchecked")
            List<View> sortedList = (List<View>)sortedChildren;
            for (View candidate : sortedList) {
                if (candidate != targetView) {
                    childList.add(candidate);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to process CoordinatorLayout.mDependencySortedChildren", e);
            coordinatorUnsupported = true;
            return false;
        }
    }

    /**
     * Walks the view tree depth first and scans each view's background before its children,
     * stopping early when abortTraversal is set. It returns false only when a reflection error
     * occurs, after clearing the pending ripple lists so nothing half-collected is restored later.
     */
    private boolean prepareViewRipples(View view, boolean isLowPerformance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        }
        if (view == null) {
            return true;
        }

        try {
            scanBackgroundRipples(view, isLowPerformance);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to find views with animations", e);
            rippleViews.clear();
            rippleDrawables.clear();
            return false;
        }

        if (abortTraversal) {
            return true;
        }

        if (!(view instanceof ViewGroup)) {
            return true;
        }

        ViewGroup viewGroup = (ViewGroup)view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (!prepareViewRipples(viewGroup.getChildAt(i), isLowPerformance)) {
                return false;
            }

            if (abortTraversal) {
                break;
            }
        }

        return true;
    }

    private void scanBackgroundRipples(View view, boolean isLowPerformance) throws NoSuchFieldException, IllegalAccessException {
        Drawable viewBackground = view.getBackground();
        scanDrawable(view, viewBackground, isLowPerformance);
    }

    /**
     * Unwraps container drawables down to RippleDrawables. A ripple that is neither active nor
     * exiting is left alone. A pressed ripple, any ripple in low-performance mode, or an exit
     * animation that hasn't finished aborts the frame. Otherwise, above LOLLIPOP_MR1, its state is
     * saved and cleared for the draw.
     */
    private void scanDrawable(View view, Drawable drawable, boolean isLowPerformance) throws NoSuchFieldException, IllegalAccessException {
        if (drawable == null) {
            return;
        }
        if (drawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable)drawable;
            Field rippleActiveField = ViewReflection.getRippleActiveField();
            Field backgroundActiveField = ViewReflection.getBackgroundActiveField();
            int exitingCount = ViewReflection.getExitingRipplesCountField().getInt(rippleDrawable);
            // A ripple counts as pressed when either its ripple flag or its background flag is
            // active.
            boolean pressed = rippleActiveField.getBoolean(rippleDrawable) ||
                    backgroundActiveField.getBoolean(rippleDrawable);
            if (!pressed && exitingCount <= 0) {
                return;
            }

            // An active ripple, or any ripple in low performance mode, aborts this frame
            if (pressed || isLowPerformance) {
                abortTraversal = true;
                return;
            }

            if (exitingCount > 0) {
                Field runningRippleAnimationsField = ViewReflection.getExitingRipplesField();
                if (runningRippleAnimationsField != null) {
                    try {
                        Object[] runningRippleAnimations = (Object[])runningRippleAnimationsField.get(rippleDrawable);
                        if (runningRippleAnimations != null) {
                            for (int k = 0; k < runningRippleAnimations.length; k++) {
                                Object animation = runningRippleAnimations[k];
                                if (animation == null) {
                                    continue;
                                }

                                // Any exit animation that reports it has not finished exiting
                                // aborts the frame. Animations whose flag field can't be found are
                                // passed over.
                                Field hasFinishedExitField = ViewReflection.getHasFinishedExitField(animation);
                                if (hasFinishedExitField != null) {
                                    boolean hasFinishedExit = hasFinishedExitField.getBoolean(animation);
                                    if (!hasFinishedExit) {
                                        abortTraversal = true;
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A reflection error while reading the exit animations is only logged, and
                        // the ripple goes on to be saved and cleared as if its exits had finished.
                        Logger.error(TAG, e.getMessage(), e);
                    }
                }
            }

            // At LOLLIPOP_MR1 and below, a ripple with finished exits is drawn as it stands,
            // without saving or clearing its state.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                return;
            }
            rippleDrawables.add(rippleDrawable);
            // Index size-1 pairs the state slot with the drawable just added, which is the pairing
            // restoreRippleViews relies on.
            getRippleState(rippleDrawables.size() - 1).saveAndClearState(rippleDrawable);

            if (exitingCount > 0) {
                rippleViews.add(view);
            }

            return;
        }

        // From API M, InsetDrawable, ClipDrawable, RotateDrawable and ScaleDrawable all extend
        // DrawableWrapper, so this branch unwraps them. The checks below handle older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (drawable instanceof DrawableWrapper) {
                scanDrawable(view,
                             ((DrawableWrapper)drawable).getDrawable(),
                             isLowPerformance);
                return;
            }
        }

        if (drawable instanceof InsetDrawable) {
            scanDrawable(view, ((InsetDrawable)drawable).getDrawable(), isLowPerformance);
            return;
        }

        // The wrapped drawable is read from the constant state through a reflected field. A
        // ClipDrawable with no constant state matches no branch below, so nothing inside it is
        // scanned.
        if (drawable instanceof ClipDrawable && drawable.getConstantState() != null) {
            Field wrappedField = ViewReflection.getClipDrawableWrappedDrawableField(
                    drawable.getConstantState().getClass());
            if (wrappedField != null) {
                Object wrappedDrawable = wrappedField.get(drawable.getConstantState());

                if (wrappedDrawable instanceof Drawable) {
                    scanDrawable(view, (Drawable)wrappedDrawable, isLowPerformance);
                }
            }

            return;
        }

        if (drawable instanceof RotateDrawable) {
            scanDrawable(view, ((RotateDrawable)drawable).getDrawable(), isLowPerformance);
            return;
        }

        if (drawable instanceof ScaleDrawable) {
            scanDrawable(view, ((ScaleDrawable)drawable).getDrawable(), isLowPerformance);
            return;
        }

        // Every layer is scanned in index order.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable)drawable;
            for (int n = 0; n < layerDrawable.getNumberOfLayers(); n++) {
                scanDrawable(view, layerDrawable.getDrawable(n), isLowPerformance);
            }
        }
    }

    /**
     * Grows the pool until idx exists, then returns that slot. Example: with 2 slots, idx 3 adds
     * two more. Slots are reused on later frames.
     */
    private RippleState getRippleState(int idx) {
        while (idx >= rippleStates.size()) {
            rippleStates.add(new RippleState());
        }

        return rippleStates.get(idx);
    }

    /**
     * Restores each drawable from its paired state, then invalidates the views that had exiting
     * ripples. It returns false on any reflection error. The finally block clears both lists in
     * every case, so the next root starts with none pending.
     */
    private boolean restoreRippleViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        }
        try {
            try {
                for (int i = 0; i < rippleDrawables.size(); i++) {
                    RippleDrawable rippleDrawable = rippleDrawables.get(i);
                    rippleStates.get(i).restoreState(rippleDrawable);
                }

                for (int i = 0; i < rippleViews.size(); i++) {
                    View view = rippleViews.get(i);
                    view.invalidate();
                }

                return true;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to restore views state", e);
                return false;
            }
        } finally {
            rippleDrawables.clear();
            rippleViews.clear();
        }
    }

    /**
     * Adds the top and left of childView and of each ancestor, stopping before rootView, to turn a
     * position relative to the parent into one relative to the root. Example: a child at top 10
     * inside a parent at top 30 under the root adds 40. The walk also stops when a parent isn't a
     * View.
     */
    private void accumulateViewOffset(View rootView, View childView, Rect rect) {
        if (childView == rootView) {
            return;
        }
        View currentView = childView;
        do {
            rect.top += currentView.getTop();
            rect.left += currentView.getLeft();

            if (currentView.getParent() instanceof View) {
                currentView = (View)currentView.getParent();
            } else {
                break;
            }
        } while (currentView != rootView);
    }

    /**
     * Without dependents, the root is drawn fully and its result is returned. With dependents, the
     * root's background is drawn, then each listed view is drawn at its own window rectangle. The
     * result is true if any of those views drew, and the root's background result is ignored. The
     * list is emptied afterwards.
     */
    private boolean drawViewChildren(View view, Rect rootRect, ScreenOrientation orientation) {
        List<View> children = childViewsByParent.get(view);
        boolean noChildren = CollectionUtils.isEmpty(children);
        boolean drawResult = drawViewTree(view, rootRect, orientation, !noChildren);
        if (noChildren) {
            return drawResult;
        }

        boolean anyDrawn = false;
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            // tempRect starts as a copy of the root's rectangle, so the offsets are added to the
            // root's window position. Width and height are then set from the child's size.
            tempRect.set(rootRect);
            accumulateViewOffset(view, child, tempRect);

            tempRect.right = tempRect.left + child.getWidth();
            tempRect.bottom = tempRect.top + child.getHeight();

            anyDrawn |= drawViewTree(child, tempRect, orientation, false);
        }
        children.clear();

        return anyDrawn;
    }

    /**
     * A view with zero width or height counts as drawn but is skipped. A sized view that isn't
     * laid out, isn't attached or isn't shown fails. Otherwise the target bounds are set, the
     * canvas is prepared, and the view is drawn. Exceptions other than the hardware-bitmap one are
     * rethrown after the canvas is restored.
     */
    private boolean drawViewTree(View view, Rect rect, ScreenOrientation orientation, boolean backgroundOnly) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            if (!ViewUtils.isLaidOutSafe(view, true) ||
                !ViewUtils.isAttachedToWindowSafe(view) || !view.isShown()) {
                return false;
            }
        } else {
            return true;
        }

        if (!updateFrameBounds(view, rect, orientation)) {
            return false;
        }

        int saveRestoreCount = prepareCanvas(canvas, view);

        try {
            drawViewContent(view, backgroundOnly, canvas);
        } catch (Exception e) {
            // Hardware bitmaps can't be drawn here; retry through a separate bitmap canvas
            if ("Software rendering doesn't support hardware bitmaps".equals(e.getMessage())) {
                BitmapCanvas bitmapCanvas = new BitmapCanvas();
                try {
                    // Erasing to 0 clears the whole shared bitmap, including anything already
                    // drawn for earlier roots in this frame, before the view is drawn again
                    // through the bitmap canvas.
                    bitmap.eraseColor(0);
                    Canvas drawCanvas = bitmapCanvas.beginDraw(bitmap);
                    prepareCanvas(drawCanvas, view);
                    drawViewContent(view, backgroundOnly, drawCanvas);
                    bitmapCanvas.finishDraw();
                } finally {
                    bitmapCanvas.close();
                }
            } else {
                Logger.error(TAG, "view draw failed", e);
                throw e;
            }
        } finally {
            // Restoring in finally undoes this view's scale, translation and filter on the shared
            // canvas even when drawing throws, so the next view starts from a clean matrix.
            canvas.restoreToCount(saveRestoreCount);
        }

        return true;
    }

    /**
     * backgroundOnly draws only the background, which is used for roots with dependents. Otherwise
     * a children-only draw is tried, and a full draw is done when that isn't possible.
     */
    private void drawViewContent(View view, boolean backgroundOnly, Canvas canvas) {
        if (backgroundOnly) {
            drawViewBackground(view, canvas);
        } else if (!drawViewWithoutBackground(view, canvas)) {
            // The extra background draw happens only on the first full draw after start(), and
            // only while the reflected drawBackground is not marked unsupported.
            if (redrawRequested && !drawBackgroundUnsupported) {
                drawViewBackground(view, canvas);
                redrawRequested = false;
            }

            view.draw(canvas);
        }
    }

    /**
     * Returns the save count to pass to restoreToCount. The canvas is scaled by 1/scale before
     * translating, so the translation is multiplied by scale to land on destRect in bitmap
     * pixels. For example, with scale 2 and destRect.left 50, the translation is 100 canvas
     * units, which the 1/2 scale turns back into 50 pixels.
     */
    private int prepareCanvas(Canvas canvas, View view) {
        int restoreCount = canvas.save();

        canvas.scale(1.0F / scale, 1.0F / scale);
        canvas.translate(destRect.left * scale, destRect.top * scale);

        // When the recorder's scale factor is below 1, the filter clears anti-alias, dither,
        // linear-text and subpixel-text flags on every paint. The filter is created once and then
        // reused.
        if (JalvibexCore.getInstance().getVideoRecorder().getScaleFactor() < 1) {
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                        | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG, 0);
            }
            canvas.setDrawFilter(drawFilter);
        }

        // A nonzero drawing-cache background color fills the view's bounds first. The shared
        // paint's color is put back afterwards so later draws aren't affected.
        int backgroundColor = view.getDrawingCacheBackgroundColor();
        if (backgroundColor != 0) {
            int restorePaintColor = paint.getColor();
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
            paint.setColor(restorePaintColor);
        }

        return restoreCount;
    }

    /**
     * Calls the view's drawBackground through reflection. A failure is logged, and an unsupported
     * failure stops drawViewContent from trying the extra background draw again, though
     * background-only draws still call this method.
     */
    private void drawViewBackground(View view, Canvas canvas) {
        try {
            Method drawBackgroundMethod = ViewReflection.getDrawBackgroundMethod();
            drawBackgroundMethod.invoke(view, canvas);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to draw view background.", e);
            if (ReflectHelper.isUnsupported(e)) {
                drawBackgroundUnsupported = true;
            }
        }
    }

    /**
     * Up to API P, draws a view's children and any non-empty overlay without its background, using
     * reflection. Bits 0x600000 are masked out of the private flags, and bit 0x80 must then be
     * set, or it returns false and the caller does a full draw. Any failure also returns false,
     * and an unsupported failure turns this path off for good.
     */
    private boolean drawViewWithoutBackground(View view, Canvas canvas) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return false;
        }

        if (viewWithoutBackgroundUnsupported) {
            return false;
        }

        try {
            int mPrivateFlags = (int)ViewReflection.getPrivateFlagsField().get(view);
            mPrivateFlags &= ~0x600000;
            if ((mPrivateFlags & 0x80) != 0x80) {
                return false;
            }

            Method dispatchDrawMethod = ViewReflection.getDispatchDrawMethod();
            dispatchDrawMethod.invoke(view, canvas);

            Method overlayIsEmptyMethod = ViewReflection.getOverlayIsEmptyMethod();
            if (view.getOverlay() != null && !(boolean)overlayIsEmptyMethod.invoke(
                    view.getOverlay())) {
                Method overlayViewMethod = ViewReflection.getOverlayViewMethod();
                View overlayView = (View)overlayViewMethod.invoke(view.getOverlay());
                overlayView.draw(canvas);
            }

            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to draw view without background.", e);
            if (ReflectHelper.isUnsupported(e)) {
                viewWithoutBackgroundUnsupported = true;
            }

            return false;
        }
    }

    /**
     * Starts from the base rect for the orientation, then shifts and resizes it by rect/scale when
     * rect differs in size from frameSize. For example, with scale 2, a base left and top of 0 and
     * rect (100,200)-(500,800), destRect becomes left 50, top 100, right 250, bottom 400. It
     * returns false only for a null rect whose view size doesn't match frameSize.
     */
    private boolean updateFrameBounds(View view, Rect rect, ScreenOrientation orientation) {
        Rect src;
        // Every orientation other than Landscape uses the portrait base rectangle.
        if (orientation == ScreenOrientation.Landscape) {
            src = landscapeRect;
        } else {
            src = portraitRect;
        }
        GeometryUtils.copy(src, destRect);

        // A null rect is accepted only when the view already matches frameSize. The base rectangle
        // is then used unchanged.
        if (rect == null && !isSameSize(view.getWidth(), frameSize.width(), view.getHeight(),
                                        frameSize.height())) {
            Logger.warn(TAG, "viewRect is null in updateFrameBitmap() method");
            return false;
        }

        if (rect != null && !isSameSize(rect.width(), frameSize.width(), rect.height(),
                                        frameSize.height())) {
            destRect.left += rect.left / scale;
            destRect.top += rect.top / scale;

            destRect.right = destRect.left + Math.round(rect.width() / scale);
            destRect.bottom = destRect.top + Math.round(rect.height() / scale);
        }

        return true;
    }

    /**
     * A required capture waits for the state lock. Otherwise tryLock is used, and a busy lock
     * reposts videoFrameTask and returns without capturing or posting obtainFrameTask. The lock is
     * released in finally.
     */
    private void captureFrame(CaptureMode kind, boolean required) {
        if (required) {
            JalvibexCore.getInstance().getStateLock().lock();
        } else if (!JalvibexCore.getInstance().getStateLock().tryLock()) {
            BackgroundRunner.postDelayed(videoFrameTask, ScheduleArgs.getDelay(null));
            return;
        }

        try {
            performCapture(kind);
        } finally {
            JalvibexCore.getInstance().getStateLock().unlock();
        }
    }

    /**
     * For a video capture that is not running, this returns before the try block, so
     * obtainFrameTask is not posted and the loop stops. A single-frame capture goes ahead either
     * way.
     */
    private void performCapture(CaptureMode kind) {
        if (!capture.isRunning()) {
            if (kind == CaptureMode.Video) {
                return;
            }
        }

        try {
            // Reset first, so every early exit below leaves the frame marked unusable unless a
            // later step sets a time.
            lastTimestamp = null;
            frameSource.refresh(JalvibexCore.getInstance());

            refreshFrame(kind);

            // When usesPixelCopy is false, nothing is drawn here: the frame is refreshed again if
            // the bitmap is still null, and it is stamped with the current time.
            if (!frameSource.usesPixelCopy()) {
                if (bitmap == null) {
                    refreshFrame(kind);
                }

                lastTimestamp = System.currentTimeMillis();
                return;
            }

            // Before API P, a running finite animation drops the frame rather than capturing it
            // mid-animation.
            if (hasRunningAnimations()) {
                lastTimestamp = null;
                return;
            }

            Activity targetActivity =
                    JalvibexCore.getInstance().getLifecycleInfo().getCurrentActivity();
            if (targetActivity == null) {
                lastTimestamp = null;
                return;
            }

            List<View> views = collectViews(targetActivity);

            if (!CollectionUtils.isEmpty(views)) {
                // -1 means no count has been recorded yet. A change, such as going from 1 window
                // to 2, marks windowTracker, which drawViewList then reads as the low-performance
                // flag.
                if (lastViewCount != -1 && lastViewCount != views.size()) {
                    windowTracker.setChanged(true);
                }

                lastViewCount = views.size();
                lastTimestamp = System.currentTimeMillis();
                ScreenOrientation currentOrientation =
                        ScreenOrientation.getCurrent(JalvibexCore.getInstance().getApplication());
                // List.hashCode combines the element hashes in order, so adding, removing or
                // reordering windows will usually change this value.
                int viewsHash = views.hashCode();
                boolean hasOrientationChanged =
                        lastOrientation != null && currentOrientation != lastOrientation;

                // Clear the canvas when the window set or orientation changed
                if (kind == CaptureMode.SingleFrame || hasOrientationChanged) {
                    canvas.drawRGB(0, 0, 0);
                } else {
                    if (lastViewsHash != null && lastViewsHash != viewsHash) {
                        canvas.drawRGB(0, 0, 0);
                    }
                }

                // Scroll listeners are attached again only when the window set's hash differs from
                // the last capture, or when there was no earlier hash.
                if (lastViewsHash == null || lastViewsHash != viewsHash) {
                    attachScrollListeners(views);
                }
                lastOrientation = currentOrientation;
                lastViewsHash = viewsHash;

                if (hasOrientationChanged) {
                    orientationTracker.setChanged(true);
                }

                // A true result from shouldSkipCapture skips drawing and drops this frame.
                if (!shouldSkipCapture()) {
                    drawViewList(views, currentOrientation);
                } else {
                    lastTimestamp = null;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            lastTimestamp = null;
        } finally {
            // Every video capture that got past the running check posts obtainFrameTask, even
            // after a failure. That task schedules the next capture, so the loop continues.
            if (kind == CaptureMode.Video) {
                handler.post(obtainFrameTask);
            }
        }
    }

    /**
     * Before API P, reads AnimationHandler's callback list once through reflection. A
     * ValueAnimator counts as running when it doesn't repeat forever, hasn't reached its total
     * duration, has listeners, and its first listener's class name doesn't contain the excluded
     * name. An AnimatorSet counts when hasFiniteAnimator finds a finite animator in it. An error
     * while iterating drops the list, so later checks return false.
     */
    private boolean hasRunningAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }
        if (!animationHandlerReady) {
            try {
                Class animationHandlerClass = Class.forName("android.animation.AnimationHandler");
                Object handler = animationHandlerClass.getMethod("getInstance").invoke(
                        animationHandlerClass);
                Field mAnimationCallbacksField = ReflectHelper.getField(animationHandlerClass,
                                                                         "mAnimationCallbacks");
                mAnimationCallbacksField.setAccessible(true);
                Object mAnimationCallbacksValue = mAnimationCallbacksField.get(handler);
                if (mAnimationCallbacksValue instanceof List<?>) {
                    animationCallbacks = (List<?>)mAnimationCallbacksValue;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to initialize AnimationHandler.", e);
            }

            // Marked ready even when the lookup failed, so the reflection is not tried again.
            animationHandlerReady = true;
        }

        if (animationCallbacks == null) {
            return false;
        }

        try {
            for (Object callbackValue: animationCallbacks) {
                if (callbackValue instanceof ValueAnimator) {
                    ValueAnimator animator = (ValueAnimator)callbackValue;
                    if (animator.getRepeatCount() != ValueAnimator.INFINITE && animator.getCurrentPlayTime() <
                            AnimatorUtils.getTotalDuration(animator) && animator.getListeners() != null && animator.getListeners().size() > 0 && !animator.getListeners().get(0).getClass().getName().contains("com.mikhaellopez.circularprogressbar.CircularProgressBar")) {
                        return true;
                    }
                    continue;
                }

                if (callbackValue instanceof AnimatorSet) {
                    AnimatorSet set = (AnimatorSet)callbackValue;
                    if (hasFiniteAnimator(set)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to invoke getAnimationCountMethod()", e);
            animationCallbacks = null;
        }

        return false;
    }

    /**
     * Recurses through nested sets and returns true as soon as any ValueAnimator does not repeat
     * forever. Unlike the top-level check, the play time is not considered. A null set returns
     * false.
     */
    private static boolean hasFiniteAnimator(AnimatorSet set) {
        boolean result = false;

        if (set == null) {
            return false;
        }

        ArrayList<Animator> animatorList = set.getChildAnimations();

        for (int i = 0; i < animatorList.size(); i++) {
            Animator animator = animatorList.get(i);
            if (animator instanceof AnimatorSet) {
                result |= hasFiniteAnimator((AnimatorSet)animator);
            } else if (animator instanceof ValueAnimator) {
                ValueAnimator valueAnimator = (ValueAnimator)animator;
                result |= valueAnimator.getRepeatCount() != ValueAnimator.INFINITE;
            }
            if (result) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the current activity's decor view only when the activity can be used, has a window,
     * isn't excluded, and the decor view is attached. As a side effect it turns off the decor
     * view's drawing cache.
     */
    private static View getDecorViewIfAttached(Activity activity) {
        if (!ViewUtils.canBeUsed(activity)) {
            return null;
        }

        if (activity.getWindow() == null) {
            return null;
        }

        if (isExcludedActivity(activity)) {
            return null;
        }

        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return null;
        }

        if (!ViewUtils.isAttachedToWindowSafe(decorView)) {
            return null;
        }

        if (decorView.isDrawingCacheEnabled()) {
            decorView.setDrawingCacheEnabled(false);
        }

        return decorView;
    }

    /**
     * A window is opaque unless it is floating, or translucent without a solid background.
     */
    private static boolean isOpaqueWindow(View view, ActivityThemeInfo themeInfo) {
        boolean hasSolidBackground = ViewUtils.hasSolidBackground(view, false);
        boolean transparent = themeInfo.IsWindowTranslucent && !hasSolidBackground;

        return !transparent && !themeInfo.IsWindowFloating;
    }

    /**
     * Order: set the one-time background redraw flag, schedule a video capture, post the first
     * videoFrameTask after 50 ms, then listen for foreground changes when a watcher exists.
     */
    @Override
    public void start() {
        redrawRequested = true;

        scheduleCapture(CaptureMode.Video);
        BackgroundRunner.postDelayed(videoFrameTask, 50);

        ForegroundActivityWatcher watcher = JalvibexCore.getInstance().getCaptureCallback();
        if (watcher != null) {
            watcher.addListener(visibilityListener);
        }
    }

    /**
     * Recycles and drops the bitmap. Clearing the orientation and hash makes the next capture
     * treat the window set as new, so scroll listeners are attached again and no orientation
     * change is reported.
     */
    @Override
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        lastOrientation = null;
        lastViewsHash = null;
    }

    @Override
    public FrameMetadata getFrameSource() {
        return frameSource;
    }

    @Override
    public ByteBuffer getBuffer() {
        return pixelBuffer;
    }

    @Override
    public FrameGeometry getFrameTarget() {
        return geometry;
    }

    /**
     * Only up to API O_MR1. It waits for the state lock, runs one capture, and returns false if
     * the frame was marked unusable. For the pixel-copy source it copies the bitmap into
     * pixelBuffer from position 0.
     */
    @Override
    public boolean captureSingleFrame() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return false;
        }

        scheduleCapture(CaptureMode.SingleFrame);
        captureFrame(CaptureMode.SingleFrame, true);

        if (lastTimestamp == null) {
            return false;
        }

        if (frameSource.usesPixelCopy()) {
            pixelBuffer.rewind();
            bitmap.copyPixelsToBuffer(pixelBuffer);
        }

        return true;
    }

    // Saves a ripple's state and clears it for the capture, then puts it back
    private static class RippleState {
        boolean savedPressed;
        boolean savedFocused;
        Object savedRipple;
        Object savedBackground;

        /**
         * Reads each of the four ripple fields and then clears it: both active flags become false
         * and the ripple and background objects become null. The drawable then draws with no
         * ripple until restoreState writes the saved values back.
         */
        void saveAndClearState(RippleDrawable rippleDrawable) throws NoSuchFieldException, IllegalAccessException {
            savedPressed = ViewReflection.getRippleActiveField().getBoolean(rippleDrawable);
            ViewReflection.getRippleActiveField().setBoolean(rippleDrawable, false);

            savedFocused = ViewReflection.getBackgroundActiveField().getBoolean(rippleDrawable);
            ViewReflection.getBackgroundActiveField().setBoolean(rippleDrawable, false);

            savedRipple = ViewReflection.getRippleField().get(rippleDrawable);
            ViewReflection.getRippleField().set(rippleDrawable, null);

            savedBackground = ViewReflection.getRippleBackgroundField().get(rippleDrawable);
            ViewReflection.getRippleBackgroundField().set(rippleDrawable, null);
        }

        /**
         * Writes back the four values saved by saveAndClearState. It must receive the same
         * drawable whose state this object saved, which restoreRippleViews ensures by pairing
         * indexes.
         */
        void restoreState(RippleDrawable rippleDrawable) throws NoSuchFieldException, IllegalAccessException {
            ViewReflection.getRippleActiveField().setBoolean(rippleDrawable, savedPressed);
            ViewReflection.getBackgroundActiveField().setBoolean(rippleDrawable, savedFocused);

            ViewReflection.getRippleField().set(rippleDrawable, savedRipple);
            ViewReflection.getRippleBackgroundField().set(rippleDrawable, savedBackground);
        }
    }
}
