/*
 * Keeps a set of resumed activities and turns each flip between empty and non-empty into listener
 * calls. A resume adds an activity, and a pause or stop removes it. A flip is recorded under the
 * lock even while stopped, but listeners hear of it only while started, and stop drops every
 * listener.
 */
package tracking;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows whether some activity is resumed, for the capture engine's frame throttling. The
 * callbacks come from the main thread and, replayed, from the background runner.
 */
public class ForegroundActivityWatcher extends ActivityCallbacks implements TraceEventSource {

    public interface Listener {
        void onForegroundChanged(boolean isForeground);
    }

    /**
     * Weak keys, so a collected activity drops out of the set without a pause or stop.
     */
    private final Set<Activity> mResumed = Collections.newSetFromMap(new WeakHashMap<>());
    // A set: FrameGrabber adds the same listener on every start.
    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * The last computed state, guarded by this; comparing against it skips calls when the set
     * changes without flipping.
     */
    private boolean mForeground;
    private volatile boolean mStarted;

    public void addListener(Listener listener) {
        mListeners.add(listener);
        // Changes made while stopped reached no listener, so a listener added on a restart gets
        // the current state.
        boolean foreground;
        synchronized (this) {
            foreground = mForeground;
        }
        // Runs outside the lock on the caller's thread, even if the listener was already
        // registered.
        listener.onForegroundChanged(foreground);
    }

    @Override
    public void start() {
        mStarted = true;
    }

    // The next FrameGrabber.start adds its listener again.
    @Override
    public void stop() {
        mStarted = false;
        mListeners.clear();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        update(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        update(activity, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop removes the activity too, so one stopped without a seen pause still leaves the
        // set.
        update(activity, false);
    }

    // Between the pause of one activity and the resume of the next it is briefly false.
    private void update(Activity activity, boolean resumed) {
        boolean foreground;
        synchronized (this) {
            if (resumed) mResumed.add(activity); else mResumed.remove(activity);
            foreground = !mResumed.isEmpty();
            if (foreground == mForeground) return;
            mForeground = foreground;
        }
        if (!mStarted) return;
        // Listeners are notified outside the lock; the copy-on-write set allows adding or clearing
        // listeners during the loop.
        for (Listener listener : mListeners) listener.onForegroundChanged(foreground);
    }
}
