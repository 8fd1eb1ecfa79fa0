/*
 * Tracks activities from lifecycle callbacks and answers capture-side questions about them. Each
 * callback first updates the shared state under the object lock (the alive map, the started list,
 * the initial activity and the foreground flag). Then, outside the lock, it forwards to the
 * installed callbacks and emits the "app_state" and "activity" traces. getCurrentActivity picks
 * the newest started activity, falls back to the initial one, and feeds the internal-UI and
 * capture-block checks.
 */
package tracking;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.LifecycleInfoProvider;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import monitor.AppStateMonitor;

/**
 * Registered with the Application for the whole process. Knows the live and the started
 * activities, reports the app going to the background and back (the "app_state" trace), and
 * forwards every callback to JalvibexInternal's callbacks after updating itself. Capture threads
 * ask it too, so the state is guarded by this and activities are held weakly.
 */
public class ActivityLifecycleTracker extends ActivityCallbacks
        implements TraceEventSource, JalvibexCore.JalvibexListener, LifecycleInfoProvider {

    private volatile ActivityCallbacks mCallbacks;
    private volatile AppLifecycleListener mAppLifecycleListener;
    // Live activities and their creation times, which increase strictly (window stacking order).
    private final WeakHashMap<Activity, Long> mAlive = new WeakHashMap<>();
    // Started and not yet stopped, oldest first.
    private final ArrayList<WeakReference<Activity>> mStarted = new ArrayList<>();
    // The activity launch was called from; it may never report a start.
    private WeakReference<Activity> mInitial;
    /**
     * A concurrent set, read without the object lock by the capture-block check; full and simple
     * class names may both be stored in it.
     */
    private final Set<String> mSecureActivities = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * The last creation stamp handed out, either elapsed-realtime nanoseconds or one above the
     * previous stamp.
     */
    private long mLastCreated;
    /**
     * True from the first start until the last started activity stops without a configuration
     * change.
     */
    private boolean mForeground;
    private volatile boolean mRecording;
    /**
     * The last "activity" trace pushed; it is compared by value to drop repeats.
     */
    private volatile TraceEvent mActivityTrace;

    public void setAppLifecycleListener(AppLifecycleListener listener) {
        mAppLifecycleListener = listener;
    }

    public ActivityCallbacks getActivityCallbacks() {
        return mCallbacks;
    }

    public void setActivityCallbacks(ActivityCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    // Not counted as started: when launch ran in onCreate, its onStart still arrives.
    public synchronized void setInitialActivity(@Nullable Activity activity) {
        if (activity == null) return;
        alive(activity);
        mInitial = new WeakReference<>(activity);
        // Marked as foreground without a start, so the start that follows emits no Foreground
        // trace.
        mForeground = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        boolean first;
        synchronized (this) {
            // Checked before alive() adds this activity, so only a creation into an empty map
            // counts as first.
            first = mAlive.isEmpty();
            alive(activity);
        }
        AppLifecycleListener listener = mAppLifecycleListener;
        if (first && listener != null) listener.onFirstActivityCreated(savedInstanceState);
        ActivityCallbacks callbacks = mCallbacks;
        if (callbacks != null) callbacks.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean toForeground;
        synchronized (this) {
            alive(activity);
            // Removing first keeps one entry per activity and moves a restarted activity to the
            // newest position.
            remove(activity);
            mStarted.add(new WeakReference<>(activity));
            // Only the flip from false to true reports Foreground; further starts while already in
            // the foreground report nothing.
            toForeground = !mForeground;
            mForeground = true;
        }
        ActivityCallbacks callbacks = mCallbacks;
        if (callbacks != null) callbacks.onActivityStarted(activity);
        if (toForeground) appState(AppStateMonitor.AppState.Foreground);
        // Called outside the lock, so the trace is added to the logger without holding it.
        pushActivity();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this) {
            // alive() is idempotent, so this only stamps an activity whose creation was not seen.
            alive(activity);
        }
        ActivityCallbacks callbacks = mCallbacks;
        if (callbacks != null) callbacks.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityCallbacks callbacks = mCallbacks;
        if (callbacks != null) callbacks.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean toBackground;
        synchronized (this) {
            remove(activity);
            // Once the initial activity stops, getCurrentActivity no longer falls back to it.
            if (mInitial != null && mInitial.get() == activity) mInitial = null;
            // A rotation stops and recreates the activity; that is not leaving the app.
            toBackground = mForeground && mStarted.isEmpty() && !activity.isChangingConfigurations();
            // With two activities started, the first stop leaves the list non-empty and reports
            // nothing; when the second stops with no rotation, Background is reported once.
            if (toBackground) mForeground = false;
        }
        ActivityCallbacks callbacks = mCallbacks;
        if (callbacks != null) callbacks.onActivityStopped(activity);
        if (toBackground) appState(AppStateMonitor.AppState.Background);
        pushActivity();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ActivityCallbacks callbacks = mCallbacks;
        if (callbacks != null) callbacks.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this) {
            // Removes the destroyed activity from both structures at once instead of waiting for
            // its weak references to clear.
            mAlive.remove(activity);
            remove(activity);
        }
        ActivityCallbacks callbacks = mCallbacks;
        if (callbacks != null) callbacks.onActivityDestroyed(activity);
    }

    public synchronized int getStartedActivityCount() {
        // Passing null prunes only cleared references, so the count excludes collected activities.
        remove(null);
        return mStarted.size();
    }

    @Nullable
    public Activity getForegroundActivity() {
        return getCurrentActivity();
    }

    // The most recently started activity that is not stopped and not finishing.
    @Nullable
    @Override
    public synchronized Activity getCurrentActivity() {
        // Walks from newest to oldest; a finishing activity is passed over in favour of the one
        // below it.
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            Activity activity = mStarted.get(i).get();
            if (activity != null && !activity.isFinishing()) return activity;
        }
        Activity initial = mInitial == null ? null : mInitial.get();
        // The initial activity serves as the fallback only while it is still alive and not
        // finishing.
        return initial != null && mAlive.containsKey(initial) && !initial.isFinishing() ? initial : null;
    }

    public synchronized boolean hasActivity(Class<? extends Activity> activityClass) {
        for (Activity activity : mAlive.keySet()) {
            if (activity.getClass() == activityClass) return true;
        }
        return false;
    }

    @Override
    public boolean isInternalUiShown() {
        Activity activity = getCurrentActivity();
        return activity != null && JalvibexCore.ACTIVITY_CLASSES.contains(activity.getClass());
    }

    @Override
    public boolean isCaptureBlocked() {
        Activity activity = getCurrentActivity();
        // Both the full and the simple class name are tried, so either form may be registered.
        return activity != null && (isSecureActivity(activity.getClass().getName())
                || isSecureActivity(activity.getClass().getSimpleName()));
    }

    @Override
    public synchronized void fillActivityTimestamps(@NonNull Map<String, Long> out) {
        for (Map.Entry<Activity, Long> e : mAlive.entrySet()) {
            // Keys come from ObjectUtils.getInstanceKey; values are the strictly increasing
            // creation stamps.
            out.put(ObjectUtils.getInstanceKey(e.getKey()), e.getValue());
        }
    }

    public void addSecureActivity(String activityName) {
        mSecureActivities.add(activityName);
    }

    public void removeSecureActivity(String activityName) {
        mSecureActivities.remove(activityName);
    }

    public boolean isSecureActivity(String activityName) {
        return mSecureActivities.contains(activityName);
    }

    // start/stop gate only the "activity" trace; the app state is followed all the time.
    @Override
    public void start() {
        // Pushing at once records the current activity as soon as recording starts, not only at
        // the next start or stop.
        mRecording = true;
        pushActivity();
    }

    @Override
    public void stop() {
        // Clears nothing, so getEventsState keeps returning the last trace while recording is
        // stopped.
        mRecording = false;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        TraceEvent trace = mActivityTrace;
        if (trace == null) return null;
        HashMap<String, TraceEvent> state = new HashMap<>();
        state.put("activity", trace);
        return state;
    }

    private void pushActivity() {
        Activity activity = getCurrentActivity();
        // Nothing is recorded while stopped or when no activity counts as current.
        if (!mRecording || activity == null) return;
        String name = activity.getClass().getName();
        TraceEvent trace;
        synchronized (this) {
            // A class name equal to the last trace's value adds nothing, so an activity recreated
            // by a rotation produces no new trace.
            if (mActivityTrace != null && name.equals(mActivityTrace.value)) return;
            // The field is set under the lock, so two callbacks cannot both pass the check with
            // the same name.
            trace = mActivityTrace = new TraceEvent().withValue(name);
        }
        JalvibexCore.getInstance().getLogger().addTrace("activity", trace);
    }

    // AppStateMonitor hands "app_state" on to JalvibexInternal.handleAppStateChanged.
    private static void appState(AppStateMonitor.AppState state) {
        JalvibexCore.getInstance().getLogger().addTrace("app_state", new TraceEvent().withValue(state.toString()));
    }

    private void alive(Activity activity) {
        // An activity that is already present keeps its first stamp, so repeated calls from start
        // and resume change nothing.
        if (mAlive.containsKey(activity)) return;
        // Each stamp exceeds the one before even if the clock has not moved: last 100 with clock
        // 100 gives 101, and clock 500 gives 500.
        mLastCreated = Math.max(mLastCreated + 1, SystemClock.elapsedRealtimeNanos());
        mAlive.put(activity, mLastCreated);
    }

    // Also drops cleared references; null drops only those.
    private void remove(@Nullable Activity activity) {
        for (Iterator<WeakReference<Activity>> it = mStarted.iterator(); it.hasNext(); ) {
            Activity a = it.next().get();
            // Compares by identity; with null, only cleared references match.
            if (a == null || a == activity) it.remove();
        }
    }
}
