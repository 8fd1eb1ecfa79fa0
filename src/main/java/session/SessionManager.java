/*
 * Registers secure rectangles and weakly held views or fragments, and hooks each one's
 * ViewTreeObserver on the main thread. On every pre-draw it appends a screen-position Sample to
 * each element that moved. ScreenCapture's handler thread then calls query with a time span and
 * gets back every position each element held in that span. When a position is missing, or an
 * element covers the display, it gets the whole-screen answer instead. mLock guards the
 * rectangles, the elements and their sample lists, which both threads touch; the UI-change
 * timestamps are volatile fields written by the same hooks. Registration must reach the main
 * thread through onMain before hook and measureAll run, so query answers WholeScreen for a new
 * element until that work has run.
 */
package session;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.LifecycleInfoProvider;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import privacy.PrivacyQuery;
import privacy.PrivacyRegion;
import privacy.PrivacyResult;
import privacy.PrivacySnapshot;
import utils.Logger;

/**
 * Keeps the app's secure elements (rectangles, views, fragments, web views) and a time-stamped
 * history of where each element was on screen. Frames are masked on ScreenCapture's handler
 * thread some time after they were drawn, so they are masked with every position the elements had
 * around that time, never with live views. Views are held weakly and measured on the main thread
 * whenever their window draws. The same window listeners time the UI changes that the skip
 * strategies wait out.
 */
public class SessionManager implements PrivacySnapshot {
    private static final String TAG = "SessionManager";
    // Older samples are dropped, except the one that still gives the position at that time.
    private static final long HISTORY_MS = 5000;
    // The span ScreenCapture queries before each frame.
    private static final long SETTLE_MS = 150;
    /**
     * A shared answer with null regions, returned whenever nothing of the frame may be shown.
     */
    private static final PrivacyQuery WHOLE_SCREEN = new PrivacyQuery(PrivacyResult.WholeScreen, null);

    // Guards mRects and mElements, with each element's samples.
    private final Object mLock = new Object();
    /**
     * Fixed rectangles in screen pixels, stored as copies so later changes to the caller's Rect do
     * not move them. They are masked in every frame, whatever the time or orientation.
     */
    private final ArrayList<Rect> mRects = new ArrayList<>();
    /**
     * Elements in registration order; add keeps at most one per referent, compared by identity.
     */
    private final ArrayList<Element> mElements = new ArrayList<>();
    // Main thread only: the observers already listened to.
    private final WeakHashMap<ViewTreeObserver, Boolean> mHooked = new WeakHashMap<>();
    /**
     * Volatile because the hooks write these on the main thread while the strategies read them on
     * the handler thread without taking mLock.
     */
    private volatile long mScrollTime;
    private volatile long mFocusTime;
    private volatile long mWindowTime;
    private volatile long mActivityTime;
    /**
     * mKeyboardTime and mKeyboardSecure are written only by checkKeyboard, and always together.
     */
    private volatile long mKeyboardTime;
    private volatile boolean mKeyboardSecure;

    /**
     * One registered referent with its position history. Samples are ordered by time, oldest
     * first, and are only read or changed under mLock.
     */
    private static final class Element {
        // A View (web views too) or a Fragment.
        final WeakReference<Object> ref;
        /**
         * The activity the element belongs to, which onActivityDestroyed uses to drop it. When no
         * activity was found it is null, and only removeSecureView or the referent's collection
         * removes the element.
         */
        final WeakReference<Activity> activity;
        final ArrayList<Sample> samples = new ArrayList<>();

        Element(Object ref, @Nullable Activity activity) {
            this.ref = new WeakReference<>(ref);
            this.activity = new WeakReference<>(activity);
        }

        @Nullable
        View view() {
            // For a fragment this is its current view. It is null while the fragment has no view,
            // and measureAll records that as off screen.
            Object o = ref.get();
            return o instanceof Fragment ? ((Fragment) o).getView() : (View) o;
        }
    }

    /**
     * A position that holds from its time until the next sample's time.
     */
    private static final class Sample {
        final long time;
        /**
         * A Configuration orientation; query ignores samples taken in an orientation other than
         * the frame's.
         */
        final int orientation;
        // Null while the element is not on screen; clip is its visible part.
        final Rect bounds;
        /**
         * The visible part in screen pixels; it is an empty Rect when bounds is null.
         */
        final Rect clip;

