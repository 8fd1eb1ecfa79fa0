/*
 * Runs the library's recording and reporting inside an Android app. Static entry points check
 * launch state and forward to a lazily created singleton, which owns a recording state machine
 * guarded by stateLock. A fresh launch loads native libraries, initializes the core, picks a plain
 * start or a restart, wires activity callbacks and event sources, and starts recording on the
 * BackgroundRunner thread. Recording moves from Paused to ListenersResumed,
 * ScreenCaptureResumeStarted and ScreenCaptureResumeFinished; PauseRequested marks a stop asked
 * for before screen capture reported back. Each report path (shake, dialog, upload, handled
 * exception, crash) stops recording first, then hands a bundle to ReportSender and usually
 * restarts recording on a new frame buffer.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.AttachmentBuilder;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.OnChangeReportFieldsListener;
import com.jalvibex.library.send.ReportFields;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.jalvibex.library.send.ReportSender;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.squareup.picasso.OkHttp3Downloader;

import dispatch.LifecycleEventDispatcher;

import tracking.ForegroundActivityWatcher;

import hierarchy.SecureDialogPresenter;

import io.ktor.client.HttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import logcapture.LogCapturer;

import monitor.CrashDetector;
import monitor.PeriodicSampler;

import nativelib.NativeLibraryLoader;
import nativelib.NdkCrashSupport;

import netlog.NetworkEventFilterRegistry;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import monitor.AppStateMonitor;

import app.capture.ScreenCapture;

import secure.SecureActivityChecker;

import com.squareup.seismic.ShakeDetector;

import tracking.ActivityCallbacks;
import tracking.ActivityLifecycleTracker;
import tracking.AppInfoSource;
import tracking.CompositeEventSource;
import tracking.DataSource;
import tracking.RecordingListener;
import tracking.TraceEventProvider;
import tracking.TraceEventSource;

import utils.BackgroundRunner;
import utils.ChildProcessChecker;
import utils.InstantAppChecker;
import utils.Logger;
import utils.NetworkLoggingInstaller;

public class JalvibexInternal {

    static final String logTag = JalvibexInternal.class.getSimpleName() + "e";
    public static final String className = JalvibexInternal.class.getSimpleName();
    /**
     * Single instance, created on the first getInstance() call and kept for the process. stop()
     * and relaunch() reuse it rather than replacing it.
     */
    private static JalvibexInternal instance;

    /**
     * Tracks started activities, the foreground activity and the secure activity names. It is
     * created in the constructor, handed to the core as lifecycle info, and registered with the
     * Application by setupListeners() only once.
     */
    private final ActivityLifecycleTracker lifecycleTracker;
    /**
     * Recording listeners in the order setupListeners() added them. startWithActivity() starts
     * each one, finishStop() stops each one, and traceProvider reads their event state. Entries
     * are only ever added here, so repeat launches depend on the guards in setupListeners() to
     * avoid duplicates.
     */
    private final ArrayList<TraceEventSource> eventSources = new ArrayList<>();
    /**
     * Set when screen capture is started and cleared only by a final stop, so a non-final stop
     * keeps the same capturer for the next start.
     */
    private ScreenCapture screenCapture;
    /**
     * Created only on a fresh launch when settings enable resource monitoring; while null, the
     * start and stop paths skip it.
     */
    private PeriodicSampler resourceMonitor;
    private LogCapturer logCapturer;

    /**
     * Read without a lock by most public methods to reject calls made before launch. It is set
     * true at the end of a fresh launch and false by stop().
     */
    volatile boolean launched;
    /**
     * Gates recordStartEvent() so it runs once per launch cycle; stop() clears it, so the next
     * start records a new start event.
     */
    private boolean initialized = false;
    /**
     * True while the report or feedback screen holds recording paused. setBackgroundRecording()
     * persists it, and a later launch reads it back. While it is true, moving to the foreground
     * does not resume recording.
     */
    private boolean backgroundRecording;
    /**
     * Set only by the Activity overload of launch(). It lets maybeShowNotification() treat the app
     * as in the foreground when the last activity is usable, even if the tracker counts no started
     * activity.
     */
    private boolean launchedFromActivity;

    /**
     * Current stage of the recording state machine, changed only through setState(). It is
     * volatile because several activity callbacks read it outside the lock.
     */
    private volatile RecordingState recordingState = RecordingState.Paused;
    /**
     * Last state before the most recent real change. handleAppStateChanged() restores it to cancel
     * a PauseRequested when the app comes back to the foreground.
     */
    private volatile RecordingState previousState;
    /**
     * Most recent activity, set by launch, by onActivityStarted() only when empty, and by every
     * onActivityResumed(). The weak reference does not keep a destroyed activity reachable.
     */
    private WeakReference<Activity> lastActivityRef;
    /**
     * Set only in the fresh-launch branch, after the token and process checks; relaunch() refuses
     * to run while it is null.
     */
    private WeakReference<Application> applicationRef;

    /**
     * Optional hook passed to view-hierarchy capture by captureHierarchy() and finishStop();
     * setAdditionalDataCapture() writes it under stateLock.
     */
    private AdditionalDataCapture additionalDataCapture;
    private ShakeDetector shakeDetector;
    /**
     * Service-mode value read on a repeat launch. startScreenCaptureResume() consumes it once and
     * then clears it.
     */
    private ServiceModeHolder startupState;
    /**
     * Guards recordingState changes, activityRunning and the launch sequence. The background start
     * task also holds it, so start, stop and app-state handling do not interleave on those paths.
     */
    private final Object stateLock = new Object();
    private final Object mutex = new Object();
    /**
     * Wall-clock time at the end of the last successful launch. crashListener compares a crash
     * against it to flag crashes within 5000 ms of launch.
     */
    private long launchTime;

    /**
     * The next three fields hold the report type, origin and bundle while a ReportFieldsFilter
     * works asynchronously, and the filter callbacks read them back. A second request that arrives
     * before the callback replaces them.
     */
    private ReportType pendingReportType;
    private String pendingOrigin;
    private SendBundleInfo pendingInfo;
    /**
     * When set, report fields pass through this filter before the report screen opens and again
     * before the bundle is sent.
     */
    private ReportFieldsFilter reportFieldsFilter;
    /**
     * Set when onActivityCreated() starts recording and cleared whenever any activity stops, which
     * lets the next onActivityStarted() retry the start.
     */
    private boolean activityRunning;
    private final AppLifecycleListener firstActivityListener = new AppLifecycleListener() {

        @Override
        public void onFirstActivityCreated(Bundle savedInstanceState) {
            // Only for a fresh start, not for an activity restored from saved state.
            if (savedInstanceState == null) {
                ScreenCapture.getInstance().setRemoveExistingFragments(true);
            }
        }
    };
    /**
     * Merges trace events for the logger: each event source first, then the Unity adapter, then
     * disk memory. A later putAll replaces earlier entries with the same key, so Unity values win
     * over source values. Sources that return null are skipped.
     */
    private final TraceEventProvider traceProvider = new TraceEventProvider() {
        @Override
        public HashMap<String, TraceEvent> getTraceEvents() {
            HashMap<String, TraceEvent> traceEvents = new HashMap<>();
            for (TraceEventSource eventSource : eventSources) {
                HashMap<String, TraceEvent> eventsState = eventSource.getEventsState();
                if (eventsState != null) {
                    traceEvents.putAll(eventsState);
                }
            }

            HashMap<String, TraceEvent> unityEventsState = JalvibexUnityAdapter.getEventsState();
            if (unityEventsState != null) {
                traceEvents.putAll(unityEventsState);
            }

            JalvibexCore.getInstance().addDiskMemoryTrace(traceEvents);

            return traceEvents;
        }
    };

    /**
     * Runs once setupListeners() installs it on lifecycleTracker. It keeps the last-activity
     * reference current and forwards events to the capture callback, session manager, sensor hub
     * and screen capture. It retries a pending start when an activity becomes available.
     */
    private final ActivityCallbacks activityCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (stateLock) {
                // A restored activity keeps its existing fragments, the opposite of the
                // fresh-start case handled by firstActivityListener.
                if (savedInstanceState != null) {
                    ScreenCapture.getInstance().setRemoveExistingFragments(false);
                }

                // In these two states, listeners are running but screen capture has not finished
                // starting, possibly because it returned early without a usable activity; starting
                // again supplies this one.
                if (recordingState == RecordingState.ListenersResumed ||
                        recordingState == RecordingState.ScreenCaptureResumeStarted) {

                    startWithActivity(activity);
                    activityRunning = true;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only fills an empty or cleared reference here; onActivityResumed() always overwrites
            // it.
            if (getLastActivity() == null) {
                lastActivityRef = new WeakReference<>(activity);
            }
            Logger.log(logTag, "mLastActivity is set to " + activity + " in onActivityStarted()", true);
            if (JalvibexCore.getInstance().getCaptureCallback() != null) {
                JalvibexCore.getInstance().getCaptureCallback().onActivityStarted(activity);
            }

            synchronized (stateLock) {
                // Retries a start only when no activity creation already started recording in this
                // cycle.
                if (!activityRunning) {
                    if (recordingState == RecordingState.ListenersResumed ||
                            recordingState == RecordingState.ScreenCaptureResumeStarted) {
                        startWithActivity(activity);
                    } else if (!JalvibexCore.getInstance().getLifecycleInfo().isInternalUiShown()) {
                        if (backgroundRecording) {
                            setBackgroundRecording(false);
                            startWithActivity(activity);
                        }
                    }
                }

                // Recording is fully running, so the report notification can be shown for this
                // newly visible activity.
                if (recordingState == RecordingState.ScreenCaptureResumeFinished) {
                    maybeShowNotification();
                }
            }

            JalvibexCore.getInstance().getSensorHub().getLifecycleCallbacks().onActivityStarted(activity);

            if (JalvibexCore.getInstance().getSessionManager() != null) {
                JalvibexCore.getInstance().getSessionManager().onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            lastActivityRef = new WeakReference<>(activity);
            Logger.log(logTag, "mLastActivity is set to " + activity + " in onActivityResumed()", true);
            if (JalvibexCore.getInstance().getCaptureCallback() != null) {
                JalvibexCore.getInstance().getCaptureCallback().onActivityResumed(activity);
            }
            if (screenCapture != null) {
                screenCapture.getActivityLifecycleCallbacks().onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (JalvibexCore.getInstance().getCaptureCallback() != null) {
                JalvibexCore.getInstance().getCaptureCallback().onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (JalvibexCore.getInstance().getCaptureCallback() != null) {
                JalvibexCore.getInstance().getCaptureCallback().onActivityStopped(activity);
            }

            if (screenCapture != null) {
                screenCapture.getActivityLifecycleCallbacks().onActivityStopped(activity);
            }

            synchronized (stateLock) {
                activityRunning = false;
            }
            // With no started activity left the app has left the screen, so the report
            // notification is removed.
            if (lifecycleTracker != null && lifecycleTracker.getStartedActivityCount() == 0) {
                JalvibexCore.getInstance().getReportController().hideNotification(getApplication());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            synchronized (stateLock) {
                // startScreenCaptureResume() does not start screen capture while this permission
                // activity exists. Once it is destroyed, a start that stalled in a middle state is
                // retried with the last activity.
                if ((activity instanceof RequestPermissionsActivity)) {
                    if (recordingState == RecordingState.ListenersResumed || recordingState ==
                            RecordingState.ScreenCaptureResumeStarted) {
                        Logger.log(logTag, "Calling start() inside onActivityDestroyed(activity) with activity " + activity, true);
                        startWithoutActivity();
                    }
                }
            }

            if (JalvibexCore.getInstance().getSessionManager() != null) {
                JalvibexCore.getInstance().getSessionManager().onActivityDestroyed(activity);
            }
        }
    };

    private final DataSource dataSource = new AppStateHandler();

    /**
     * Carries the service-mode option from a repeat launch to the next screen capture start.
     */
    private static class ServiceModeHolder {
        public ServiceModeHolder(boolean startedFromService) {
            this.startedFromService = startedFromService;
        }
        final boolean startedFromService;
    }

    /**
     * Result of prepareToRestart(), completed in launchInternal(). restartRequired picks restart()
     * over a plain start. sendPendingReport discards the current frame buffer first.
     * relaunchedAfterCrash marks a run after a crash and also forces a restart.
     */
    private static class RestartState {
        RestartState(boolean needToRestart) {
            this.restartRequired = needToRestart;
        }

        boolean restartRequired;
        boolean sendPendingReport;
        boolean relaunchedAfterCrash;
    }

    /**
     * Only Reporting changes behavior: in finishStop() it triggers a view-hierarchy capture before
     * the completion callback. The other values take the same path.
     */
    private enum StopReason {
        Reporting,
        Background,
        InternalUI,
        ResourcesInsufficiency,
        Other
    }

    /**
     * Normal cycle: Paused; ListenersResumed after event sources start; ScreenCaptureResumeStarted
     * once capture is asked to start; ScreenCaptureResumeFinished when capture reports back. A
     * stop during either middle state sets PauseRequested, and the stop completes when the capture
     * callback arrives.
     */
    private enum RecordingState {
        Paused,
        ListenersResumed,
        ScreenCaptureResumeStarted,
        ScreenCaptureResumeFinished,
        PauseRequested
    }

    /**
     * The tracker is created and handed to the core here, so lifecycle info exists before any
     * launch.
     */
    private JalvibexInternal() {
        lifecycleTracker = new ActivityLifecycleTracker();
        lifecycleTracker.setAppLifecycleListener(firstActivityListener);
        JalvibexCore.getInstance().setLifecycleInfo(lifecycleTracker);
    }

    /**
     * Lazy creation with a second check under the class lock, so concurrent first calls end up
     * with one instance.
     */
    static JalvibexInternal getInstance() {
        if (instance == null) {
            synchronized (JalvibexInternal.class) {
                if (instance == null) {
                    instance = new JalvibexInternal();
                }
            }
        }
        return instance;
    }

    public static void launch(final Application app, String appToken, HashMap<String, Object> options) {
        launchInternal(app, null, appToken, options);
    }

    public static void launch(final Application app, String appToken) {
        launch(app, appToken, (HashMap<String, Object>) null);
    }

    /**
     * Stores the typed options on the core and launches with their map form; null options launch
     * with no map.
     */
    public static void launch(final Application app, String appToken, LaunchOptions launchOptions) {
        JalvibexCore.getInstance().setLaunchOptions(launchOptions);
        launch(app, appToken, launchOptions == null ? null : launchOptions.toMap());
    }

    public static void launch(Activity activity, String appToken){
        launch(activity, appToken, null);
    }

    /**
     * The flag is set before launching and stays set even if the launch stops early.
     */
    public static void launch(Activity activity, String appToken, HashMap<String, Object> options) {
        if (activity != null){
            getInstance().launchedFromActivity = true;
            launchInternal(activity.getApplication(), activity, appToken, options);
        } else {
            Log.w(logTag, "Jalvibex was not launched, because given activity is null");
        }
    }

    /**
     * Checks the token and process, then, under stateLock, either does full first-time setup or,
     * for a launched instance, only re-reads service mode. Both paths then choose restart or
     * start, clear stopped flags and dispatch lifecycle events. Failures, including
     * OutOfMemoryError, are logged and not thrown.
     */
    private static void launchInternal(final Application app, Activity activity, String appToken, HashMap<String, Object> options) {
        logWrapperInfo(options);

        Logger.log(logTag, "Jalvibex.launch() method called", true);

        if (StringUtils.isNullOrEmpty(appToken)) {
            Log.e(className, "Jalvibex was not launched, because app token is null or empty.");
            return;
        }

        // Launches in a child process are refused unless the options carry allowChildProcessRun
        // true; a present but null value keeps the default false.
        boolean allowChildProcessRun = false;
        if (options != null && options.containsKey("allowChildProcessRun")) {
            Object value = options.get("allowChildProcessRun");
            if (value != null) {
                allowChildProcessRun = (Boolean) value;
            }
        }

        if (!allowChildProcessRun && !ChildProcessChecker.isMainProcess(app)) {
            Log.w(logTag, "Jalvibex was not launched in a child process!");
            return;
        }

        final JalvibexInternal instance = getInstance();

        try {
            synchronized (instance.stateLock) {
                boolean ndkCrashReportActive = false;
                RestartState prepareToRestartResult = new RestartState(false);

                if (instance.launched) {
                    // nothing to do, just read service mode again if specified in options

                    instance.startupState = new ServiceModeHolder(readServiceMode(options, false));
                } else {
                    JalvibexCore core = JalvibexCore.getInstance();
                    instance.applicationRef = new WeakReference<>(app);

                    // When launched from an activity, the core gets the application early, the
                    // activity becomes the last activity before any callback runs, and secure
                    // views are refreshed.
                    if (activity != null) {
                        core.setApplication(app);
                        instance.lastActivityRef = new WeakReference<>(activity);
                        Logger.log(logTag, "mLastActivity is set to " + activity + " in launch()", true);
                        refreshSecureViews();
                        ScreenCapture.getInstance().setRemoveExistingFragments(true);
                    }

                    // Instant apps skip native library loading and later get
                    // NoVideoReason.InstantApp.
                    boolean isInstantApp = InstantAppChecker.isInstantApp(app);

                    // When the option is set, it is rewritten to false, so the read on the next
                    // line sees false. The same options map then goes to core.initialize().
                    if (JalvibexCore.getBooleanFromMap(options, "NdkCrashReport", false)) {
                        options.put("NdkCrashReport", false);
                        Log.w(className, "`NdkCrashReport` option is forcibly set to false");
                        Logger.warn(logTag, "`NdkCrashReport` option is forcibly set to false");
                    }
                    boolean ndkCrashReport = JalvibexCore.getBooleanFromMap(options, "NdkCrashReport", false);

                    // Libraries load before core.initialize(), and the load results are passed to
                    // the core.
                    if (!isInstantApp) {
                        NativeLibraryLoader.load(app, ndkCrashReport);
                        core.setLibsLoaded(NativeLibraryLoader.mainLibLoaded, NativeLibraryLoader.ndkInterceptLoaded);
                    }
                    core.initialize(app, options, appToken);

                    // When this check is true, pending data is cleared and launch returns with
                    // launched still false.
                    if (core.isAppTokenRegistered()) {
                        Log.w(className, "App token is invalid, belongs to an application of another type (iOS or Web) or Jalvibex was disabled on this device remotely");
                        core.clearPending();
                        return;
                    }

                    if (isInstantApp) {
                        core.setLibsLoaded(false, false);
                        core.setNoVideoReason(NoVideoReason.InstantApp);
                        Logger.log(logTag, "launch(): NoVideoReason.InstantApp", true);
                    } else {
                        // Without the main native library, video is disabled with
                        // NoVideoReason.UnsupportedDevice, but the rest of launch continues.
                        if (!NativeLibraryLoader.mainLibLoaded) {
                            Logger.warn(logTag, "Disable video recording, because was not able to load native libraries.");
                            core.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                        }

                        if (ndkCrashReport && !NativeLibraryLoader.ndkInterceptLoaded) {
                            final String message = "Can't load \"jalvibex-ndk-intercept\" library resources. Is it added to the app's dependency list?";
                            Log.w(className, message);
                            Logger.warn(logTag, message);
                        }
                    }

                    // Decided from stored state before any listener exists: density change,
                    // restored backup, version change, stopped flag or restart-required flag.
                    prepareToRestartResult = instance.prepareToRestart();

                    core.getLogger().setTraceProvider(instance.traceProvider);

                    // Get build UUID from the manifest or the wrapper.
                    String buildUUID = readBuildUuid(app, appToken);

                    Logger.log(logTag, "Got build UUID from wrapper: " + buildUUID, true);
                    // A manifest or custom value is stored as-is; when there is none, the core
                    // generates one from the app token.
                    storeBuildUuid(appToken, buildUUID);

                    // The crash listener is attached only when crash reporting is enabled in
                    // settings.
                    if (core.getSettings().isCrashReportEnabled()) {
                        core.getAnalytics().setCrashListener(instance.crashListener);
                    }

                    if (core.getSettings().isResourceMonitorEnabled()) {
                        getInstance().resourceMonitor = new PeriodicSampler();
                        getInstance().resourceMonitor.configure(core.getSettings().getMonitorSettings());
                        getInstance().resourceMonitor.start();
                    }

                    // Only a fresh launch derives the NDK crash flag. A repeat launch passes false.
                    ndkCrashReportActive = JalvibexCore.getInstance().getSettings().isNdkCrashReportEnabled() && NativeLibraryLoader.ndkInterceptLoaded;

                    // Opt-in. A previous run that crashListener flagged as crashing within 5000 ms
                    // of launch is sent synchronously here. The flag is then cleared, so that
                    // crash is sent once.
                    boolean detectAppLaunchCrash = JalvibexCore.getBooleanFromMap(options, "DetectAppLaunchCrash", false);
                    if (detectAppLaunchCrash && core.getResourceStore().isAppLaunchCrash()) {
                        Logger.log(logTag, "AppLaunchCrash detected. Synchronous sending", true);
                        ReportSender.getInstance().sendAppLaunchCrash(appToken);
                        core.getResourceStore().setAppLaunchCrash(false);
                    }

                    // Reports left over from earlier runs are sent along with the stored last
                    // pause time.
                    Long lastPauseTime = core.getResourceStore().getLastPauseTime();
                    ReportSender.getInstance().sendPending(appToken, lastPauseTime);

                    // Restores whether a report screen was open when the flag was last saved; this
                    // decides below whether launch starts recording.
                    instance.backgroundRecording = core.getResourceStore().getBackgroundRecording(false);

                    // Created once and reused across repeat launches; it is started only when
                    // screen capture reports back.
                    if (instance.shakeDetector == null) {
                        instance.shakeDetector = new ShakeDetector(instance.shakeListener);
                    }

                    instance.setupListeners(app, activity);
                    // With a launching activity and no library UI showing, a stored
                    // background-recording flag is stale. It is cleared so recording starts.
                    if (activity != null) {
                        if (!core.getLifecycleInfo().isInternalUiShown() && instance.backgroundRecording) {
                            instance.setBackgroundRecording(false);
                        }
                    }

                    instance.registerEventSources();
                    instance.launched = true;
                }

                // Native crash detection sets the flag, and a relaunch after a crash always forces
                // a restart.
                prepareToRestartResult.relaunchedAfterCrash = NdkCrashSupport.detectPreviousCrash(ndkCrashReportActive, className) || prepareToRestartResult.relaunchedAfterCrash;
                prepareToRestartResult.restartRequired |= prepareToRestartResult.relaunchedAfterCrash;

                // Without a restart, launch is handled as a move to the foreground. That starts
                // recording, or restarts it when the stored pause is older than the restart
                // timeout.
                if (!prepareToRestartResult.restartRequired) {
                    instance.handleAppStateChanged(AppStateMonitor.AppState.Foreground);
                }

                // While a report screen is open, recording stays paused; onSendBundleResult()
                // restarts it later.
                if (!instance.backgroundRecording) {
                    instance.startOrRestartOnLaunch(prepareToRestartResult, activity);
                }

                // Clears the forced flag that restart() sets on the logger when launch chose a
                // restart.
                instance.setRecorderForced(false);

                // Launch leaves any stopped state, so createReport() and upload(ExtendedReport)
                // refuse until stop() is called again.
                JalvibexCore.getInstance().getResourceStore().setStopped(false);
                JalvibexCore.getInstance().getResourceStore().setStopPending(false);

                Log.i(className, "Jalvibex launched successfully");
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Launched);

                // Relaunched after a crash, including an NDK crash
                if (JalvibexCore.getInstance().getResourceStore().isCrashed() || prepareToRestartResult.relaunchedAfterCrash) {
                    // The flag is cleared before dispatching, so RelaunchedAfterCrash fires once
                    // per crash.
                    JalvibexCore.getInstance().getResourceStore().setCrashed(false);
                    LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.RelaunchedAfterCrash);
                }

                JalvibexCore.getInstance().flushPending();
                JalvibexCore.getInstance().getDeviceInfo().refresh(JalvibexCore.getInstance().getApplication());

                // Reference time for crashListener's launch-crash window.
                instance.launchTime = new Date().getTime();
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w(className, "Jalvibex failed to launch");
            Logger.error(logTag, "Failed to launch.", e);
        }
    }

    /**
     * Pauses recording as internal UI, restarts the core's event listener and sets background
     * recording, so foreground changes do not resume capture. It then opens the feedback screen
     * from the given context or the foreground activity. With neither, nothing opens and recording
     * stays paused.
     */
    public static void showFeedbackActivity(Context context){
        if (getInstance().launched) {
            LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.BeforeFeedbackShown);
            Logger.log("API_CALL", "showFeedbackActivity() method called", true);
            getInstance().stopRecordingOnThread(true, StopReason.InternalUI, null);
            JalvibexCore.getInstance().getEventListener().start();
            getInstance().setBackgroundRecording(true);

            if (context == null && getInstance().lifecycleTracker != null)
                context = getInstance().lifecycleTracker.getForegroundActivity();

            if (context == null)
                return;

            int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            // Starting from the application context needs a new task.
            if (context == JalvibexCore.getInstance().getApplication()) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            }

            Intent i = new Intent(context, FeedbackActivity.class);
            i.addFlags(flags);
            context.startActivity(i);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
        }

    }

    public static boolean getLaunched() {
        return getInstance().launched;
    }

    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        Logger.log("API_CALL", "setOnNewFeedbackListener() method called with " + describeValue(listener) + " parameter", true);
        // The log records only whether a listener was given.
        JalvibexCore.getInstance().getTraceRecorder().setOnNewFeedbackListener(listener);
    }

    /**
     * Sets default greeting message for users.
     * @param greeting Greeting message
     */
    public static void setDefaultFeedbackGreeting(String greeting) {
        Logger.log("API_CALL", "setDefaultFeedbackGreeting() method called with parameter " + greeting, true);
        JalvibexCore.getInstance().getTraceRecorder().setDefaultGreeting(greeting);
    }

    public static JalvibexAppearance getAppearance() {
        return JalvibexCore.getInstance().getAppearance();
    }

    /*
     * Add network logging functionality to custom OkHttpClient.Builder object.
     *
     * @param okHttpClientBuilder builder
     * @return modified OkHttpClient.Builder
     */
    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(final @NonNull OkHttpClient.Builder okHttpClientBuilder) {
        if (okHttpClientBuilder == null) {
            return null;
        }
        Logger.log("API_CALL", "addNetworkLoggingToOkHttpBuilder() method called", true);
        // Returns whatever builder the installer gives back; a null builder returns null without
        // logging.
        return NetworkLoggingInstaller.addToBuilder(okHttpClientBuilder);
    }

    /*
     * For OkHttpClient V2
     * Add instrumentation to OkHttpClient object.
     *
     * @param okHttpClient client
     */
    public static void addNetworkLoggingToOkHttpClient(final @NonNull com.squareup.okhttp.OkHttpClient okHttpClient) {
        if (okHttpClient == null) {
            return;
        }
        Logger.log("API_CALL", "addNetworkLoggingToOkHttpClient() method called", true);
        NetworkLoggingInstaller.addToClient(okHttpClient);
    }

    /**
     * For Ktor
     * Add instrumentation to HttpClient object.
     *
     * @param httpClient client
     */
    public static void addNetworkLoggingToKtorHttpClient(final @NonNull HttpClient httpClient) {
        if (httpClient == null) {
            return;
        }
        Logger.log("API_CALL", "addNetworkLoggingToKtorHttpClient() method called", true);
        NetworkLoggingInstaller.addToKtorClient(httpClient);
    }

    /**
     * Unlike the other installers, this one logs no API call; it returns the installer's result,
     * or false for a null downloader.
     */
    public static boolean addNetworkLoggingToPicassoDownloader(final @NonNull OkHttp3Downloader picassoDownloader) {
        if (picassoDownloader == null) {
            return false;
        }
        return NetworkLoggingInstaller.addToPicassoDownloader(picassoDownloader);
    }

    /**
     * Creates an OkHttp WebSocket wrapped with network logging.
     *
     * @param okHttpClient client
     * @param request
     * @param listener
     */
    public static WebSocket newOkHttpWrappedWebSocket(final @NonNull OkHttpClient okHttpClient, final Request request, final WebSocketListener listener) {
        if (okHttpClient == null) {
            return null;
        }
        Logger.log("API_CALL", "newOkHttpWrappedWebSocket() method called", true);
        return NetworkLoggingInstaller.newWebSocket(okHttpClient, request, listener);
    }

    /**
     * The core's logger also records events. The public log, trace and event calls below use it
     * without checking launch state.
     */
    private static AppStateMonitor getEventRecorder() {
        return JalvibexCore.getInstance().getLogger();
    }

    public static void log(String log) {
        getEventRecorder().log(log);
    }

    public static void log(String log, JalvibexLogLevel logLevel) {
        getEventRecorder().log(log, logLevel);
    }

    public static void trace(String name, Object o) {
        getEventRecorder().trace(name, new TraceEvent().withValue(o));
    }

    public static void event(String name) {
        getEventRecorder().event(new GeneralEvent().withName(name));
    }

    public static void event(String name, HashMap<String, Object> params) {
        getEventRecorder().event(new GeneralEvent().withName(name).withParams(params));
    }

    /**
     * Uses the caller's timestamp instead of the current time.
     */
    public static void event(String name, HashMap<String, Object> params, long timestamp) {
        getEventRecorder().event(new GeneralEvent(timestamp).withName(name).withParams(params));
    }

    public static void showReportDialog() {
        if (getInstance().launched) {
            Logger.log("API_CALL", "showReportDialog() method called", true);
            // The origin is the first stack frame outside the library, as found by
            // getCallerOrigin().
            getInstance().showReportDialogInternal(ReportType.DialogFromCode, getCallerOrigin(), null);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    public static void showReportDialog(final String summary, final String description, final IssueSeverity severity) {
        showReportDialog(summary, description, severity, null);
    }

    public static void showReportDialog(final String summary, final String description, final IssueSeverity severity, final @Nullable ArrayList<String> labels) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "showReportDialog() method with 3 parameters called", true);
            // The prefilled bundle reaches the report screen; with a ReportFieldsFilter, it
            // becomes the filter's starting fields.
            final SendBundleInfo bundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), summary, description, severity, labels);
            getInstance().showReportDialogInternal(ReportType.DialogFromCode, getCallerOrigin(), bundleInfo);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    static void showReport(final ReportType type) {
        getInstance().showReportDialogInternal(type, getCallerOrigin(), null);
    }

    public static void upload(final String summary, final String description, final IssueSeverity severity) {
        upload(summary, description, severity, null);
    }

    public static void upload(final String summary, final String description, final IssueSeverity severity, final ArrayList<String> labels) {
        upload(summary, description, severity, labels, true);
    }

    /**
     * Sends a bug report without showing UI. A null severity falls back to the crash severity from
     * settings, and an Upload source with the caller origin is attached. sendReport() then takes a
     * screenshot, stops recording, sends and restarts.
     */
    public static void upload(final String summary, final String description, final IssueSeverity severity, final ArrayList<String> labels, final boolean includeVideo) {
        if (getInstance().launched) {
            if (!isVersionSupported()) {
                return;
            }
            Logger.log("API_CALL", "upload() method with 3 parameters called", true);
            final SendBundleInfo sendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(),
                    summary,
                    description,
                    severity != null ? severity : JalvibexCore.getInstance().getSettings().getCrashSeverity(),
                    labels);

            sendBundleInfo.Type = IssueType.Bug;
            sendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();
            sendBundleInfo.IssueSource = new CreateIssueRequest.Source(ReportType.Upload.toString());
            sendBundleInfo.IssueSource.origin = getCallerOrigin();
            sendBundleInfo.IncludeVideo = includeVideo;

            getInstance().sendReport(sendBundleInfo, true);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
        }
    }

    /**
     * Sends a native crash bundle without stopping recording. With a screenshot, the current video
     * info is copied into the bundle; without one, the bundle gets an empty CompositeVideoInfo.
     */
    static void uploadNativeCrash(final SendBundleInfo sendBundleInfo, final boolean takeScreenshot) {
        Logger.log("API_CALL", "uploadNativeCrash() method called", true);
        if (takeScreenshot) {
            attachCurrentScreenshot(sendBundleInfo);
            getInstance().sendBundle(sendBundleInfo, true);
        } else {
            getInstance().sendBundleInternal(sendBundleInfo, true, false);
        }
    }

    public static void logException(final Throwable ex) {
        final ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        // Video is included by default.
        options.setIncludeVideo(true);
        logException(ex, options);
    }

    @Deprecated
    public static void logException(final Throwable ex, final String exceptionDomain) {
        final ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        options.setExceptionDomain(exceptionDomain);
        logException(ex, options);
    }

    @Deprecated
    public static void logException(final Throwable ex, final @Nullable ArrayList<String> labels) {
        final ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        options.setLabels(labels);
        logException(ex, options);
    }

    @Deprecated
    public static void logException(final Throwable ex, final @Nullable ArrayList<String> labels, final boolean includeVideo) {
        final ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(includeVideo);
        options.setLabels(labels);
        logException(ex, options);
    }

    @Deprecated
    public static void logException(final Throwable ex, final String exceptionDomain, final @Nullable ArrayList<String> labels, final boolean includeVideo) {
        final ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(includeVideo);
        options.setLabels(labels);
        options.setExceptionDomain(exceptionDomain);
        logException(ex, options);
    }


    /**
     * Sends a handled exception as an Error report. It returns early when not launched, when the
     * throwable is null or when isVersionSupported() is false. Video is included unless the
     * options turn it off. sendReport() runs without a screenshot and restarts recording
     * afterwards.
     */
    public static void logException(final Throwable ex, final @Nullable ExceptionLoggingOptions options) {
        if (!getInstance().launched) {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }
        if (ex == null) {
            return;
        }
        if (!isVersionSupported()) {
            return;
        }
        Logger.log("API_CALL", "logException() method called", true);

        // A found OutOfMemoryError triggers a final stop first. The later sendReport() then finds
        // recording paused, runs its send task at once and restarts.
        if (ExceptionUtils.hasSpecificException(ex, OutOfMemoryError.class)) {
            getInstance().stopRecordingOnThread(true, StopReason.ResourcesInsufficiency, null);
        }

        final CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), ex, true, options);

        crashInfo.uuid = JalvibexCore.getInstance().getBuildUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        // The summary is the exception name prefixed with "Handled ", the description is its
        // reason, and severity is fixed at Medium.
        final SendBundleInfo sendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(),
                "Handled " + crashInfo.exception.name,
                crashInfo.exception.reason,
                IssueSeverity.Medium,
                options != null ? options.getLabels() : null);
        sendBundleInfo.Type = IssueType.Error;
        sendBundleInfo.CrashInfo = crashInfo;
        sendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();

        boolean includeVideo = true;
        if (options != null) {
            includeVideo = options.getIncludeVideo();
        }
        sendBundleInfo.IncludeVideo = includeVideo;

        getInstance().sendReport(sendBundleInfo, false);
    }

    static void logExceptionInternal(final CrashInfo.ExceptionInfo exceptionInfo, boolean handled, boolean processAsHandled, final @Nullable ArrayList<String> labels) {
        if (!getInstance().launched) {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (!isVersionSupported()) {
            return;
        }

        Logger.log("API_CALL", "logException() method called", true);

        // Matching is on the lower-cased name: "OutOfMemoryException" becomes
        // "outofmemoryexception" and matches, while a name ending in "OutOfMemoryError" does not.
        final boolean oom = exceptionInfo.name != null && exceptionInfo.name.toLowerCase().contains("outofmemoryexception");
        if (oom) {
            getInstance().stopRecordingOnThread(true, StopReason.ResourcesInsufficiency, null);
        }

        final CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exceptionInfo, handled, exceptionInfo.domain);
        crashInfo.processAsHandled = processAsHandled;

        crashInfo.uuid = JalvibexCore.getInstance().getBuildUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        // Handled input gives "Handled <name>", Medium severity and IssueType.Error. Unhandled
        // input gives the bare name, the crash severity from settings and IssueType.Crash.
        // processAsHandled is stored on the crash info independently of both.
        final String summary = handled ? "Handled " + crashInfo.exception.name : crashInfo.exception.name;
        final SendBundleInfo sendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(),
                summary,
                crashInfo.exception.reason,
                handled ? IssueSeverity.Medium : JalvibexCore.getInstance().getSettings().getCrashSeverity(),
                labels);
        sendBundleInfo.Type = handled ? IssueType.Error : IssueType.Crash;
        sendBundleInfo.CrashInfo = crashInfo;
        sendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();

        getInstance().sendReport(sendBundleInfo, false);
    }

    /**
     * Names that are null or empty are ignored, and tracker errors are logged instead of thrown.
     */
    public static void addSecureActivity(@NonNull String activityName) {
        if (StringUtils.isNullOrEmpty(activityName))
            return;

        Logger.log("API_CALL", "addSecureActivity() method called for " + activityName, true);

        try {
            getInstance().lifecycleTracker.addSecureActivity(activityName);
        } catch (@SuppressWarnings("ProhibitedExceptionCaught") Exception | OutOfMemoryError e) {
            Logger.error(logTag, "Failed to add secure activity with name " + activityName, e);
        }
    }

    public static void removeSecureActivity(@NonNull String activityName) {
        if (StringUtils.isNullOrEmpty(activityName))
            return;

        Logger.log("API_CALL", "removeSecureActivity() method called for " + activityName, true);

        try {
            getInstance().lifecycleTracker.removeSecureActivity(activityName);
        } catch (@SuppressWarnings("ProhibitedExceptionCaught") Exception | OutOfMemoryError e) {
            Logger.error(logTag, "Failed to remove secure activity with name " + activityName, e);
        }
    }

    public static boolean isSecureActivity(@NonNull String activityName) {
        if (StringUtils.isNullOrEmpty(activityName))
            return false;

        return getInstance().lifecycleTracker.isSecureActivity(activityName);
    }

    public static void pause() {
        if (getInstance().launched) {
            Logger.log("API CALL", "pause() method called", true);
            // Pausing turns on the core's secure mode and does not touch recordingState; resume()
            // turns it off, and isResumed() reads it even before launch.
            JalvibexCore.getInstance().setSecureMode(true);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
        }
    }

    public static void resume() {
        if (getInstance().launched) {
            Logger.log("API CALL", "resume() method called", true);
            JalvibexCore.getInstance().setSecureMode(false);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
        }
    }

    public static boolean isResumed() {
        return !JalvibexCore.getInstance().isSecureMode();
    }

    /**
     * Passes the throwable to analytics as unhandled, without checking launch state.
     */
    public static void onUncaughtException(Thread thread, Throwable ex) {
        if (!JalvibexInternal.isVersionSupported()) {
            return;
        }

        Logger.log("API_CALL", "onUncaughtException() method called", true);
        JalvibexCore.getInstance().getAnalytics().handleException(thread, ex, false);
    }

    public static void captureViewHierarchy() {
        getInstance().captureHierarchy();
    }

    public static void addSecureRectangle(Rect rectangle) {
        Logger.log("API_CALL", "addSecureRectangle() method called for " + rectangle, true);
        // The rectangle methods call the session manager directly, without checking launch state.
        JalvibexCore.getInstance().getSessionManager().addSecureRectangle(rectangle);
    }

    public static void removeSecureRectangle(Rect rectangle) {
        Logger.log("API_CALL", "removeSecureRectangle() method called for " + rectangle, true);
        JalvibexCore.getInstance().getSessionManager().removeSecureRectangle(rectangle);
    }

    public static void removeAllSecureRectangles() {
        Logger.log("API_CALL", "removeAllSecureRectangles() method called", true);
        JalvibexCore.getInstance().getSessionManager().removeAllSecureRectangles();
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexCore.getInstance().getSessionManager().getAllSecureRectangles();
    }

    public static void addSecureView(View view) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "addSecureView() method called", true);
            JalvibexCore.getInstance().getSessionManager().addSecureView(view, false);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
        }
    }

    public static void addSecureView(Fragment view, @Nullable Activity context) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "addSecureView() method called with fragment", true);
            JalvibexCore.getInstance().getSessionManager().addSecureFragment(view, context, false);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
        }
    }

    public static void addSecureWebView(WebView webView) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "addSecureWebView() method called", true);
            JalvibexCore.getInstance().getSessionManager().addSecureWebView(webView);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
        }
    }

    public static void setSecureRectsInternal(@Nullable List<Rect> secureRectangles) {
        // Replaces the whole rectangle set; null is passed through unchanged.
        JalvibexCore.getInstance().getSessionManager().setSecureRects(secureRectangles);
    }

    public static void checkHierarchyInternal() {
        // Uses the foreground activity only and does nothing when there is none.
        Activity activity = getInstance().lifecycleTracker.getForegroundActivity();
        if (activity != null) {
            JalvibexCore.getInstance().getSensorHub().checkHierarchy(activity);
        }
    }

    /**
     * Requires launch and the view-hierarchy setting. It falls back to the last remembered
     * activity when no activity is in the foreground.
     */
    private void captureHierarchy() {
        if (getInstance().launched && JalvibexCore.getInstance().getSettings().isViewHierarchyEnabled()) {

            Activity currentActivity = getInstance().lifecycleTracker.getForegroundActivity();
            if (currentActivity == null) {
                currentActivity = lastActivityRef == null ? null : lastActivityRef.get();
            }

            if (currentActivity != null) {
                SecureDialogPresenter.getInstance().capture(currentActivity, additionalDataCapture);
            }
        }
    }

    /**
     * Returns false when not launched or when the activity is null; otherwise it returns the
     * session manager's result.
     */
    public static boolean addSecureViews(@LayoutRes int layoutId, @NonNull Activity activity) {
        if (getInstance().launched) {
            if (activity == null) {
                return false;
            }
            Logger.log("API_CALL", "addSecureViews() method called for layoutId: " + layoutId, true);
            return JalvibexCore.getInstance().getSessionManager().addSecureViews(layoutId, activity);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.addSecureViews()");
        }

        return false;
    }

    public static void removeSecureView(View view) {
        if (getInstance().launched) {
            Logger.log("API_CALL", "removeSecureView() method called", true);
            JalvibexCore.getInstance().getSessionManager().removeSecureView(view);
        } else {
            Log.w(className, "You need to call Jalvibex.launch() method before Jalvibex.removeSecureView()");
        }
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        Logger.log("API_CALL", "setNetworkEventFilter() method called with " + describeValue(filter) + " filter", true);
        // Filters are stored in shared registries, so they take effect even when set before
        // launch.
        NetworkEventFilterRegistry.getInstance().setFilter(filter);
    }

    public static void setLogFilter(LogFilter filter) {
        Logger.log("API_CALL", "setLogFilter() method called with " + describeValue(filter) + " filter", true);
        LogCapturer.getInstance().setFilter(filter);
    }

    public static void setLifecycleEventsListener(LifecycleEventListener listener) {
        LifecycleEventDispatcher.getInstance().setListener(listener);
    }

    public static void setAdditionalDataCapture(AdditionalDataCapture additionalDataCapture) {
        // Written under stateLock because finishStop() and captureHierarchy() read it.
        synchronized (getInstance().stateLock) {
            getInstance().additionalDataCapture = additionalDataCapture;
        }
    }

    public static void setEmail(String email) {
        Logger.log("API_CALL", "setEmail() method called with parameter: " + email, true);
        JalvibexCore.getInstance().setUserEmail(email);
    }

    public static String getEmail() {
        return JalvibexCore.getInstance().getUserEmail();
    }

    public static void setAttribute(String key, Object attribute) {
        // The key is logged, but only whether the value is null.
        Logger.log("API_CALL", "setAttribute() method called for name: " + key + "; value: " + describeValue(attribute), true);
        JalvibexCore.getInstance().setAttribute(key, attribute);
    }

    public static void clearAttribute(String key) {
        Logger.log("API_CALL", "clearAttribute() method called for name: " + key, true);
        // Clearing stores null under the key.
        JalvibexCore.getInstance().setAttribute(key, null);
    }

    public static Object getAttribute(String key) {
        return JalvibexCore.getInstance().getAttribute(key);
    }

    public static void clearAllAttributes() {
        Logger.log("API_CALL", "clearAllAttributes() method called", true);
        JalvibexCore.getInstance().clearAttributes();
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {
        Logger.log("API_CALL", "setReportAttachmentsProvider() method called with parameter: " + describeValue(provider), true);
        ReportSender.getInstance().setAttachmentsProvider(provider);
    }

    /**
     * Does a final stop with the Reporting reason, then persists the stopped and stop-pending
     * flags. Those flags allow createReport() and upload(ExtendedReport), and a later launch's
     * prepareToRestart() turns them into a restart. launched and initialized are cleared even if
     * stopping threw.
     */
    public static void stop() {
        if (!getInstance().launched) {
            return;
        }
        try {
            getInstance().stopRecordingOnThread(true, StopReason.Reporting, null);
            JalvibexCore.getInstance().getResourceStore().setStopped(true);
            JalvibexCore.getInstance().getResourceStore().setStopPending(true);
        } catch (@SuppressWarnings("ProhibitedExceptionCaught") Exception | OutOfMemoryError e) {
            Logger.error(logTag, "stop() method failed", e);
        }
        getInstance().launched = false;
        getInstance().initialized = false;
    }

    public static void relaunch() {
        relaunch((HashMap<String, Object>)null);
    }

    public static void relaunch(LaunchOptions launchOptions) {
        JalvibexCore.getInstance().setLaunchOptions(launchOptions);
        relaunch(launchOptions == null ? null : launchOptions.toMap());
    }

    /**
     * Needs the application saved by an earlier fresh launch. It stops and then launches again
     * with the stored app token; launched is false by then, so the full setup branch runs, and
     * setupListeners() guards avoid duplicate registration.
     */
    public static void relaunch(HashMap<String, Object> options) {
        if (getInstance().applicationRef == null) {
            Log.w(className, "Jalvibex have to be launched before relaunch() method call.");
            return;
        }

        Logger.log("API_CALL", "relaunch() method called", true);

        stop();

        launchInternal(getInstance().applicationRef.get(), null, JalvibexCore.getInstance().getAppToken(), options);
    }

    public static String getDeviceId() {
        ResourceStore resourceStore = JalvibexCore.getInstance().getResourceStore();
        // Returns null while the core has no resource store.
        return resourceStore == null ? null : resourceStore.getDeviceId();
    }

    /**
     * Only works after stop(). It returns null when the core is not set up or not stopped.
     * Otherwise it builds a Bug report with the default severity and the core's screenshot,
     * returning null if construction throws.
     */
    public static ExtendedReport createReport() {
        Logger.log("API_CALL", "createReport() method called", true);
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getSettings() == null || core.getResourceStore() == null) {
            return null;
        }

        if (!core.getResourceStore().isStopped()) {
            return null;
        }

        try {
            return new ExtendedReport(IssueType.Bug, core.getSettings().getDefaultSeverity(), core.getScreenshot());
        } catch (@SuppressWarnings("ProhibitedExceptionCaught") Exception e) {
            Logger.error(logTag, "createReport() method failed", e);
        }

        return null;
    }

    /**
     * Requires launched to be false and the stopped flag to be set, which is the state right after
     * stop(). The stopped flag is cleared first, so a second call finds it unset and returns
     * false. The report's own screenshot is attached, no fresh one is taken, and recording is not
     * restarted.
     */
    public static boolean upload(ExtendedReport extendedReport) {
        final JalvibexCore core = JalvibexCore.getInstance();
        if (core.getResourceStore() == null) {
            return false;
        }

        if (!isVersionSupported()) {
            return false;
        }

        if (getInstance().launched || !core.getResourceStore().isStopped()) {
            Log.w(className, "stopAndGetReport() method must be called first.");
            return false;
        }

        if (extendedReport != null) {
            Logger.log("API_CALL", "upload() method called with ExtendedReport parameter", true);
            core.getResourceStore().setStopped(false);
            if (extendedReport.getSeverity() == null) {
                extendedReport.setSeverity(core.getSettings().getDefaultSeverity());
            }
            final SendBundleInfo sendBundleInfo = new SendBundleInfo(core.getNoVideoReason(), extendedReport);
            sendBundleInfo.Email = core.getUserEmail();
            sendBundleInfo.IssueSource = new CreateIssueRequest.Source(ReportType.Upload.toString());
            sendBundleInfo.IssueSource.origin = getCallerOrigin();
            attachReportScreenshot(sendBundleInfo, extendedReport);

            getInstance().sendReportWithRestart(sendBundleInfo, false, false);
            return true;
        } else {
            return false;
        }
    }

    public static void resetVideoCapturePermissionDecision() {
        JalvibexCore.getInstance().getResourceStore().setVideoCapturePermissionReset(true);
    }

    /**
     * Skips frames 0 and 1, then every frame whose class name starts with com.jalvibex.library,
     * and returns the first remaining frame as text. Example: frames 2 and 3 in the library and
     * frame 4 in app code return frame 4; with no frame outside the library, it returns null.
     */
    private static String getCallerOrigin() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements != null && traceElements.length > 2) {
            int index = 2;
            for (; (index < traceElements.length) && (traceElements[index].getClassName() != null && traceElements[index].getClassName().startsWith("com.jalvibex.library")); index++) ;
            if (index < traceElements.length) {
                return traceElements[index].toString();
            }
        }

        return null;
    }

    /**
     * When the options carry a nested "wrapper_info" map, its type, version and build are logged;
     * the SDK line is logged in every case.
     */
    private static void logWrapperInfo(HashMap<String, Object> options) {
        if (options != null) {
            if (options.containsKey("wrapper_info")) {
                HashMap<String, Object> wrapperInfo = (HashMap<String, Object>) options.get("wrapper_info");
                Log.d(className, "Jalvibex wrapper " + wrapperInfo.get("type") + " ver:" + wrapperInfo.get("version") + " build:" + wrapperInfo.get("build"));
            }
        }
        Log.d(className, "Jalvibex Android SDK ver:4.2.4 build:dab9699b");
    }

    /**
     * Reads manifest metadata. A manifest app token different from the launch token only logs a
     * warning. Any exception, including a missing metadata bundle, leaves the UUID null, and the
     * core's custom build UUID is used instead.
     */
    private static String readBuildUuid(Application app, String appToken) {
        String buildUuid = null;

        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);

            String appTokenInfo = info.metaData.getString("com.jalvibex.android.APP_TOKEN");
            if (appTokenInfo != null && !appTokenInfo.equals(appToken)) {
                Logger.warn(logTag, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }

            buildUuid = info.metaData.getString("com.jalvibex.android.BUILD_UUID");

        } catch (Exception e) {
            // nothing to do
        }

        if (buildUuid == null) {
            buildUuid = JalvibexCore.getInstance().getCustomBuildUuid();
        }

        return buildUuid;
    }

    private static void storeBuildUuid(String appToken, String buildUUID) {
        if (buildUUID != null) {
            JalvibexCore.getInstance().setBuildUuid(buildUUID);
        } else {
            JalvibexCore.getInstance().generateBuildUuid(appToken);
        }
    }

    /**
     * Only in video modes: registers the video file name for the current frame buffer at the
     * current time, and saves that time as the last timestamp, which crashListener later persists.
     */
    private void recordStartEvent() {
        if (JalvibexCore.getInstance().getVideoMode().hasVideo()) {
            long now = System.currentTimeMillis();
            int bufferId = JalvibexCore.getInstance().getScreenshotStore().getFrameBufferId();
            String filename = JalvibexCore.getInstance().getScreenshotStore().getVideoFileName(now, bufferId);
            JalvibexCore.getInstance().getLogger().addVideoFile(filename, now, true);

            JalvibexCore.getInstance().setLastTimestamp(now);
        }
    }

    /**
     * When a pending report is flagged, the current frame buffer is released before recording
     * restarts on a new one.
     */
    private void startOrRestartOnLaunch(RestartState setupResult, final Activity activity) {
        Logger.debug(logTag, "Calling startOrRestartOnLaunch(activity) with activity " + activity);
        if (setupResult.sendPendingReport) {
            ReportSender.getInstance().releaseFrameBuffer(JalvibexCore.getInstance().getScreenshotStore().getFrameBufferId());
        }
        if (setupResult.restartRequired) {
            Logger.log(logTag, "Calling restart() inside startOrRestartOnLaunch() with NeedToRestart==true", true);
            restart();
        } else {
            Logger.log(logTag, "Calling start(activity) inside startOrRestartOnLaunch() with activity " + activity + " with NeedToRestart==false", true);
            startWithActivity(activity);
        }
    }

    /**
     * Any of the stored conditions below sets restartRequired. A density change or a stopped flag
     * also sets sendPendingReport, which discards the current frame buffer.
     */
    private RestartState prepareToRestart() {
        final RestartState result = new RestartState(false);
        final JalvibexCore core = JalvibexCore.getInstance();

        // Compares the density saved at the last start with the current one. An old value of null,
        // meaning none was saved, never triggers a restart; a change such as 2.0 to 2.75 does.
        final Float oldDpValue = core.getVideoInfo().getScreenDensity();
        Float newDpValue = core.getDeviceInfo().getScreenDensity(getApplication());
        if (oldDpValue != null && !newDpValue.equals(oldDpValue)) {
            Logger.log(logTag, "Restart on dp changed.", true);
            result.restartRequired = true;
            result.sendPendingReport = true;
        }

        // A restored backup or a stored version different from the one below wipes the screenshot
        // store, resource store and backup, then forces a restart.
        boolean backupRestored = BackupManager.restoreFromBackup(core);
        String buildVersion = "4.2.4";
        String storeVersion = core.getResourceStore().getVersion();
        boolean versionChanged = !ObjectUtils.equals(storeVersion, buildVersion);
        if (backupRestored || versionChanged) {
            core.getScreenshotStore().clear();
            core.getResourceStore().clean();
            BackupManager.clearBackup(core);
            result.restartRequired = true;
        }

        // A version change resets the counter and stores the new version. Otherwise, the same
        // warning as isVersionSupported() is logged when isStorageVersionCurrent() returns true.
        if (versionChanged) {
            Logger.log(logTag, StringUtils.formatWithDefaultLocale("Jalvibex version changed from {0} to {1}", storeVersion, buildVersion), true);
            core.getResourceStore().setCounter(0);
            core.getResourceStore().setVersion(buildVersion);
        } else if (core.isStorageVersionCurrent()) {
            Log.w(className, StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.",
                    storeVersion));
        }

        if (backupRestored) {
            Logger.log(logTag, "Restored from backup", true);
        }

        if (core.getResourceStore().isStopped()) {
            result.restartRequired = true;
            result.sendPendingReport = true;
        }

        if (core.getResourceStore().isRestartRequired()) {
            result.restartRequired = true;
        }

        return result;
    }

    /**
     * Saves the new density when it changed, so the next check reports false until it changes
     * again.
     */
    private boolean restartIfDpChanged() {
        if (JalvibexCore.getInstance().getDeviceInfo().isScreenDensityChanged(getApplication())) {
            Logger.log(logTag, "Restart on dp changed.", true);
            JalvibexCore.getInstance().getDeviceInfo().saveScreenDensity(getApplication());
            return true;
        }

        return false;
    }

    private void sendReport(final SendBundleInfo sendBundleInfo, final boolean takeScreenshot) {
        sendReportWithRestart(sendBundleInfo, takeScreenshot, true);
    }

    /**
     * Stops recording non-finally with the Reporting reason. SendReportTask runs once the stop
     * completes, or at once when recording is already paused.
     */
    private void sendReportWithRestart(final SendBundleInfo sendBundleInfo, final boolean takeScreenshot, final boolean withRestart) {
        stopRecordingOnThread(false, StopReason.Reporting, new SendReportTask(takeScreenshot, sendBundleInfo, withRestart));
    }

    /**
     * Keeps whether the screenshot was edited and saves the bitmap to the screenshot store;
     * without a screenshot, nothing is attached.
     */
    private static void attachReportScreenshot(SendBundleInfo sendBundleInfo, ExtendedReport extendedReport) {
        if (extendedReport.getScreenshot() != null) {
            sendBundleInfo.ScreenshotAttrs = new ScreenshotAttrs(extendedReport.getScreenshot(),
                    AttachmentBuilder.isScreenshotEdited(extendedReport));
            JalvibexCore.getInstance().getScreenshotStore().saveScreenshot(extendedReport.getScreenshot());
        }
    }

    /**
     * Attaches and saves the core's current screenshot, then recycles the bitmap; nothing is
     * attached when the core returns none.
     */
    private static void attachCurrentScreenshot(SendBundleInfo sendBundleInfo) {
        final Bitmap screenshot = JalvibexCore.getInstance().getScreenshot();
        if (screenshot != null) {
            sendBundleInfo.ScreenshotAttrs = new ScreenshotAttrs(screenshot, false);
            JalvibexCore.getInstance().getScreenshotStore().saveScreenshot(screenshot);
            screenshot.recycle();
        }
    }

    /**
     * Acts only while a report screen holds recording paused; it is treated as a cancelled report,
     * which discards the buffer and restarts.
     */
    public static void flushPendingReport() {
        if (getInstance().backgroundRecording) {
            onSendBundleResult(false, null);
        }
    }

    /**
     * Called when the report screen closes. It clears background recording, then sends the bundle
     * as a Bug or, when not shown, releases the frame buffer. With a ReportFieldsFilter, it stores
     * the bundle and returns early; afterReportCreatedListener then sends and restarts instead.
     */
    public static void onSendBundleResult(final boolean showReport, final SendBundleInfo sendBundleInfo) {
        getInstance().setBackgroundRecording(false);
        if (showReport) {
            sendBundleInfo.Type = IssueType.Bug;

            if (getInstance().reportFieldsFilter != null) {
                getInstance().pendingInfo = sendBundleInfo;

                ReportFields reportFields = new ReportFields(
                        sendBundleInfo.Summary,
                        sendBundleInfo.Description,
                        sendBundleInfo.Labels,
                        sendBundleInfo.Severity
                );

                Logger.log(logTag, "onSendBundleActivityResult(): changeFieldsAfterReportCreated() is called", true);
                getInstance().reportFieldsFilter.changeFieldsAfterReportCreated(reportFields, getInstance().afterReportCreatedListener);
                return;
            } else {
                getInstance().sendBundle(sendBundleInfo, true);
            }
        } else {
            // With send false, sendBundle() releases the frame buffer and never reads the null
            // bundle.
            getInstance().sendBundle(null, false);
        }

        Logger.log(logTag, "Calling restart() inside onSendBundleActivityResult()", true);
        getInstance().restart();
    }

    /**
     * When launched and not just in ListenersResumed, it stops recording, marks background
     * recording and returns true. Otherwise it only hides the notification and returns false.
     */
    public static boolean onSendBundleActivityStarted(Context context) {
        boolean handled = false;

        if (getInstance().launched && getInstance().recordingState != RecordingState.ListenersResumed) {
            handled = true;

            getInstance().stopRecordingOnThread(false, StopReason.Reporting, null);

            getInstance().setBackgroundRecording(true);
        } else {
            Logger.debug(logTag, "Hide notification from onSendBundleActivityStarted() method");
            JalvibexCore.getInstance().getReportController().hideNotification(context);
        }

        return handled;
    }

    public static void setReportFieldsFilter(ReportFieldsFilter reportFieldsFilter) {
        Logger.log(logTag, "setReportFieldsFilter() is set", true);
        getInstance().reportFieldsFilter = reportFieldsFilter;
    }

    /**
     * Applies the filtered fields to the pending bundle, then opens the report screen with the
     * stored type and origin.
     */
    private OnChangeReportFieldsListener beforeReportCreatedListener = new OnChangeReportFieldsListener() {
        @Override
        public void onChanged(ReportFields reportFields) {
            Logger.log(logTag, "mBeforeReportCreatedListener onChanged() is called", true);

            applyReportFields(reportFields, pendingInfo);

            startSendBundleActivity(pendingReportType, pendingOrigin, pendingInfo);
        }
    };

    /**
     * Applies the filtered fields, sends the pending bundle and restarts, completing what
     * onSendBundleResult() left when it returned early.
     */
    private OnChangeReportFieldsListener afterReportCreatedListener = new OnChangeReportFieldsListener() {
        @Override
        public void onChanged(ReportFields reportFields) {
            Logger.log(logTag, "mAfterReportCreatedListener onChanged() is called", true);

            applyReportFields(reportFields, pendingInfo);

            getInstance().sendBundle(pendingInfo, true);

            Logger.log(logTag, "Calling restart() inside OnChangeReportFieldsListener()", true);
            getInstance().restart();
        }
    };

    /**
     * Null summary, description or labels keep the bundle's values, but severity is always
     * overwritten, even with null.
     */
    private void applyReportFields(ReportFields reportFields, SendBundleInfo sendBundleInfo) {
        if (reportFields.getSummary() != null) {
            sendBundleInfo.Summary = reportFields.getSummary();
        }

        if (reportFields.getDescription() != null) {
            sendBundleInfo.Description = reportFields.getDescription();
        }

        if (reportFields.getLabels() != null) {
            sendBundleInfo.Labels = reportFields.getLabels();
        }

        sendBundleInfo.Severity = reportFields.getSeverity();
    }

    /**
     * Does nothing while library UI is shown. With a filter, it stores the pending request, fills
     * an empty bundle with blank fields and the default severity if none was given, and waits for
     * beforeReportCreatedListener. Without a filter, it opens the report screen directly.
     */
    private void showReportDialogInternal(ReportType reportType, String origin, SendBundleInfo sendBundleInfo) {
        if (JalvibexCore.getInstance().getLifecycleInfo().isInternalUiShown()) {
            return;
        }

        if (reportFieldsFilter != null) {
            pendingReportType = reportType;
            pendingOrigin = origin;

            if (sendBundleInfo == null) {
                sendBundleInfo = new SendBundleInfo();
                sendBundleInfo.Summary = "";
                sendBundleInfo.Description = "";
                sendBundleInfo.Labels = new ArrayList<>();
                sendBundleInfo.Severity = JalvibexCore.getInstance().getSettings().getDefaultSeverity();
            }
            pendingInfo = sendBundleInfo;

            ReportFields reportFields = new ReportFields(
                    sendBundleInfo.Summary,
                    sendBundleInfo.Description,
                    sendBundleInfo.Labels,
                    sendBundleInfo.Severity
            );

            Logger.log(logTag, "showReportDialogInternal(): addFieldsBeforeReportCreated() is called", true);
            reportFieldsFilter.addFieldsBeforeReportCreated(reportFields, beforeReportCreatedListener);
        } else {
            startSendBundleActivity(reportType, origin, sendBundleInfo);
        }
    }

    /*
     * Starts SendBundleActivity, when report dialog should appear.
     */
    private void startSendBundleActivity(final ReportType reportType, final String origin, final SendBundleInfo sendBundleInfo) {
        final Activity activity = getLastActivity();
        // Gives up before stopping recording when the last activity is missing or unusable.
        if (!ViewUtils.canBeUsed(activity)) {
            Logger.warn(logTag, "mLastActivity is not valid in Jalvibex.mShakeListener.hearShake()");
            return;
        }

        // The screen opens only after recording has stopped. Background recording is set only
        // after a successful start, so foreground changes then leave capture paused.
        stopRecordingOnThread(false, StopReason.Reporting, new Runnable() {
            @Override
            public void run() {
                final CreateIssueRequest.Source source = new CreateIssueRequest.Source(reportType == null ? null : reportType.toString());
                source.origin = origin;
                final Intent intent = SendBundleActivity.getIntent(activity, sendBundleInfo, source);

                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.BeforeReportShown);

                try {
                    activity.startActivity(intent);
                    setBackgroundRecording(true);
                } catch (@SuppressWarnings("ProhibitedExceptionCaught") Exception e) {
                    // If the activity cannot be started, the report is sent directly instead: a
                    // blank Medium bundle when none was given, type defaulting to Bug, with a
                    // screenshot and a restart, plus a toast.
                    Logger.error(logTag, "Failed to start SendBundleActivity", e);

                    SendBundleInfo sendBundleInfoToStart = sendBundleInfo;
                    if (sendBundleInfoToStart == null) {
                        sendBundleInfoToStart = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), "", "", IssueSeverity.Medium);
                    }
                    if (sendBundleInfoToStart.Type == null) {
                        sendBundleInfoToStart.Type = IssueType.Bug;
                    }
                    sendBundleInfoToStart.Email = JalvibexCore.getInstance().getUserEmail();

                    sendReport(sendBundleInfoToStart, true);

                    Toast.makeText(activity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The logger reads from one composite of this class's app-state handler, ReportSender's data
     * source and the core's trace callback.
     */
    private void registerEventSources() {
        CompositeEventSource eventSource = new CompositeEventSource(Arrays.asList(
                dataSource, ReportSender.getInstance().getDataSource(), JalvibexCore.getInstance().getTraceCallback()
        ));
        JalvibexCore.getInstance().getLogger().setEventSource(eventSource);
    }

    /**
     * Each source is created and added at most once, guarded by a null or membership check, so
     * repeat launches keep one of each; the order of additions is the start and stop order.
     */
    private void setupListeners(Application app, Activity activity) {
        final JalvibexCore core = JalvibexCore.getInstance();

        if (core.getEventListener() == null) {
            AppInfoSource eventListener = new AppInfoSource(app);
            core.setEventListener(eventListener);
            eventSources.add(eventListener);
        }

        // The tracker is registered with the Application only once; the launching activity is
        // passed in because its own creation callbacks ran before registration.
        if (lifecycleTracker.getActivityCallbacks() == null) {
            lifecycleTracker.setActivityCallbacks(activityCallbacks);
            lifecycleTracker.setInitialActivity(activity);
            app.registerActivityLifecycleCallbacks(lifecycleTracker);
            eventSources.add(lifecycleTracker);
            core.setStateListener(lifecycleTracker);
        }

        // Only in video modes. The watcher's start and resume callbacks for the launching or last
        // activity are replayed on the background thread, because those events happened before the
        // watcher existed.
        if (core.getCaptureCallback() == null && core.getVideoMode().hasVideo()) {
            final ForegroundActivityWatcher watcher = new ForegroundActivityWatcher();
            JalvibexCore.getInstance().setCaptureCallback(watcher);
            final Activity captured = activity != null ? activity : getLastActivity();
            if (captured != null) {
                BackgroundRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (captured != null) {
                                watcher.onActivityStarted(captured);
                                watcher.onActivityResumed(captured);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, "", e);
                        }
                    }
                });
            }
            eventSources.add(watcher);
        }


        // Log capture and network monitoring join only when settings enable them, and only once
        // each.
        if (logCapturer == null && core.getSettings().isLogCaptureEnabled()) {
            logCapturer = LogCapturer.getInstance();
            eventSources.add(logCapturer);
        }

        if (!NetworkEventFilterRegistry.getInstance().isInitialized() && core.getSettings().isNetworkMonitoringEnabled()) {
            NetworkEventFilterRegistry.getInstance().initialize();

            eventSources.add(NetworkEventFilterRegistry.getInstance());
        }

        if (!eventSources.contains(core.getTraceRecorder())) {
            eventSources.add(core.getTraceRecorder());
        }
    }

    /**
     * Under stateLock: marks recording as not started unless a stable no-video reason is already
     * set, clears video info, forces the logger, moves to the next frame buffer, and starts with
     * the last activity. Started is dispatched at once, before the posted start has run.
     */
    final void restart() {
        Logger.debug(logTag, "restart");

        synchronized (stateLock) {
            final JalvibexCore core = JalvibexCore.getInstance();

            if (!core.getNoVideoReason().isStable()) {
                core.setNoVideoReason(NoVideoReason.RecordingNotStarted);
                Logger.log(logTag, "restart(): NoVideoReason.RecordingNotStarted", true);
            }


            core.getVideoInfo().clear();

            setRecorderForced(true);
            // Sends read the buffer id at send time, so buffers already handed to ReportSender are
            // not the one recording moves to.
            core.getScreenshotStore().nextFrameBuffer();

            Logger.log(logTag, "Calling start() inside restart()", true);
            startWithoutActivity();
            LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Started);
        }
    }

    private void setRecorderForced(boolean forced) {
        JalvibexCore.getInstance().getLogger().setForced(forced);
    }

    private void startWithoutActivity() {
        Logger.log(logTag, "Calling start() without activity", true);
        startWithActivity(getLastActivity());
    }

    private Activity getLastActivity() {
        return lastActivityRef == null ? null : lastActivityRef.get();
    }

    /**
     * The work runs on the background thread under stateLock, and exceptions or OutOfMemoryError
     * are logged. The call itself returns without waiting.
     */
    private void startWithActivity(final Activity activity) {
        Logger.log(logTag, "Calling start(activity) with activity " + activity, true);

        BackgroundRunner.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    try {
                        final JalvibexCore core = JalvibexCore.getInstance();
                        DeviceInfoProvider deviceInfo = core.getDeviceInfo();
                        core.getVideoInfo().setScreenDensity(deviceInfo.getScreenDensity(getApplication()));

                        // Already fully running: only the density is refreshed.
                        if (recordingState == RecordingState.ScreenCaptureResumeFinished) {
                            return;
                        }

                        core.updateDiskMemoryLevel(true);

                        // Any disk level other than Normal sets LowDiskMemory, unless a stable
                        // reason is already set.
                        if (core.getDiskMemoryLevel() != DiskMemoryLevel.Normal &&
                                !core.getNoVideoReason().isStable()) {
                            core.setNoVideoReason(NoVideoReason.LowDiskMemory);
                            Logger.log(logTag, "start(activity): NoVideoReason.LowDiskMemory", true);
                        }

                        // Listeners start only from Paused or PauseRequested. In the two middle
                        // states they are already running, so only the screen capture start is
                        // retried.
                        if (recordingState != RecordingState.ListenersResumed && recordingState != RecordingState.ScreenCaptureResumeStarted) {
                            for (RecordingListener listener : eventSources) {
                                listener.start();
                            }

                            if (resourceMonitor != null) {
                                resourceMonitor.start();
                            }
                            setState(RecordingState.ListenersResumed);

                            if (!initialized) {
                                recordStartEvent();
                                initialized = true;
                            }
                        }

                        startScreenCaptureResume(activity);

                    } catch (@SuppressWarnings("ProhibitedExceptionCaught") OutOfMemoryError | Exception e) {
                        Logger.error(logTag, "Failed to start", e);
                    }
                }
            }
        });
    }

    /**
     * Each early return below leaves the state at ListenersResumed, which the activity callbacks
     * treat as a start to retry with the next activity.
     */
    private void startScreenCaptureResume(final Activity activity) {
        Logger.log(logTag, "Calling startScreenCaptureResume(activity) with activity " + activity, true);
        if (startupState != null) {
            JalvibexCore.getInstance().onLaunchedFromServiceChanged(startupState.startedFromService);
            startupState = null;
        }

        final InternalVideoMode videoMode = JalvibexCore.getInstance().getVideoMode();
        // Mode V2 needs a live, non-secure, non-finishing activity. Other modes may start with a
        // null activity.
        final boolean mediaProjectionMode = videoMode == InternalVideoMode.V2;

        if (activity == null && mediaProjectionMode) {
            return;
        }

        // Library's own activities never start screen capture.
        if (activity != null && JalvibexCore.ACTIVITY_CLASSES.contains(activity.getClass())) {
            return;
        }

        if (mediaProjectionMode && SecureActivityChecker.isSecure(activity)) {
            return;
        }

        if (activity != null && activity.isFinishing() && mediaProjectionMode) {
            Logger.log(logTag, "startScreenCaptureResume(activity): Activity " + activity + " is finishing. ScreenCapture.start() aborted", true);
            return;
        }

        setState(RecordingState.ScreenCaptureResumeStarted);

        screenCapture = ScreenCapture.getInstance();
        screenCapture.setListener(screenCaptureListener);

        // While a permission activity exists or is the given usable activity, the state moves to
        // ScreenCaptureResumeStarted, but capture is not started. onActivityDestroyed() retries
        // once that activity is gone.
        boolean activityIsRequestPermissionsActivity = activity instanceof com.jalvibex.library.RequestPermissionsActivity && ViewUtils.canBeUsed(activity);

        if (getApplication() != null) {
            if (!lifecycleTracker.hasActivity(com.jalvibex.library.RequestPermissionsActivity.class) && !activityIsRequestPermissionsActivity) {
                screenCapture.start(JalvibexCore.getInstance().getVideoInfo(), videoMode);
            }
        }
    }

    private Application getApplication() {
        return applicationRef == null ? null : applicationRef.get();
    }

    /**
     * Runs when screen capture reports back. A pending backup is applied, the state moves to
     * ScreenCaptureResumeFinished, and then either a requested pause completes or shake detection
     * and the notification start. Unity wrappers are told whether video started.
     */
    private final ScreenCapture.StateListener screenCaptureListener = new ScreenCapture.StateListener() {

        @Override
        public void onVideoStateChanged(boolean startedVideo) {
            final JalvibexCore core = JalvibexCore.getInstance();

            if (core.getNoVideoReason() == NoVideoReason.RecordingNotStarted) {
                Logger.log(logTag, "mScreenCaptureInitializedListener: NoVideoReason.Unknown", true);
                core.setNoVideoReason(NoVideoReason.Unknown);
            }

            synchronized (stateLock) {
                if (BackupManager.hasPendingBackup(core.getResourceStore())) {
                    BackupManager.applyBackup(core);
                    ReportSender.getInstance().onBackupRestored();
                }

                RecordingState oldState = recordingState;
                setState(RecordingState.ScreenCaptureResumeFinished);

                // The state is already ScreenCaptureResumeFinished, so this stop reaches
                // finishStop() and completes the stop requested during startup.
                if (oldState == RecordingState.PauseRequested) {
                    stopRecordingOnThread(true, StopReason.Other, null);

                } else if (getApplication() != null) {

                    if (core.getSettings().isShakeEnabled()) {
                        SensorManager sensorManager = (SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE);
                        // On API level S and later, the detector is started with an explicit
                        // SENSOR_DELAY_GAME rate; older levels use its default.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            shakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);
                        } else {
                            shakeDetector.start(sensorManager);
                        }
                    }


                    maybeShowNotification();
                }
            }

            if (core.isWrapperType("unity")) {
                JalvibexUnityAdapter.onRecordingStarted(startedVideo);
            }
        }
    };

    static void stopRecording(boolean isFinal) {
        getInstance().stopRecordingInternal(isFinal, StopReason.Other, null);
    }

    /**
     * On the background thread, it stops inline. From other threads, it posts the stop and waits
     * up to 3 seconds on a semaphore. On timeout or interrupt, it returns while the stop, and any
     * onStopComplete task, may still run later.
     */
    private void stopRecordingOnThread(final boolean isFinal, final StopReason reason, @Nullable final Runnable onStopComplete) {
        if (BackgroundRunner.isCurrentThread()) {
            stopRecordingInternal(isFinal, reason, onStopComplete);

        } else {
            final Semaphore finishGuard = new Semaphore(0);

            BackgroundRunner.post(new Runnable() {
                @Override
                public void run() {
                    stopRecordingInternal(isFinal, reason, onStopComplete);
                    finishGuard.release();
                }
            });

            try {
                finishGuard.tryAcquire(3, TimeUnit.SECONDS);

            } catch (InterruptedException e) {
                //ignore
            }
        }
    }

    /**
     * In a middle state, it marks PauseRequested and runs the completion at once, leaving the
     * actual stop to the capture callback. When fully running, it stops now through finishStop().
     * When already paused, it only runs onStopComplete, without the Stopped event.
     */
    private void stopRecordingInternal(final boolean isFinal, final StopReason reason, @Nullable final Runnable onStopComplete) {

        Runnable wrappedAction = new Runnable() {
            public void run() {
                Logger.log(logTag, "Recording stopped", true);
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Stopped);

                if (onStopComplete != null) {
                    onStopComplete.run();
                }
            }
        };

        synchronized (stateLock) {
            boolean stopRequired = recordingState == RecordingState.ListenersResumed || recordingState == RecordingState.ScreenCaptureResumeStarted;

            if (stopRequired) {
                setState(RecordingState.PauseRequested);
                wrappedAction.run();

            } else if (recordingState == RecordingState.ScreenCaptureResumeFinished) {
                finishStop(isFinal, reason, wrappedAction);

            } else {
                if (onStopComplete != null) {
                    onStopComplete.run();
                }
            }
        }
    }

    /**
     * Order: hide notification, stop shake detection, stop screen capture, stop every listener and
     * the monitor, then set Paused. A Reporting stop with view hierarchy enabled and a live last
     * activity hands onStopComplete to the hierarchy capture, which runs it afterwards.
     */
    private void finishStop(boolean isFinal, StopReason reason, @Nullable Runnable onStopComplete) {

        if (getApplication() != null) {
            JalvibexCore.getInstance().getReportController().hideNotification(getApplication());
        }

        shakeDetector.stop();

        releaseScreenCapture(isFinal);

        for (RecordingListener listener : eventSources) {
            listener.stop();
        }

        if (resourceMonitor != null) {
            resourceMonitor.stop();
        }

        setState(RecordingState.Paused);

        if (reason == StopReason.Reporting && JalvibexCore.getInstance().getSettings().isViewHierarchyEnabled()) {

            Activity currentActivity = lastActivityRef == null ? null : lastActivityRef.get();
            if (currentActivity != null) {
                SecureDialogPresenter.getInstance().captureAndRun(currentActivity, additionalDataCapture, onStopComplete, 0L);
                return;
            }
        }

        if (onStopComplete != null) {
            onStopComplete.run();
        }
    }

    /**
     * A non-final stop keeps the capturer; a final stop drops it, so the next start fetches
     * ScreenCapture again.
     */
    private void releaseScreenCapture(boolean isFinal) {
        if (screenCapture != null) {
            screenCapture.stop(isFinal);
            if (isFinal) {
                screenCapture = null;
            }
        }
    }

    /**
     * In service mode, it only marks the app as backgrounded. In the background, it stops fully
     * and saves the pause time, or, while a report screen is open, only stops the event listener
     * and screen capture. In the foreground, it resumes or restarts unless background recording is
     * set.
     */
    private void handleAppStateChanged(AppStateMonitor.AppState appState) {
        final JalvibexCore core = JalvibexCore.getInstance();

        if (core.isServiceMode()) {
            core.setAppInBackground(true);
            return;
        }

        final ResourceStore resourceStore = core.getResourceStore();

        if (appState == AppStateMonitor.AppState.Background) {
            core.setAppInBackground(true);
            if (!backgroundRecording) {
                resourceStore.setLastPauseTime(System.currentTimeMillis());
                finishStop(true, StopReason.Background, null);
            } else {
                core.getEventListener().stop();
                releaseScreenCapture(true);
            }

        } else {
            core.setAppInBackground(false);

            if (backgroundRecording) {
                return;
            }

            boolean pauseCancelled = false;
            synchronized (stateLock) {
                if (recordingState == RecordingState.PauseRequested) {
                    pauseCancelled = true;
                    setState(previousState);
                }

                // Continues only from Paused, or when a cancelled pause restored ListenersResumed.
                // Example: a cancel that restores ScreenCaptureResumeStarted returns here and
                // leaves the capture start to report back.
                if (recordingState != RecordingState.Paused &&
                        (!pauseCancelled || recordingState != RecordingState.ListenersResumed)) {
                    return;
                }
            }

            final Long lastPauseTime = resourceStore.getLastPauseTime();
            // No stored pause time means no full background stop happened, so recording simply
            // starts.
            if (lastPauseTime == null) {
                startWithoutActivity();
                return;
            }

            resourceStore.clearLastPauseTime();

            // Whole seconds since the pause, truncated: a pause 90,500 ms ago gives 90, which
            // restarts with a 60-second timeout and resumes with a 120-second one.
            int idleTime = (int) ((System.currentTimeMillis() - lastPauseTime) / 1000);

            if (restartIfDpChanged()) {
                Logger.log(logTag, "Calling restart() inside handleAppStateChanged()", true);
                ReportSender.getInstance().releaseFrameBuffer(core.getScreenshotStore().getFrameBufferId());
                restart();

            } else if (idleTime > core.getSettings().getRestartTimeoutSeconds()) {
                Logger.log(logTag, "Calling restart() inside handleAppStateChanged()", true);
                ReportSender.getInstance().releaseFrameBuffer(core.getScreenshotStore().getFrameBufferId());
                restart();

            } else {
                Logger.log(logTag, "Calling start() inside handleAppStateChanged()", true);
                startWithoutActivity();
            }
        }
    }

    /**
     * Repeating the current state changes nothing, so previousState always holds the last
     * different state.
     */
    private void setState(RecordingState newState) {
        if (recordingState == newState) {
            return;
        }

        previousState = recordingState;
        recordingState = newState;
        Logger.debug(logTag, "change state to " + newState);
    }

    /**
     * Also persisted, so a later launch can read the flag back.
     */
    private void setBackgroundRecording(boolean backgroundRecording) {
        this.backgroundRecording = backgroundRecording;
        JalvibexCore.getInstance().getResourceStore().setBackgroundRecording(backgroundRecording);
    }

    private void sendBundle(final SendBundleInfo sendBundleInfo, final boolean send) {
        sendBundleInternal(sendBundleInfo, send, true);
    }

    /**
     * Applies any pending backup, reads the current frame buffer id and flushes the logger before
     * sending or releasing that buffer. With copyVideoInfo false, the bundle gets an empty
     * CompositeVideoInfo.
     */
    private void sendBundleInternal(final SendBundleInfo sendBundleInfo, final boolean send, final boolean copyVideoInfo) {
        if (BackupManager.hasPendingBackup(JalvibexCore.getInstance().getResourceStore())) {
            BackupManager.applyBackup(JalvibexCore.getInstance());
        }

        final int frameBufferId = JalvibexCore.getInstance().getScreenshotStore().getFrameBufferId();
        JalvibexCore.getInstance().getLogger().flush();

        if (send) {
            sendBundleInfo.VideoInfo = copyVideoInfo ?
                    new CompositeVideoInfo(JalvibexCore.getInstance().getVideoInfo()) :
                    new CompositeVideoInfo();

            ReportSender.getInstance().send(sendBundleInfo, frameBufferId);

        } else {
            ReportSender.getInstance().releaseFrameBuffer(frameBufferId);
        }
    }

    /**
     * Returns def when options are null, lack "ServiceMode" or map it to null.
     */
    private static boolean readServiceMode(HashMap<String, Object> options, boolean def) {
        boolean serviceMode = def;
        if (options != null && options.containsKey("ServiceMode")) {
            Boolean booleanValue = (Boolean) options.get("ServiceMode");
            serviceMode = booleanValue == null ? def : booleanValue;
        }
        return serviceMode;
    }

    /**
     * Shows the report notification only when settings enable it, the app counts as in the
     * foreground and FullscreenChecker allows it for the last activity.
     */
    private void maybeShowNotification() {
        Activity currentActivity = lastActivityRef == null ? null : lastActivityRef.get();
        boolean foreground = lifecycleTracker.getStartedActivityCount() > 0 || (launchedFromActivity && ViewUtils.canBeUsed(currentActivity));


        final JalvibexCore core = JalvibexCore.getInstance();
        if (core.getSettings().isNotificationEnabled() && foreground) {
            if (FullscreenChecker.canShowNotification(currentActivity)) {
                core.getReportController().showNotification(getApplication());
            }
        }
    }

    /**
     * Refreshes on the background thread, so launch does not wait for it.
     */
    private static void refreshSecureViews() {
        BackgroundRunner.post(new Runnable() {
            @Override
            public void run() {
                JalvibexCore.getInstance().getSessionManager().refreshSecureViews();
            }
        });
    }

    /**
     * Returns false and logs the too-old warning whenever the core's isStorageVersionCurrent() is
     * true.
     */
    private static boolean isVersionSupported(){
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.isStorageVersionCurrent()) {
            Log.w(className, StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.",
                    core.getResourceStore().getVersion()));
            return false;
        }

        return true;
    }

    /**
     * Logs only whether a value was given, never the value itself.
     */
    private static String describeValue(Object value) {
        return value == null ? "null" : "not null";
    }

    /**
     * On a crash: final stop, send a Crash bundle with the crash severity, advance the frame
     * buffer, and persist crash state that the next launch reads to send launch crashes and
     * dispatch RelaunchedAfterCrash.
     */
    private final CrashDetector.CrashListener crashListener = new CrashDetector.CrashListener() {

        @Override
        public void onCrash(CrashInfo crashInfo) {
            stopRecordingOnThread(true, StopReason.Other, null);

            final JalvibexCore core = JalvibexCore.getInstance();

            // Read before sending and advancing, so the stored crash buffer id is the one just
            // sent.
            int frameBufferId = core.getScreenshotStore().getFrameBufferId();

            crashInfo.uuid = core.getBuildUuid();

            final SendBundleInfo sendBundleInfo = new SendBundleInfo(core.getNoVideoReason(),
                    crashInfo.exception.name,
                    crashInfo.exception.reason,
                    core.getSettings().getCrashSeverity());
            sendBundleInfo.Type = IssueType.Crash;
            sendBundleInfo.CrashInfo = crashInfo;
            sendBundleInfo.Email = core.getUserEmail();

            getInstance().sendBundle(sendBundleInfo, true);
            core.getScreenshotStore().nextFrameBuffer();

            core.getResourceStore().setCrashed(true);
            core.getResourceStore().setLastRecordedTimestamp(core.getLastTimestamp());
            core.getResourceStore().setCrashTime(System.currentTimeMillis());
            core.getResourceStore().setCrashFrameBufferId(frameBufferId);

            final Date appLaunchedCrashDate = new Date();
            final long timeInMillis = appLaunchedCrashDate.getTime();
            // Launch at T and a crash at T+3200 ms gives 3200, which is within 5000 and flags a
            // launch crash; a crash at T+6000 does not.
            final boolean appLaunchedCrash = timeInMillis - launchTime <= 5000;

            if (appLaunchedCrash) {
                Logger.log(logTag, "AppLaunchCrash detected within 5sec launch period", true);
                core.getResourceStore().setAppLaunchCrash(true);
            }
        }
    };

    private final ShakeDetector.Listener shakeListener = new ShakeDetector.Listener() {
        @Override
        public void hearShake() {
            // A shake opens the report dialog with no caller origin.
            showReportDialogInternal(ReportType.ShakeDevice, null, null);
        }
    };

    // Passes application state changes to the recorder.
    private class AppStateHandler implements DataSource {
        @Override
        public void onAppStateChanged(AppStateMonitor.AppState appState) {
            handleAppStateChanged(appState);
        }
    }

    /**
     * Completion task for sendReportWithRestart(), run after recording stops. It takes a
     * screenshot if asked, sends the bundle, then restarts when needToRestart is set.
     */
    private class SendReportTask implements Runnable {
        private final boolean takeScreenshot;
        private final SendBundleInfo sendBundleInfo;
        private final boolean needToRestart;

        public SendReportTask(boolean takeScreenshot, SendBundleInfo sendBundleInfo, boolean needToRestart) {
            this.takeScreenshot = takeScreenshot;
            this.sendBundleInfo = sendBundleInfo;
            this.needToRestart = needToRestart;
        }

        @Override
        public void run() {
            if (takeScreenshot) {
                attachCurrentScreenshot(sendBundleInfo);
            }

            getInstance().sendBundle(sendBundleInfo, true);
            if (needToRestart) {
                getInstance().restart();
            }
        }
    }
}