        Sample(long time, int orientation, Rect bounds, Rect clip) {
            this.time = time;
            this.orientation = orientation;
            this.bounds = bounds;
            this.clip = clip;
        }
    }

    // The state holds nothing the manager needs.
    public SessionManager(JalvibexState state) {
    }

    /**
     * Rectangles count too, and so does an element that is currently off screen.
     */
    @Override
    public boolean isActive() {
        synchronized (mLock) {
            return !mRects.isEmpty() || !mElements.isEmpty();
        }
    }

    /**
     * Returns the union of the places each secure element had during [fromMs, toMs]. The whole
     * screen is private while capture is paused or blocked by a secure activity, while a
     * projection (inAppCapture false) has no app activity to show, when an element's place is
     * unknown, and when an element covers the screen.
     */
    public PrivacyQuery query(long fromMs, long toMs, int orientation, boolean inAppCapture,
                              DeviceInfoProvider.DisplaySize screen) {
        // Blocking is checked first, so a paused capture hides the frame even with no secure
        // elements. With no lifecycle info the check is skipped and only the elements decide.
        JalvibexCore core = JalvibexCore.getInstance();
        LifecycleInfoProvider lifecycle = core.getLifecycleInfo();
        if (lifecycle != null && (core.isCaptureBlocked()
                || !inAppCapture && lifecycle.getCurrentActivity() == null)) {
            return WHOLE_SCREEN;
        }

        // Rectangles become regions with no clip, so they are masked whole in every frame.
        List<PrivacyRegion> regions = new ArrayList<>();
        synchronized (mLock) {
            for (Rect rect : mRects) {
                regions.add(new PrivacyRegion(new Rect(rect), null));
            }
            for (Element element : mElements) {
                boolean known = false;
                // Walks the samples newest first. The first sample at or before fromMs gives the
                // position at the start of the span, so the walk stops there. Example: with
                // samples at 100, 300 and 600 and a span of [250, 500], the 600 sample is skipped,
                // 300 and 100 are added, and the walk breaks at 100.
                for (int i = element.samples.size() - 1; i >= 0; i--) {
                    Sample s = element.samples.get(i);
                    // A sample after the span counts only when it is the first one.
                    if (s.time > toMs && i > 0) {
                        continue;
                    }
                    // An off-screen sample makes the position known but adds no region.
                    if (s.bounds == null) {
                        known = true;
                    } else if (s.orientation == orientation) {
                        // Only samples in the frame's orientation count. If none in the span do,
                        // known stays false and the whole frame is hidden.
                        known = true;
                        // An element whose visible part covers the full display hides the frame at
                        // once, rather than adding a region the size of the screen.
                        if (s.clip.contains(0, 0, screen.width, screen.height)) {
                            return WHOLE_SCREEN;
                        }
                        // bounds is copied, and the clip is only read into the region's limits, so
                        // callers cannot change the history.
                        regions.add(new PrivacyRegion(new Rect(s.bounds), s.clip));
                    }
                    if (s.time <= fromMs) {
                        break;
                    }
                }
                // This also covers an element with no samples yet, such as one added off the main
                // thread before its first measurement.
                if (!known) {
                    return WHOLE_SCREEN;
                }
            }
        }
        // The region list is new on each call and may be empty.
        return new PrivacyQuery(PrivacyResult.Regions, regions);
    }

    /**
     * Stores a copy; a null rect is ignored.
     */
    public void addSecureRectangle(Rect rect) {
        if (rect != null) {
            synchronized (mLock) {
                mRects.add(new Rect(rect));
            }
        }
    }

    /**
     * Rect.equals compares coordinates, so any Rect with the same edges removes the first matching
     * stored copy.
     */
    public void removeSecureRectangle(Rect rect) {
        synchronized (mLock) {
            mRects.remove(rect);
        }
    }

    public void removeAllSecureRectangles() {
        setSecureRects(null);
    }

    /**
     * A deep copy, so the caller may change the list and its Rects freely.
     */
    public ArrayList<Rect> getAllSecureRectangles() {
        ArrayList<Rect> copy = new ArrayList<>();
        synchronized (mLock) {
            for (Rect rect : mRects) {
                copy.add(new Rect(rect));
            }
        }
        return copy;
    }

    /** Replaces every secure rectangle; null clears them. */
    public void setSecureRects(@Nullable List<Rect> rects) {
        // addSecureRectangle takes mLock again, which Java monitors allow. Clearing and refilling
        // therefore form one step that query never sees halfway. Null entries are skipped.
        synchronized (mLock) {
            mRects.clear();
            if (rects != null) {
                for (Rect rect : rects) {
                    addSecureRectangle(rect);
                }
            }
        }
    }

    /**
     * @param auto true when the library found the view itself (addSecureViews); it is kept like
     *             any other.
     */
    public void addSecureView(View view, boolean auto) {
        // The activity comes from unwrapping the view's context, so onActivityDestroyed can drop
        // the view along with its activity.
        add(view, view == null ? null : activityOf(view.getContext()));
    }

    /** Secures the fragment's view whenever it has one. */
    public void addSecureFragment(Fragment fragment, @Nullable Activity activity, boolean auto) {
        // An explicit activity wins; otherwise it is found from the fragment's context. The null
        // check keeps a null fragment from being dereferenced before add ignores it.
        add(fragment, activity != null || fragment == null ? activity : activityOf(fragment.getContext()));
    }

    public void addSecureWebView(WebView webView) {
        addSecureView(webView, false);
    }

    /**
     * Secures the activity's views whose ids the layout declares. The layout is inflated apart,
     * only to read its ids, and the views are looked up on the main thread.
     */
    public boolean addSecureViews(@LayoutRes int layoutId, Activity activity) {
        // Runs on the main thread. The layout is inflated into a throwaway FrameLayout whose own
        // id is NO_ID, so only the layout's ids are collected. Each id is then looked up in the
        // activity's real hierarchy, which returns the first view with that id.
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            ArrayList<Integer> ids = new ArrayList<>();
            collectIds(LayoutInflater.from(activity).inflate(layoutId, new FrameLayout(activity), true), ids);
            boolean found = false;
            for (int id : ids) {
                View view = activity.findViewById(id);
                if (view != null) {
                    addSecureView(view, true);
                    found = true;
                }
            }
            return found;
        });
        // On the main thread, onMain runs the task at once, so get returns immediately. From
        // another thread the caller waits up to two seconds. A timeout, an interrupt or an
        // inflation error is logged and answered with false.
        onMain(task);
        try {
            return task.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.error(TAG, "addSecureViews failed for layout " + layoutId, e);
            return false;
        }
    }

    public void removeSecureView(View view) {
        if (view != null) {
            // Passes no activity, so only elements whose current view is this view are removed,
            // including fragments that are showing it.
            remove(view, null);
        }
    }

    /** Drops dead references and measures every element again, on the main thread. */
    public void refreshSecureViews() {
        // Views are copied out under mLock and hooked outside it. hook ignores a null view from a
        // fragment without one, and measureAll then drops collected referents.
        onMain(() -> {
            LifecycleInfoProvider lifecycle = JalvibexCore.getInstance().getLifecycleInfo();
            Activity current = lifecycle == null ? null : lifecycle.getCurrentActivity();
            if (current != null) {
                // measureAll measures every element on any hooked window's draw, so hooking the
                // current window also covers fragments registered without an activity.
                hook(current.getWindow().getDecorView());
            }
            ArrayList<View> views = new ArrayList<>();
            synchronized (mLock) {
                for (Element element : mElements) {
                    views.add(element.view());
                }
            }
            for (View view : views) {
                hook(view);
            }
            measureAll();
        });
    }

    /** Main thread. Starts listening to the activity's window. */
    public void onActivityStarted(Activity activity) {
        // Stamped before hooking, for strategies that read getActivityStartTime.
        mActivityTime = System.currentTimeMillis();
        hook(activity.getWindow().getDecorView());
        // Measures right away instead of waiting for the window's next pre-draw.
        measureAll();
    }

    public void onActivityDestroyed(Activity activity) {
        // Drops every element registered with this activity. Elements with no known activity stay
        // until they are removed or collected.
        remove(null, activity);
    }

    @Override
    public boolean isUnsettled(long now) {
        synchronized (mLock) {
            for (Element element : mElements) {
                int n = element.samples.size();
                // Samples are appended only when a position changes, so the last sample's time is
                // the last move. Example: with the last move at 1000, now 1100 gives 100 < 150, so
                // the element is unsettled; at 1200 it is settled. An element that was never
                // measured counts as unsettled.
                if (n == 0 || now - element.samples.get(n - 1).time < SETTLE_MS) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isKeyboardOverSecure() {
        return mKeyboardSecure;
    }

    @Override
    public long getKeyboardTime() {
        return mKeyboardTime;
    }

    @Override
    public long getScrollTime() {
        return mScrollTime;
    }

    @Override
    public long getFocusChangeTime() {
        return mFocusTime;
    }

    @Override
    public long getWindowChangeTime() {
        return mWindowTime;
    }

    @Override
    public long getActivityStartTime() {
        return mActivityTime;
    }

    /**
     * The identity check keeps one element per referent, so adding the same view twice does
     * nothing.
     */
    private void add(Object ref, @Nullable Activity activity) {
        if (ref == null) {
            return;
        }
        synchronized (mLock) {
            for (Element element : mElements) {
                if (element.ref.get() == ref) {
                    return;
                }
            }
            mElements.add(new Element(ref, activity));
        }
        // A fragment's view lives in its activity's window.
        onMain(() -> {
            // A view is hooked through its own observer, and a fragment through its activity's
            // decor view. If a fragment has no activity, nothing is hooked, and the fragment is
            // measured only when another hooked window draws.
            hook(ref instanceof View ? (View) ref : activity == null ? null : activity.getWindow().getDecorView());
            measureAll();
        });
    }

    private void remove(@Nullable View view, @Nullable Activity activity) {
        synchronized (mLock) {
            Iterator<Element> it = mElements.iterator();
            while (it.hasNext()) {
                Element element = it.next();
                // Parses as a view match or an activity match, and each caller passes only one of
                // the two.
                if (view != null && element.view() == view || activity != null && element.activity.get() == activity) {
                    it.remove();
                }
            }
        }
    }

    /** Main thread. Appends a sample to every element whose place on screen changed. */
    private void measureAll() {
        // One timestamp for every sample in this pass, so elements that moved in the same frame
        // share it.
        long now = System.currentTimeMillis();
        int[] onScreen = new int[2];
        int[] inWindow = new int[2];
        synchronized (mLock) {
            Iterator<Element> it = mElements.iterator();
            while (it.hasNext()) {
                Element element = it.next();
                if (element.ref.get() == null) {
                    it.remove();
                    continue;
                }
                View view = element.view();
                Rect bounds = null;
                Rect clip = new Rect();
                int orientation = Configuration.ORIENTATION_UNDEFINED;
                // The element is off screen unless it is attached, its window is visible, every
                // ancestor is visible and some part lies inside the window. Otherwise bounds stays
                // null and the orientation stays undefined.
                if (view != null && view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE
                        && view.isShown() && view.getGlobalVisibleRect(clip)) {
                    // Example: with the window at screen y 80 and the view at window y 200, the
                    // view is at screen y 280, so the clip is shifted 80 down.
                    view.getLocationOnScreen(onScreen);
                    view.getLocationInWindow(inWindow);
                    // The visible rect is in window coordinates.
                    clip.offset(onScreen[0] - inWindow[0], onScreen[1] - inWindow[1]);
                    // Bounds cover the whole view, even where it is clipped; query hands both
                    // bounds and clip on to the mask.
                    bounds = new Rect(onScreen[0], onScreen[1], onScreen[0] + view.getWidth(), onScreen[1] + view.getHeight());
                    orientation = view.getResources().getConfiguration().orientation;
                }
                ArrayList<Sample> samples = element.samples;
                Sample last = samples.isEmpty() ? null : samples.get(samples.size() - 1);
                // A sample is added only on a change. When both bounds are null nothing else is
                // compared; otherwise the clip and orientation must match too.
                if (last != null && Objects.equals(last.bounds, bounds)
                        && (bounds == null || last.clip.equals(clip) && last.orientation == orientation)) {
                    continue;
                }
                samples.add(new Sample(now, orientation, bounds, clip));
                // Drops the oldest sample while the next one is already older than the history
                // window, so the first kept sample still gives the position at now minus 5000.
                // Example: with samples at 0, 2000 and 7000 and now at 7500, the 0 sample is
                // dropped and 2000 stays. Trimming happens only when a sample is appended.
                while (samples.size() > 1 && samples.get(1).time < now - HISTORY_MS) {
                    samples.remove(0);
                }
            }
        }
    }

    /** Main thread. Notes when the soft keyboard starts or stops serving a secure view. */
    private void checkKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }
        View root = view.getRootView();
        boolean shown;
        // On API 30 and later the IME inset reports the keyboard directly; older releases estimate
        // it from the visible display frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = root.getRootWindowInsets();
            shown = insets != null && insets.isVisible(WindowInsets.Type.ime());
        } else {
            Rect frame = new Rect();
            // Example: a 2000 px root whose visible frame ends at 1200 leaves 800 px, which is
            // more than 400, so the keyboard counts as shown.
            root.getWindowVisibleDisplayFrame(frame);
            // A keyboard takes more than a fifth of the window.
            shown = root.getHeight() - frame.bottom > root.getHeight() / 5;
        }
        // The keyboard counts as over secure input when the focused view, or any of its ancestors,
        // is a registered element.
        boolean secure = shown && isSecure(root.findFocus());
        // The time changes only on a transition, so strategies measure from when the keyboard
        // began or stopped serving secure input.
        if (secure != mKeyboardSecure) {
            mKeyboardSecure = secure;
            mKeyboardTime = System.currentTimeMillis();
        }
    }

    private boolean isSecure(@Nullable View focus) {
        synchronized (mLock) {
            // Climbs through getParent until it leaves the View chain at the window root,
            // comparing each level by identity with every element's current view.
            for (Object v = focus; v instanceof View; v = ((View) v).getParent()) {
                for (Element element : mElements) {
                    if (element.view() == v) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Main thread. Listens once to the window (or, until it is attached, the view) of view. */
    private void hook(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewTreeObserver observer = view.getViewTreeObserver();
        // A dead observer cannot take listeners. put returns non-null when this observer already
        // has a Hook, so each observer is hooked only once. mHooked holds observers weakly, so a
        // replaced observer lets its entry go.
        if (!observer.isAlive() || mHooked.put(observer, Boolean.TRUE) != null) {
            return;
        }
        // One Hook serves all six listener types.
        Hook hook = new Hook(view);
        observer.addOnPreDrawListener(hook);
        observer.addOnScrollChangedListener(hook);
        observer.addOnGlobalLayoutListener(hook);
        observer.addOnGlobalFocusChangeListener(hook);
        observer.addOnWindowFocusChangeListener(hook);
        observer.addOnWindowAttachListener(hook);
    }

    private final class Hook implements ViewTreeObserver.OnPreDrawListener,
            ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnWindowFocusChangeListener,
            ViewTreeObserver.OnWindowAttachListener {
        /**
         * Held weakly; once the view is collected, the keyboard checks return early.
         */
        private final WeakReference<View> mView;

        Hook(View view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public boolean onPreDraw() {
            // Measures every element on each draw of this window, then returns true so the draw
            // goes ahead.
            measureAll();
            return true;
        }

        @Override
        public void onScrollChanged() {
            mScrollTime = System.currentTimeMillis();
        }

        @Override
        public void onGlobalLayout() {
            // Layout passes and focus moves both recheck the keyboard state through the hooked
            // view.
            checkKeyboard(mView.get());
        }

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            checkKeyboard(mView.get());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Both gaining and losing focus stamp the time, and DialogStrategy skips for 400 ms
            // after it.
            mFocusTime = System.currentTimeMillis();
        }

        @Override
        public void onWindowAttached() {
            mWindowTime = System.currentTimeMillis();
        }

        @Override
        public void onWindowDetached() {
            mWindowTime = System.currentTimeMillis();
        }
    }

    /**
     * Depth-first, parent before children; an id used twice is listed twice.
     */
    private static void collectIds(View view, List<Integer> ids) {
        if (view.getId() != View.NO_ID) {
            ids.add(view.getId());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectIds(group.getChildAt(i), ids);
            }
        }
    }

    @Nullable
    private static Activity activityOf(@Nullable Context context) {
        // An Activity is itself a ContextWrapper, so unwrapping stops there. An application
        // context, or any other non-activity context, ends as null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * From another thread the task is posted and runs later, so callers off the main thread return
     * before hook or measureAll have run.
     */
    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
