/*
 * Keeps the SDK's process-wide runtime state in one lazily created singleton: init options,
 * derived settings, storage handles, video recorder settings, disk memory level, secure mode, and
 * the user email and attributes given before storage exists. initialize() replaces the option map,
 * sets service mode, builds ConfigOptions through the typed option readers, opens the resource and
 * screenshot stores, then builds the video recorder config and derives the initial NoVideoReason.
 * The option map is guarded by synchronizing on the map itself; most other fields are volatile and
 * are written by setters from any thread. Calls that read mSettings, such as isVideoAllowed,
 * isSessionSampled, onLaunchedFromServiceChanged and buildEnvironment, need initialize() to have
 * run first. Email and attributes set before the resource store exists are buffered, and
 * flushPending writes them once the store is there.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.resourcestore.ScreenshotStore;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;

import monitor.CrashDetector;
import attributes.AttributeUtils;
import app.capture.CaptureMode;
import app.capture.ScreenCapture;
import common.BuildInfo;
import utils.InstantAppChecker;
import utils.Logger;
import common.MathUtils;
import common.PixelSize;
import common.ValueHolder;
import tracking.AppInfoSource;
import tracking.DataSource;
import dispatch.LifecycleEventDispatcher;
import monitor.AppStateMonitor;
import network.NetworkDefaults;
import sensors.SensorHub;
import session.SensitiveData;
import session.SessionManager;
import trace.TraceRecorder;
import tracking.ForegroundActivityWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, reached through getInstance; option-dependent collaborators stay null until
 * initialize, while the final ones are built in the private constructor.
 */
public class JalvibexCore {
    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static JalvibexCore instance = null;

    /**
     * The same object is passed to SessionManager in the constructor, so both work on one state
     * instance.
     */
    @NonNull
    public final JalvibexState state;

    /**
     * Created in the constructor and only handed out through getStateLock; no method in this class
     * locks it itself.
     */
    @NonNull
    private final ReentrantLock stateLock;

    /**
     * The method is synchronized on the class, so the inner lock on JalvibexCore.class is taken
     * while that monitor is already held; either way the constructor runs at most once.
     */
    public static synchronized JalvibexCore getInstance() {
        if (instance == null) {
            synchronized(JalvibexCore.class) {
                if (instance == null) {
                    instance = new JalvibexCore();
                }
            }
        }
        return instance;
    }

    /**
     * Builds every final collaborator up front; settings, stores, video recorder config and video
     * info stay null until initialize supplies the application and options.
     */
    private JalvibexCore() {
        this.state = new JalvibexState();
        mPendingAttributes = new HashMap<>();
        mPendingEmail = null;
        mInitOptions = new HashMap<>();
        stateLock = new ReentrantLock();
        mBuildUuid = null;
        mAppearance = new JalvibexAppearance();
        mReportController = new FullscreenChecker();
        appInBackground = false;
        // Keeps only "network" updates: the value is cast to String and cached in networkStatus
        // for getNetworkStatus; every other type is ignored, and a non-String network value would
        // throw ClassCastException.
        mTraceCallback = new DataSource() {
            @Override
            public void onTraceUpdated(String type, Object value) {
                if ("network".equals(type)) {
                    networkStatus = (String) value;
                }
            }
        };
        mDeviceInfo = new DeviceInfoProvider();
        mLogger = new AppStateMonitor();
        mAnalytics = new CrashDetector();
        // Each executor has a single core thread, so tasks given to the same executor run one
        // after another.
        mBackgroundExecutor = new ScheduledThreadPoolExecutor(1);
        mTimerExecutor = new ScheduledThreadPoolExecutor(1);
        // Needs state to be assigned already, which is why state is the first field set in this
        // constructor.
        mSessionManager = new SessionManager(state);
        mSensorHub = new SensorHub();
        mTraceRecorder = new TraceRecorder();
    }

    /**
     * Rebuilds mSettings from the current init options each time initialize runs. Event,
     * attachment and session-timeout limits are fixed; the shake and notification triggers depend
     * on mServiceMode, so mServiceMode must be set before this is called.
     */
    private void initConfig() {
        mSettings = new ConfigOptions.Builder()
                .setMaxEventCount(100)
                .setMaxAttachmentCount(10)
                .setSessionTimeout(60)
                .setShakeToReport(isShakeToReportEnabled(mServiceMode))
                .setNotificationBarTrigger(isNotificationBarTriggerEnabled(mServiceMode))
                .setCrashReport(getBooleanOption("CrashReport", true))
                .setNdkCrashReport(getBooleanOption("NdkCrashReport", false))
                .setLogLevel(getLogLevelOption("LogLevel", JalvibexLogLevel.Verbose))
                .setMonitorNetwork(getBooleanOption("MonitorNetwork", true))
                .setBodySizeLimit(getIntOption("bodySizeLimit", NetworkDefaults.BODY_SIZE_LIMIT))
                .setMaxDataSize(getIntegerOption("MaxDataSize", 50).intValue())
                .setWifiOnlyUpload(getBoxedBooleanOption("WifiOnlyUpload", Boolean.FALSE))
                .setReportPrioritySelector(getBoxedBooleanOption("JalvibexReportPrioritySelector", Boolean.FALSE))
                .setDefaultBugPriority(getSeverityOption("JalvibexDefaultBugPriority", IssueSeverity.High))
                .setDefaultCrashPriority(getSeverityOption("JalvibexDefaultCrashPriority", IssueSeverity.Blocker))
                .setCaptureLogs(getBoxedBooleanOption("CaptureLogs", Boolean.TRUE).booleanValue())
                .setScreenshotEnabled(getBoxedBooleanOption("ScreenshotEnabled", null))
                .setViewHierarchyEnabled(getBoxedBooleanOption("ViewHierarchyEnabled", Boolean.TRUE))
                .setRecordHttpBodyWithoutType(getBooleanOption("RecordHttpBodyWithoutType", false))
                .setCaptureDeviceAndNetworkNames(getBooleanOption("CaptureDeviceAndNetworkNames", true))
                .setHandleAnr(getBooleanOption("HandleAnr", false))
                .setAnrIgnoreDebugger(getBooleanOption("AnrIgnoreDebugger", false))
                .setRememberUserDecisionForScreenCapture(getBoxedBooleanOption("RememberUserDecisionForScreenCapture", Boolean.FALSE))
                .setReportSummaryRequired(getBoxedBooleanOption("ReportSummaryRequired", Boolean.FALSE))
                .setReportDescriptionRequired(getBoxedBooleanOption("ReportDescriptionRequired", Boolean.FALSE))
                .setReportEmailRequired(getBoxedBooleanOption("ReportEmailRequired", Boolean.FALSE))
                .setReportLabelsEnabled(getBoxedBooleanOption("ReportLabelsEnabled", Boolean.FALSE))
                .setReportLabelsRequired(getBoxedBooleanOption("ReportLabelsRequired", Boolean.FALSE))
                .setSkipFramesOnScroll(getBoxedBooleanOption("SkipFramesOnScroll", Boolean.FALSE))
                .build();
    }

    /**
     * Merges VideoEnabled, VideoMode and ExtendedVideoMode into one internal mode, publishes the
     * recorder config, derives the no-video reason from it, and then adds the device's screen
     * parameters.
     */
    private void initVideoRecorder() {
        // Non-positive values reset to 60 and the clamp keeps the rest within 1 to 600: 0 becomes
        // 60, 900 becomes 600, 45 stays 45.
        int maxRecordingTimeInSeconds = getIntOption("MaxRecordingTime", 60);
        if (maxRecordingTimeInSeconds <= 0)
            maxRecordingTimeInSeconds = 60;

        int maxRecordingTimeInSecondsValidated = MathUtils.clamp(maxRecordingTimeInSeconds,1, 600);

        Boolean extendedVideoMode = getBoxedBooleanOption("ExtendedVideoMode", null);
        Boolean videoEnabled = getBoxedBooleanOption("VideoEnabled", Boolean.TRUE);
        VideoMode videoMode = getVideoModeOption("VideoMode", null);
        // May be null when VideoMode is absent; the branches below and the V1 default handle that.
        InternalVideoMode internalVideoMode = InternalVideoMode.getByVideoMode(videoMode);

        // VideoEnabled false wins over everything. ExtendedVideoMode only matters when VideoMode
        // is absent: with no VideoMode and ExtendedVideoMode true the mode is V2, and an explicit
        // VideoMode always keeps its own mapping.
        if (videoEnabled != null && !videoEnabled) {
            internalVideoMode = InternalVideoMode.None;
        } else if (videoMode == null && extendedVideoMode != null && extendedVideoMode) {
            internalVideoMode = InternalVideoMode.V2;
        }

        // If VideoMode is unset or maps to no internal mode, recording uses V1.
        if (internalVideoMode == null)
            internalVideoMode = InternalVideoMode.V1;

        // Unlike the mode, quality never ends up null unless the option itself maps to nothing,
        // because its default is VideoQuality.Default.
        VideoQuality videoQuality = getVideoQualityOption("VideoQuality", VideoQuality.Default);

        // File name, fps 30, key-frame interval 10, segment length 10, bitrate 1000, H264 and
        // mixed audio are fixed. Frame rate, fallback mode and scale come from options, and the
        // fallback defaults to VideoMode.None passed through the same mapping.
        VideoRecorderConfig videoRecorderConfig = new VideoRecorderConfig.Builder()
                .setFileName("jalvibexVideo")
                .setFps(30)
                .setFrameRate(getFrameRateOption("FrameRate", FrameRate.High))
                .setKeyFrameInterval(10)
                .setSegmentLength(10)
                .setMaxRecordingTime(maxRecordingTimeInSecondsValidated)
                .setBitrate(1000)
                .setCodec(VideoRecorderConfig.Codec.H264)
                .setAudioSource(AudioSourceType.Mixed)
                .setVideoMode(internalVideoMode)
                .setVideoQuality(videoQuality)
                .setFallbackVideoMode(InternalVideoMode.getByVideoMode(getVideoModeOption("FallbackVideoMode", VideoMode.None)))
                .setVideoScale(getFloatOption("VideoScale", 1.0f))
                .build();

        // The field must be assigned before initNoVideoReason, because isVideoEnabled and
        // getVideoMode read mVideoRecorder.
        mVideoRecorder = videoRecorderConfig;
        initNoVideoReason();

        // The quality is applied to the device info provider before the frame size is read. When
        // initialize forced a frame size for VideoMode V4, that was set on this same provider
        // before this call.
        mDeviceInfo.applyVideoQuality(getApplication(), videoQuality);
        PixelSize frameSize = mDeviceInfo.getFrameSize(getApplication(), CaptureMode.Video);
        // Screen parameters are added after the config is assigned to mVideoRecorder and after the
        // no-video reason is set.
        videoRecorderConfig.setScreenParameters(
                frameSize,
                mDeviceInfo.getScreenOrientation(getApplication()),
                mDeviceInfo.getRefreshRate(getApplication()));
    }

    /**
     * Before any recorder config exists, only the VideoEnabled option decides (default true).
     * After that, the config's internal mode must also carry video.
     */
    private boolean isVideoEnabled() {
        boolean videoEnabled = getBooleanOption("VideoEnabled", true);
        if (mVideoRecorder == null) {
            return videoEnabled;
        }
        return videoEnabled && mVideoRecorder.getVideoMode().hasVideo();
    }

    /**
     * Goes through getVideoMode, so an unloaded main library, a disk level other than Normal or a
     * demoted V3 mode also count as unsupported here.
     */
    private boolean isUnsupportedDeviceForVideo() {
        return getVideoMode() == InternalVideoMode.None;
    }

    /**
     * Checks run in priority order (disabled, unsupported, service mode, else waiting to record),
     * and the first match sets the reason.
     */
    private void initNoVideoReason() {
        if (!isVideoEnabled()) {
            Logger.debug(TAG, "initializeNoVideoReason: !isVideoEnabled()", true);
            setNoVideoReason(NoVideoReason.SdkDisabled);
        } else if(isUnsupportedDeviceForVideo()) {
            Logger.debug(TAG, "initializeNoVideoReason: unsupportedDeviceForVideo()", true);
            setNoVideoReason(NoVideoReason.UnsupportedDevice);
        } else if (mServiceMode) {
            Logger.debug(TAG, "initializeNoVideoReason: mServiceMode", true);
            setNoVideoReason(NoVideoReason.LaunchedFromService);
        } else {
            Logger.debug(TAG, "initializeNoVideoReason: RecordingNotStarted", true);
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }
    }

    /**
     * A null token list from the store counts as not stored.
     */
    private boolean isAppTokenStored(String appToken) {
        List<String> tokens = mResourceStore.getAppTokens();
        return tokens != null && tokens.contains(appToken);
    }

    /**
     * Service mode turns the trigger off whatever the option says; otherwise the option decides
     * and defaults to true.
     */
    private boolean isNotificationBarTriggerEnabled(boolean serviceMode) {
        return !serviceMode && getBooleanOption("NotificationBarTrigger", true);
    }

    /**
     * Same rule as the notification trigger: off in service mode, otherwise the ShakeToReport
     * option with default true.
     */
    private boolean isShakeToReportEnabled(boolean serviceMode) {
        return !serviceMode && getBooleanOption("ShakeToReport", true);
    }

    /**
     * Returns the wrapper_info entry only when it is a Map, otherwise null. The lookup holds the
     * options lock, but the caller uses the returned map outside it.
     */
    private Map getWrapperInfo() {
        Object wrapperInfo;

        synchronized (mInitOptions) {
            wrapperInfo = mInitOptions.get("wrapper_info");
        }

        return wrapperInfo instanceof Map ? (Map)wrapperInfo : null;
    }

    /**
     * Checks the single value first against 1024 bytes, then the whole object, which already
     * contains the new value, against 25600 bytes. Each failure logs a warning through the app
     * state monitor and returns false.
     */
    private boolean isAttributeSizeValid(JSONObject attributes, String name, Object newValue) {
        if (AttributeUtils.getSize(newValue) > 1024) {
            getLogger().log(String.format(
                    Locale.US,
                    "Failed to set attribute \"%s\" because it exceeds the limit of %d bytes per attribute. For large chunks of data, please consider using file attachments instead",
                    name, 1024), JalvibexLogLevel.Warning);
            return false;
        } else if(AttributeUtils.getSize(attributes) > 25600) {
            getLogger().log(String.format(
                    Locale.US,
                    "Failed to add attribute because the total size of all attributes exceeds the limit of %d bytes. For large chunks of data, please consider using file attachments instead",
                    25600), JalvibexLogLevel.Warning);
            return false;
        }
        return true;
    }

    /**
     * Returns null when wrapper_info is absent, is not a Map, or has a "type" entry that is not a
     * String.
     */
    private String getWrapperType() {
        Object wrapperType = null;
        Object wrapperInfo;

        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey("wrapper_info"))
                return null;

            wrapperInfo = mInitOptions.get("wrapper_info");
        }

        if (wrapperInfo instanceof Map) {
            wrapperType = ((Map) wrapperInfo).get("type");
        }

        return wrapperType instanceof String ? (String)wrapperType : null;
    }

    /**
     * A null map, a missing key or a non-Boolean value, including a stored null, all give
     * defaultValue.
     */
    public static Boolean getBooleanFromMap(
            Map<String, Object> map, String key, Boolean defaultValue) {

        if (map == null)
            return defaultValue;

        if (!map.containsKey(key))
            return defaultValue;

        return (map.get(key) instanceof Boolean) ? (Boolean)map.get(key) : defaultValue;
    }

    /**
     * Repeated calls replace all earlier options. Service mode is read before initConfig because
     * the trigger flags depend on it. The two stores are created only on the first call, while
     * video info, settings and the recorder config are rebuilt on every call.
     */
    public void initialize(Application application, HashMap<String, Object> options, String appToken) {
        synchronized (mInitOptions) {
            mInitOptions.clear();
            if (options != null) {
                mInitOptions.putAll(options);
            }
        }

        this.appToken = appToken;
        // Held weakly, so getApplication returns null once the Application is garbage-collected.
        applicationRef = new WeakReference<>(application);

        // The FALSE default means getBoxedBooleanOption cannot return null here, so the unboxing
        // into the primitive field has a value.
        mServiceMode = getBoxedBooleanOption("ServiceMode", Boolean.FALSE);
        if (mServiceMode) {
            // Service mode starts the app as backgrounded; leaving service mode later does not
            // reset this flag here.
            setAppInBackground(true);
        }

        mLogger.initialize();

        // With VideoMode V4 the frame size is forced from JalvibexUnityAdapter. With any other mode,
        // or no mode set, an earlier forced size is cleared.
        if (getVideoModeOption("VideoMode", null) == VideoMode.V4) {
            mDeviceInfo.setForcedFrameSize(new PixelSize(
                    JalvibexUnityAdapter.getFrameWidth(),
                    JalvibexUnityAdapter.getFrameHeight()));
        } else {
            mDeviceInfo.setForcedFrameSize(null);
        }

        initConfig();

        if (mResourceStore == null) {
            // Only the first initialize creates the store; later calls keep the existing one even
            // if a different application is passed.
            mResourceStore = ResourceStore.getInstance(application);
        }
        // Reflects only whether the token is already persisted; registerAppToken is what adds it
        // and sets the flag to true.
        appTokenRegistered = isAppTokenStored(appToken);

        if (mScreenshotStore == null) {
            mScreenshotStore = new ScreenshotStore(application, mResourceStore);
        }
        // Rebuilt on every initialize on top of the current resource store, unlike the two store
        // fields above.
        mVideoInfo = new PersistentCompositeVideoInfo(mResourceStore);
        mTraceRecorder.setScreenshotStore(mScreenshotStore);

        // Runs after initConfig and after the stores exist, so the recorder config is built from
        // the same option map already applied to settings.
        initVideoRecorder();

        // Logger's debug switch comes from the "debug" option and defaults to false.
        Logger.debugEnabled = getBoxedBooleanOption("debug", Boolean.FALSE);
    }

    /**
     * Null until initVideoRecorder runs; isVideoEnabled and getVideoMode treat null as no
     * recorder.
     */
    private volatile VideoRecorderConfig mVideoRecorder;

    private volatile ScreenshotStore mScreenshotStore;

    private volatile ResourceStore mResourceStore;

    private volatile ConfigOptions mSettings;

    private volatile boolean mServiceMode;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private volatile long mLastTimestamp;

    private volatile String appToken;
    private volatile boolean appTokenRegistered;

    private volatile PersistentCompositeVideoInfo mVideoInfo = null;

    /**
     * Set through setLibsLoaded; getVideoMode returns None while mainLibLoaded is false.
     */
    private volatile boolean mainLibLoaded;
    private volatile boolean ndkInterceptLoaded;

    public boolean isMainLibLoaded() {
        return mainLibLoaded;
    }

    public boolean isNdkInterceptLoaded() {
        return ndkInterceptLoaded;
    }

    /**
     * Sets both flags in one call; each is volatile on its own, so a reader may see one update
     * before the other.
     */
    public void setLibsLoaded(boolean mainLibLoaded, boolean ndkInterceptLibLoaded) {
        this.mainLibLoaded = mainLibLoaded;
        this.ndkInterceptLoaded = ndkInterceptLibLoaded;
    }

    public boolean isAppTokenRegistered() {
        return appTokenRegistered;
    }

    /**
     * Does nothing before initialize has created the resource store or when no token is known.
     * Adds the token only if missing, so this path adds no duplicates, then writes the list back
     * and marks the token registered.
     */
    public void registerAppToken() {
        if (mResourceStore == null)
            return;

        if (appToken == null)
            return;

        List<String> tokens = mResourceStore.getAppTokens();
        if (tokens == null)
            tokens = new ArrayList<>();

        if (!tokens.contains(appToken)) {
            tokens.add(appToken);
        }

        mResourceStore.setAppTokens(tokens);
        appTokenRegistered = true;
    }

    public FullscreenChecker getReportController() {
        return mReportController;
    }

    /**
     * Both stores are only assigned inside initialize, so this is false until that has run.
     */
    public boolean isStorageReady() {
        return mScreenshotStore != null && mResourceStore != null;
    }

    public void setLaunchOptions(LaunchOptions launchOptions) {
        mLaunchOptions = launchOptions;
    }

    /**
     * Before initialize has built the settings, the network default limit is returned.
     */
    public int getBodySizeLimit() {
        return mSettings == null ? NetworkDefaults.BODY_SIZE_LIMIT : mSettings.getBodySizeLimit();
    }

    String getAppToken() {
        return appToken;
    }

    public JalvibexAppearance getAppearance() {
        return mAppearance;
    }

    // here we attach the interface to get device and power specific information
    private volatile DeviceInfoProvider mDeviceInfo;

    private volatile LifecycleInfoProvider lifecycleInfo;

    private final AppStateMonitor mLogger;
    private final CrashDetector mAnalytics;

    /**
     * Read by isCaptureBlocked, isPausedOrBlocked and emitCaptureEvent; changed only through
     * setSecureMode.
     */
    private volatile boolean secureMode;

    private volatile WeakReference<Application> applicationRef;
    /**
     * Filled lazily by getWindowContext and then reused for every later call.
     */
    private volatile Context windowContext;

    private final ScheduledThreadPoolExecutor mBackgroundExecutor;
    private final ScheduledThreadPoolExecutor mTimerExecutor;
    /**
     * Attributes set before the resource store exists; a null value removes the name, and
     * flushPending replays the rest.
     */
    private final HashMap<String, Object> mPendingAttributes;
    /**
     * Email set before the resource store exists; flushPending writes it once the store is there.
     */
    private String mPendingEmail;

    /**
     * Set by generateBuildUuid or setBuildUuid; null until one of them runs.
     */
    private volatile String mBuildUuid = null;
    private final JalvibexAppearance mAppearance;

    private final FullscreenChecker mReportController;

    /**
     * Set to true by initialize in service mode and otherwise only changed through
     * setAppInBackground.
     */
    private volatile boolean appInBackground = false;

    private final SessionManager mSessionManager;

    // Options passed to initialize().
    private final HashMap<String, Object> mInitOptions;

    private volatile JalvibexEnvironmentTestSettings mTestSettings;

    private final SensorHub mSensorHub;

    private volatile LaunchOptions mLaunchOptions;

    // Last set network status
    private volatile String networkStatus;

    /**
     * Plain field with no volatile, set through setEventListener.
     */
    private AppInfoSource mEventListener;

    /**
     * Created on the first getCachedWrapperType call and never reset, so a later initialize with
     * other wrapper_info does not change the cached value.
     */
    private ValueHolder<String> wrapperTypeHolder;

    /**
     * Null until the first updateDiskMemoryLevel; getVideoMode and getScreenshot pass it to
     * DiskMemoryLevel.isNormal before allowing video or screenshots.
     */
    private volatile DiskMemoryLevel mDiskMemoryLevel;

    @Nullable
    private volatile ForegroundActivityWatcher mCaptureCallback;

    @NonNull
    private final TraceRecorder mTraceRecorder;

    /**
     * If no level is known yet, it is computed once without allowing a return to Normal. A trace
     * is added only when a level exists; with no device info, or a failed lookup and no earlier
     * value, nothing is added.
     */
    public void addDiskMemoryTrace(HashMap<String, TraceEvent> allTraces) {
        if (mDiskMemoryLevel == null) {
            this.updateDiskMemoryLevel(false);
        }

        if (mDiskMemoryLevel != null) {
            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = mDiskMemoryLevel.toString();
            allTraces.put("disk_memory_level", event);
        }
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.mLastTimestamp = lastTimestamp;
    }

    public long getLastTimestamp() {
        return mLastTimestamp;
    }

    @Nullable
    public DiskMemoryLevel getDiskMemoryLevel() {
        return mDiskMemoryLevel;
    }

    /**
     * @param changeToNormal Whether the level may switch back to Normal after it was lowered.
     */
    public void updateDiskMemoryLevel(boolean changeToNormal) {
        // Without a device info provider the stored level is left as it is.
        if (mDeviceInfo == null)
            return;

        DiskMemoryLevel level;
        try {
            level = mDeviceInfo.getDiskMemoryLevel();
        } catch (Exception e) {
            // A failed lookup keeps the previous level, so it never produces a change trace.
            level = mDiskMemoryLevel;
        }


        // Test settings, when they carry a level, override whatever the device reported.
        if (mTestSettings != null && mTestSettings.DiskMemoryLevel != null) {
            level = mTestSettings.DiskMemoryLevel;
        }

        // Lowered levels are sticky: once the stored level is not Normal, a Normal reading is
        // ignored unless changeToNormal is true. For example, stored Low, reading Normal and
        // changeToNormal false returns here and keeps Low.
        if (!changeToNormal
                && !DiskMemoryLevel.isNormal(mDiskMemoryLevel)
                && level == DiskMemoryLevel.Normal) {
            return;
        }

        // A trace is recorded only on an actual change, and Low or Critical also log a warning;
        // Normal or other levels change silently.
        if (mDiskMemoryLevel != level) {
            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = level.toString();
            getLogger().addTrace("disk_memory_level", event);

            if (level == DiskMemoryLevel.Low) {
                Log.w(JalvibexInternal.className, "Running low on disk memory, disabling video and logs.");
            } else if (level == DiskMemoryLevel.Critical) {
                Log.w(JalvibexInternal.className, "We completely run out of disk space.");
            }
        }

        // Written even when unchanged, so a level from test settings replaces the measured one
        // here.
        mDiskMemoryLevel = level;
    }

    public boolean isServiceMode() {
        return mServiceMode;
    }

    /**
     * Does nothing when the mode is unchanged. Entering service mode replaces the reason only if
     * the current one is not stable; leaving it restores RecordingNotStarted only if
     * LaunchedFromService was the reason. The triggers are then recomputed on mSettings, so
     * initialize must have run first.
     */
    public void onLaunchedFromServiceChanged(boolean launchedFromService) {
        if (mServiceMode == launchedFromService)
            return;

        if (launchedFromService && !getNoVideoReason().isStable()) {
            setNoVideoReason(NoVideoReason.LaunchedFromService);
            Logger.debug(TAG, "onLaunchedFromServiceChanged(): NoVideoReason.LaunchedFromService", true);
        } else if (!launchedFromService && getNoVideoReason() == NoVideoReason.LaunchedFromService) {
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
            Logger.debug(TAG, "onLaunchedFromServiceChanged(): NoVideoReason.RecordingNotStarted", true);
        }

        // The field is updated before the trigger flags are recomputed, because both helper calls
        // receive the new mode.
        mServiceMode = launchedFromService;
        mSettings.setNotificationBarTriggerEnabled(isNotificationBarTriggerEnabled(mServiceMode));
        mSettings.setShakeToReportEnabled(isShakeToReportEnabled(mServiceMode));
    }

    public SensorHub getSensorHub() {
        return mSensorHub;
    }

    public AppInfoSource getEventListener() {
        return mEventListener;
    }

    public ForegroundActivityWatcher getCaptureCallback() {
        return mCaptureCallback;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public ReentrantLock getStateLock() {
        return stateLock;
    }

    void setEventListener(AppInfoSource eventListener) {
        mEventListener = eventListener;
    }

    void setCaptureCallback(@Nullable ForegroundActivityWatcher value) {
        mCaptureCallback = value;
    }

    /**
     * Secure mode short-circuits to true before lifecycleInfo is read; otherwise setLifecycleInfo
     * must already have supplied a provider.
     */
    public boolean isCaptureBlocked() {
        return secureMode || lifecycleInfo.isCaptureBlocked();
    }

    /**
     * Returns false while no lifecycle provider is set, even in secure mode. Otherwise secure
     * mode, a lifecycle block or the capture singleton's background state each count as paused.
     */
    public boolean isPausedOrBlocked() {
        if (lifecycleInfo == null)
            return false;

        return secureMode
                || lifecycleInfo.isCaptureBlocked()
                || ScreenCapture.getInstance().isAppInBackgroundState();
    }

    /**
     * The field is written before emitting, so the capture trace reflects the new value. The trace
     * is emitted on every call, but Paused or Resumed is dispatched only when the flag really
     * changes.
     */
    public void setSecureMode(boolean secureMode) {
        boolean changed = (this.secureMode != secureMode);

        this.secureMode = secureMode;

        emitDefaultCaptureEvent();
        if (changed) {
            if (secureMode) {
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Paused);
            } else {
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Resumed);
            }
        }
    }

    public boolean isSecureMode() {
        return secureMode;
    }

    /**
     * A null timestamp means the current time. The trace value is Paused whenever
     * isPausedOrBlocked holds, otherwise Active.
     */
    public void emitCaptureEvent(Long timestamp) {
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
        }
        TraceEvent event = new TraceEvent(timestamp);
        String state;
        if (isPausedOrBlocked()) {
            state = AppStateMonitor.State.Paused.toString();
        } else {
            state = AppStateMonitor.State.Active.toString();
        }
        // withValue's result is assigned back, and that returned event is what gets recorded.
        event = event.withValue(state);
        mLogger.addTrace("capture", event);
    }

    public void emitDefaultCaptureEvent() {
        emitCaptureEvent(null);
    }

    public LifecycleInfoProvider getLifecycleInfo() {
        return lifecycleInfo;
    }

    public void setLifecycleInfo(LifecycleInfoProvider lifecycleInfo) {
        this.lifecycleInfo = lifecycleInfo;
    }

    public Application getApplication() {
        return (applicationRef == null) ? null : applicationRef.get();
    }

    /**
     * A null argument is ignored, so an existing reference is never cleared through this method.
     */
    public void setApplication(Application application) {
        if (application != null) {
            applicationRef = new WeakReference<>(application);
        }
    }

    /**
     * Built on the first call: a display context for the default display, then a window context of
     * the application-overlay type, cached afterwards. Needs getApplication to return a non-null
     * Application.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public Context getWindowContext() {
        if (windowContext == null) {
            Context applicationContext = getApplication();
            DisplayManager displayManager = (DisplayManager)applicationContext.getSystemService(Context.DISPLAY_SERVICE);
            windowContext = getApplication().createDisplayContext(displayManager.getDisplay(Display.DEFAULT_DISPLAY)).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        }
        return windowContext;
    }

    public ScheduledThreadPoolExecutor getBackgroundExecutor() {
        return mBackgroundExecutor;
    }

    public ScheduledThreadPoolExecutor getTimerExecutor() {
        return mTimerExecutor;
    }

    public ScreenshotStore getScreenshotStore() {
        return mScreenshotStore;
    }

    public VideoRecorderConfig getVideoRecorder() {
        return mVideoRecorder;
    }

    public ResourceStore getResourceStore() {
        return mResourceStore;
    }

    public DeviceInfoProvider getDeviceInfo() {
        return mDeviceInfo;
    }

    public PersistentCompositeVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public AppStateMonitor getLogger() {
        return mLogger;
    }

    public CrashDetector getAnalytics() {
        return mAnalytics;
    }

    /**
     * Null until initialize has run initConfig.
     */
    public ConfigOptions getSettings() {
        return mSettings;
    }

    /**
     * Builds a new Environment on every call, with platform, app, hardware and SDK sections. It
     * reads settings through the singleton and device ids through the resource store, so
     * initialize must have run first.
     */
    public Environment buildEnvironment(Context context) {

        final ConfigOptions config = JalvibexCore.getInstance().getSettings();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final String locale = Locale.getDefault().toString();

        Environment environment = new Environment();

        // platform information

        environment.platform = new Environment.Platform();
        environment.platform.type = "android";
        environment.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        environment.platform.release_name = Build.VERSION.RELEASE;
        environment.platform.disk_free = mDeviceInfo.getDiskFree();
        environment.platform.disk_total = mDeviceInfo.getDiskTotal();

        // In restricted-access apps the SD card figures are skipped and keep their default values.
        if (!InstantAppChecker.hasRestrictedAccess(context)) {
            environment.platform.sd_card_free = mDeviceInfo.getSdCardFree();
            environment.platform.sd_card_total = mDeviceInfo.getSdCardTotal();
        }

        environment.platform.supported_abis = DeviceInfoProvider.getSupportedAbis();

        // system memory

        environment.platform.mem = new Environment.Memory();

        int systemTotal = mDeviceInfo.getSystemMemoryTotal(context);
        // System memory is filled only when the total is non-zero, so a zero total leaves both the
        // total and the free value unset.
        if (systemTotal != 0) {
            environment.platform.mem.system_total = systemTotal;
            environment.platform.mem.system_free = mDeviceInfo.getSystemMemoryFree(context);
        }

        environment.platform.mem.app_total = mDeviceInfo.getAppMemoryTotal(context);

        // locale information

        environment.platform.locale = locale;

        // Per-category locales and minSdkVersion are platform APIs from Android N onward, so older
        // devices leave these fields unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            environment.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
            environment.platform.locale_extended_info.chosen_locales = DeviceInfoProvider.getChosenLocales();
            environment.platform.locale_extended_info.display_locale = Locale.getDefault(Locale.Category.DISPLAY).toString();
            environment.platform.locale_extended_info.format_locale = Locale.getDefault(Locale.Category.FORMAT).toString();
        }

        environment.platform.jailbreak = mDeviceInfo.isRooted();

        // application information

        environment.app = new Environment.App();
        environment.app.package_id = context.getApplicationContext().getPackageName();
        environment.app.version = mDeviceInfo.getAppVersion(context);
        environment.app.build = String.valueOf(mDeviceInfo.getAppBuild(context));

        environment.app.androidSdk = new Environment.AndroidSdk();
        environment.app.androidSdk.target_sdk_version = context.getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            environment.app.androidSdk.min_sdk_version = context.getApplicationInfo().minSdkVersion;

        environment.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Bit test on the application flags: any value with FLAG_DEBUGGABLE set gives true.
        environment.app.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        environment.app.debugger_attached = Debug.isDebuggerConnected();
        environment.app.debug = BuildInfo.isDebug(context);
        environment.app.build_type = BuildInfo.getBuildType(context);
        environment.app.build_flavor = BuildInfo.getBuildFlavor(context);
        environment.app.locale = locale;
        environment.app.instant = InstantAppChecker.isInstantApp(context);
        environment.app.mdm_config = DeviceInfoProvider.getMdmConfig(context);

        // hardware information

        environment.hardware = new Environment.Hardware();
        environment.hardware.model = Build.MODEL;
        environment.hardware.manufacturer = Build.MANUFACTURER;
        // Battery, charging state and network name are also skipped under restricted access;
        // carrier is read either way.
        if (!InstantAppChecker.hasRestrictedAccess(context)) {
            environment.hardware.battery = mDeviceInfo.getBatteryLevel(context);
            environment.hardware.charging = mDeviceInfo.isCharging(context);
            environment.hardware.network = mDeviceInfo.getNetworkName(context);
        }
        environment.hardware.carrier = mDeviceInfo.getCarrierName(context);
        // When names may not be captured, carrier and network are registered as sensitive but
        // still set on the environment; the device name is replaced with "<redacted>" further down
        // instead.
        if (!config.isCaptureDeviceAndNetworkNames()) {
            SensitiveData.register(environment.hardware.carrier);
            SensitiveData.register(environment.hardware.network);
        }
        environment.hardware.android_id = DeviceInfoProvider.getAndroidId(context);
        environment.hardware.device_id = getResourceStore().getDeviceId();
        environment.hardware.device_id2 = getResourceStore().getDeviceId2();
        environment.hardware.device_id3 = getResourceStore().getDeviceId3();

        environment.hardware.screen = new Environment.Screen();
        // getDisplaySize is called once for the width and once for the height.
        environment.hardware.screen.width = mDeviceInfo.getDisplaySize(context).width;
        environment.hardware.screen.height = mDeviceInfo.getDisplaySize(context).height;
        environment.hardware.screen.scale = mDeviceInfo.getScreenScale(context);
        environment.hardware.screen.density = mDeviceInfo.getScreenDensity(context);
        environment.hardware.screen.density_dpi = mDeviceInfo.getScreenDensityDpi(context);
        environment.hardware.screen.xdpi = metrics.xdpi;
        environment.hardware.screen.ydpi = metrics.ydpi;
        environment.hardware.screen.density_dpi_name = DeviceInfoProvider.getDensityDpiName(metrics);
        environment.hardware.screen.scaled_density = metrics.scaledDensity;
        if (config.isCaptureDeviceAndNetworkNames())
            environment.hardware.name = mDeviceInfo.getDeviceName(context);
        else
            environment.hardware.name = "<redacted>";
        environment.hardware.gpu = mDeviceInfo.getGpuInfo();

        // SDK information

        environment.sdk = new Environment.Sdk();
        // SDK version and build are fixed strings in this class, not read from options.
        environment.sdk.version = "4.2.4";
        environment.sdk.build = "dab9699b";

        // Launch options, when set, take priority. Otherwise a copy of the init options without
        // CustomBuildUuid is sent, copied under the options lock so initialize cannot change it
        // mid-copy.
        LaunchOptions launchOptions = mLaunchOptions;
        if (launchOptions != null) {
            environment.sdk.options = launchOptions;
        } else {
            synchronized (mInitOptions) {
                HashMap<String, Object> options = new HashMap<>(mInitOptions);
                options.remove("CustomBuildUuid");
                environment.sdk.options = options;
            }
        }

        return environment;
    }

    /**
     * Produces a name-based (MD5, version 3) UUID from "token|appVersion|appBuild", so the same
     * token, version and build always give the same id; for example token "t", version "1.0" and
     * build 5 hash the string "t|1.0|5". getBytes uses the platform default charset.
     */
    public void generateBuildUuid(String token) {

        String tokenBuild = token + "|" + mDeviceInfo.getAppVersion(getApplication()) + "|" + mDeviceInfo.getAppBuild(getApplication());

        mBuildUuid = UUID.nameUUIDFromBytes(
                tokenBuild.getBytes()).toString();
    }

    public void setBuildUuid(String buildUuid) {
        mBuildUuid = buildUuid;
    }

    public String getBuildUuid() {
        return mBuildUuid;
    }

    /**
     * Absent or non-String values give null; buildEnvironment strips this key from the options it
     * sends.
     */
    String getCustomBuildUuid() {
        return getStringOption("CustomBuildUuid", null);
    }

    /**
     * Delegates to the settings with the local enabled check, so it needs initialize to have built
     * mSettings.
     */
    public boolean isVideoAllowed() {
        return mSettings.isVideoAllowed(isVideoEnabled());
    }

    public boolean isSessionSampled() {
        return mSettings.isSessionSampled();
    }

    // ScreenshotEnabled unset counts as enabled.
    public boolean isScreenshotEnabled() {
        return getBooleanOption("ScreenshotEnabled", true);
    }

    /**
     * Null until initNoVideoReason or setNoVideoReason assigns it.
     */
    private volatile NoVideoReason mNoVideoReason;

    public void setNoVideoReason(NoVideoReason reason) {
        mNoVideoReason = reason;
    }

    /**
     * <b>Attention.</b> It returns current video mode based on current disk memory usage, video
     * recorder's state and API version of current device.
     */
    public InternalVideoMode getVideoMode() {
        // Each precondition returns None at once: main library not loaded, no recorder config, or
        // a disk level other than Normal.
        if (!isMainLibLoaded())
            return InternalVideoMode.None;

        if (mVideoRecorder == null) {
            return InternalVideoMode.None;
        }

        // Video is enabled only if disk memory level is normal.
        if (!DiskMemoryLevel.isNormal(mDiskMemoryLevel)) {
            return InternalVideoMode.None;
        }

        // forceVideoModeV3 is read here only to skip the device-specific pre-Oreo downgrade below.
        boolean forceModeV3 = getBooleanOption("forceVideoModeV3", false);
        boolean isHuaweiDevice = DeviceInfoProvider.isHuaweiDevice();
        boolean isBelowOreo = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

        InternalVideoMode currentMode = mVideoRecorder.getVideoMode();

        // Because a configured None returns here, the fallback below is only reached after a V3
        // mode has been demoted.
        if (currentMode == InternalVideoMode.None) {
            return InternalVideoMode.None;
        }

        // V3 needs at least V3_MIN_SDK, which is Android N unless changed; below it the mode drops
        // to None.
        if (currentMode == InternalVideoMode.V3 && Build.VERSION.SDK_INT < V3_MIN_SDK) {
            currentMode = InternalVideoMode.None;
        }

        // On devices that the device info provider flags, running below Oreo, V3 is also dropped
        // unless forceVideoModeV3 is set.
        if (currentMode == InternalVideoMode.V3
                && isHuaweiDevice
                && isBelowOreo
                && !forceModeV3) {
            currentMode = InternalVideoMode.None;
        }

        // Fall back to the configured fallback mode when no mode is left.
        if (currentMode == InternalVideoMode.None
                && mVideoRecorder.getFallbackVideoMode() != null) {
            currentMode = mVideoRecorder.getFallbackVideoMode();
        }

        return  currentMode;
    }

    /**
     * Case-insensitive match on wrapper_info's "type"; returns false when the info or the type
     * entry is missing, and typeValue must be non-null.
     */
    public boolean isWrapperType(String typeValue) {
        Map wrapperInfo = getWrapperInfo();

        if (wrapperInfo != null) {
            Object type = wrapperInfo.get("type");
            if (type instanceof String) {
                return typeValue.equalsIgnoreCase((String)type);
            }
        }

        return false;
    }

    public NoVideoReason getNoVideoReason() {
        return mNoVideoReason;
    }

    /**
     * Returns null before any bitmap work when no frame is saved, the disk level is not Normal, or
     * the saved frame is video and video is not allowed. The in-memory last frame is preferred,
     * and the screenshot file is the fallback.
     */
    public Bitmap getScreenshot() {
        if (!getResourceStore().hasLastFrame()) return null;
        if (!DiskMemoryLevel.isNormal(getDiskMemoryLevel())) return null;
        // The resource store's single-frame flag decides the capture mode, and only the video mode
        // is gated by isVideoAllowed.
        CaptureMode mode = getResourceStore().isSingleFrame() ?
                CaptureMode.SingleFrame : CaptureMode.Video;
        if (mode == CaptureMode.Video && !isVideoAllowed())
            return null;

        Bitmap lastFrame;
        try {
            lastFrame = ScreenCapture.getInstance().getLastFrame();
        } catch (OutOfMemoryError e) {
            // Bitmap allocation failed
            return null;
        }

        if (lastFrame != null)
            return lastFrame;

        Bitmap img;
        try {
            img = getScreenshotStore().loadScreenshot();
        } catch (OutOfMemoryError e) {
            // Bitmap allocation failed
            return null;
        }

        // A missing file while a frame is recorded as saved is only logged; the null result is
        // still returned.
        if (img == null) {
            Logger.warn(TAG, "Screenshot file does not exist and HaveScreenshot preference is true");
        }

        return img;
    }

    /**
     * Works before initialize by buffering the email; later calls after the store exists write
     * straight to it.
     */
    public void setUserEmail(@Nullable String email) {
        ResourceStore resourceStore = getResourceStore();
        // Before resource storage initialization we need to save string and reapply it later.
        if (resourceStore == null) {
            mPendingEmail = email;
        } else {
            resourceStore.setUserEmail(email);
        }
    }

    /**
     * Before the store exists this returns the buffered email, which may be null.
     */
    public String getUserEmail() {
        ResourceStore resourceStorage = getResourceStore();
        if (resourceStorage == null) {
            return mPendingEmail;
        }
        return resourceStorage.getUserEmail();
    }

    /**
     * A null or empty name is ignored, and a null value removes the attribute. Before the store
     * exists only the pending map changes.
     */
    public void setAttribute(String name, @Nullable Object value) {
        if (StringUtils.isNullOrEmpty(name)) return;

        ResourceStore resourceStorage = getResourceStore();
        // Before resource storage initialization we need to save attributes and reapply it later.
        if (resourceStorage == null) {
            if (value == null) {
                mPendingAttributes.remove(name);
            } else {
                mPendingAttributes.put(name, value);
            }
            return;
        }

        JSONObject attributes = resourceStorage.getAttributes();
        if (attributes == null) {
            attributes = new JSONObject();
        }

        try {
            if (value != null) {
                // The value is normalized and put first, so the size check sees the updated
                // object. On failure the method returns before setAttributes, so the stored
                // attributes are not replaced.
                value = AttributeUtils.normalizeValue(value);
                attributes.put(name, value);
                if (!isAttributeSizeValid(attributes, name, value)) {
                    return;
                }
            } else {
                attributes.remove(name);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to update attributes json", e);
        }

        resourceStorage.setAttributes(attributes);
    }

    /**
     * Before the store exists, the value comes from the pending map; afterwards it comes from the
     * stored JSON, and a missing name gives null.
     */
    public Object getAttribute(String name) {
        if (StringUtils.isNullOrEmpty(name)) return null;
        ResourceStore resourceStorage = getResourceStore();
        // Before resource storage initialization attributes are kept in mPendingAttributes.
        if (resourceStorage == null) {
            return mPendingAttributes.get(name);
        }

        JSONObject attributes = resourceStorage.getAttributes();
        if (attributes == null) {
            attributes = new JSONObject();
        }

        if (!attributes.has(name)) {
            return null;
        }

        Object value = null;
        // A JSONException here is swallowed, so the method returns null.
        try {
            value = attributes.get(name);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Uses getResourceStore without a null check, so it needs initialize to have created the
     * store; the pending buffer is cleared as well.
     */
    public void clearAttributes() {
        getResourceStore().clearAttributes();
        mPendingAttributes.clear();
    }

    /**
     * Drops buffered values without writing them anywhere.
     */
    public void clearPending() {
        mPendingEmail = null;
        mPendingAttributes.clear();
    }

    /**
     * Needs the resource store to exist. Otherwise setUserEmail buffers the email into the same
     * field and the next line clears it, and the attribute buffer is cleared too. An empty email
     * is not replayed.
     */
    public void flushPending() {
        if (!StringUtils.isNullOrEmpty(mPendingEmail)) {
            setUserEmail(mPendingEmail);
            mPendingEmail = null;
        }

        // Each setAttribute call here runs its own size checks, so an oversized buffered attribute
        // is logged and skipped when it is written.
        for (Map.Entry<String, Object> entry : mPendingAttributes.entrySet()) {
            setAttribute(entry.getKey(), entry.getValue());
        }

        mPendingAttributes.clear();
    }

    public interface JalvibexListener {};

    public TraceRecorder getTraceRecorder() {
        return mTraceRecorder;
    }

    @NonNull
    private final DataSource mTraceCallback;

    @NonNull
    public DataSource getTraceCallback() {
        return mTraceCallback;
    }

    /**
     * Converts the last "network" value received by the trace callback, which is null until one
     * arrives.
     */
    public NetworkStatus getNetworkStatus() {
        return NetworkStatus.get(networkStatus);
    }

    /**
     * The first call caches the result, null included, and later calls return it even if the
     * options change.
     */
    public String getCachedWrapperType() {
        if (wrapperTypeHolder == null)
            wrapperTypeHolder = new ValueHolder<>(getWrapperType());

        return wrapperTypeHolder.value;
    }

    void setStateListener(JalvibexListener callback) {
    }

    void setDeviceInfo(DeviceInfoProvider deviceInfo) {
        this.mDeviceInfo = deviceInfo;
    }

    /**
     * Shallow copy under the options lock; the keys and values are the same objects as in the live
     * map.
     */
    HashMap<String, Object> copyInitOptions() {
        synchronized (mInitOptions) {
            return new HashMap<>(mInitOptions);
        }
    }

    void setTestSettings(JalvibexEnvironmentTestSettings settings) {
        mTestSettings = settings;
    }

    /**
     * Accepts Float or Double, narrowing Double to float (0.5d gives 0.5f); an Integer or any
     * other type gives the default.
     */
    public float getFloatOption(String name, float defaultValue) {

        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name)) {
                return defaultValue;
            }

            if (mInitOptions.get(name) instanceof Float) {
                return (float)mInitOptions.get(name);
            } else if (mInitOptions.get(name) instanceof Double) {
                return (float)((double)mInitOptions.get(name));
            }

            return defaultValue;
        }
    }


    /**
     * Accepts the enum itself or an Integer code resolved by FrameRate.fromIntValue; an unknown
     * code or other type gives the default.
     */
    public FrameRate getFrameRateOption(String name, FrameRate defaultValue) {
        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name))
                return defaultValue;

            Object value = mInitOptions.get(name);

            if (value instanceof FrameRate)
                return (FrameRate)value;
            else if (value instanceof Integer) {
                FrameRate frameRate = FrameRate.fromIntValue((Integer) value);
                if (frameRate != null) {
                    return frameRate;
                }
            }

            return defaultValue;
        }
    }

    /**
     * An Integer is taken as the enum's ordinal: 0 gives the first constant, and negative or too
     * large values give the default.
     */
    @Nullable
    VideoMode getVideoModeOption(String name, @Nullable VideoMode defaultValue) {
        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name))
                return defaultValue;

            Object value = mInitOptions.get(name);

            if (value instanceof VideoMode)
                return (VideoMode)value;
            else if (value instanceof Integer) {
                int modeIndex = (Integer)value;
                if (modeIndex >= 0 && modeIndex < VideoMode.values().length)
                    return VideoMode.values()[modeIndex];
            }

            return defaultValue;
        }
    }

    /**
     * Same ordinal rule as the video mode: an in-range Integer indexes VideoQuality.values(), and
     * anything else gives the default.
     */
    @Nullable
    VideoQuality getVideoQualityOption(String name, @Nullable VideoQuality defaultValue) {
        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name))
                return defaultValue;

            Object value = mInitOptions.get(name);

            if (value instanceof VideoQuality)
                return (VideoQuality)value;
            else if (value instanceof Integer) {
                int qualityIndex = (Integer)value;
                if (qualityIndex >= 0 && qualityIndex < VideoQuality.values().length)
                    return VideoQuality.values()[qualityIndex];
            }

            return defaultValue;
        }
    }

    /**
     * Falls back to the primitive default if the boxed lookup ever returns null.
     */
    public boolean getBooleanOption(String name, boolean defaultValue) {
        Boolean result = getBoxedBooleanOption(name, defaultValue);

        return result != null ? result : defaultValue;
    }

    /**
     * Accepts the enum or an Integer code resolved by JalvibexLogLevel.fromIntValue; an unmatched
     * code gives the default.
     */
    @Nullable
    public JalvibexLogLevel getLogLevelOption(String name, @Nullable JalvibexLogLevel defaultValue) {
        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name))
                return defaultValue;

            Object value = mInitOptions.get(name);

            if (value instanceof JalvibexLogLevel)
                return (JalvibexLogLevel) value;
            else if (value instanceof Integer) {
                JalvibexLogLevel level = JalvibexLogLevel.fromIntValue((Integer) value);
                if (level != null) {
                    return level;
                }
            }

            return defaultValue;
        }
    }

    /**
     * Same pattern as the log level: enum instance, or an Integer code through
     * IssueSeverity.fromIntValue, else the default.
     */
    @Nullable
    public IssueSeverity getSeverityOption(String name, @Nullable IssueSeverity defaultValue) {
        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name))
                return defaultValue;

            Object value = mInitOptions.get(name);

            if (value instanceof IssueSeverity)
                return (IssueSeverity) value;
            else if (value instanceof Integer) {
                IssueSeverity severity = IssueSeverity.fromIntValue((Integer) value);
                if (severity != null) {
                    return severity;
                }
            }

            return defaultValue;
        }
    }

    /**
     * Holds the options lock while reading, so it cannot interleave with initialize replacing the
     * map.
     */
    @Nullable
    public Boolean getBoxedBooleanOption(String name, @Nullable Boolean defaultValue) {
        synchronized (mInitOptions) {
            return getBooleanFromMap(mInitOptions, name, defaultValue);
        }
    }

    /**
     * Only String values count; any other type under the key gives the default.
     */
    public String getStringOption(String name, String defaultValue) {
        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name))
                return defaultValue;

            if (mInitOptions.get(name) instanceof String) {
                return (String) mInitOptions.get(name);
            }

            return defaultValue;
        }
    }

    /**
     * Only Integer values are accepted, so a Long or Double option gives the default.
     */
    public int getIntOption(String name, int defaultValue) {
        Integer result = getIntegerOption(name, defaultValue);
        return result != null ? result : defaultValue;
    }

    /**
     * A key stored with a null value fails the instanceof test and gives the default.
     */
    @Nullable
    public Integer getIntegerOption(String name, @Nullable Integer defaultValue) {
        synchronized (mInitOptions) {
            if (!mInitOptions.containsKey(name))
                return defaultValue;

            if (mInitOptions.get(name) instanceof Integer) {
                return (Integer) mInitOptions.get(name);
            }

            return defaultValue;
        }
    }

    /**
     * Checks whether the stored data has the current storage version.
     */
    public boolean isStorageVersionCurrent() {
        // Returns false before initialize has created the store; otherwise compares the stored
        // version with this class's fixed expected value.
        if (mResourceStore == null)
            return false;

        return mResourceStore.getStorageVersion() == 99098;
    }

    /**
     * Also called from initialize when service mode is on.
     */
    void setAppInBackground(boolean inBackground) {
        appInBackground = inBackground;
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    ///////////////////////////////////////////////////
    //                  CONSTANTS                    //
    ///////////////////////////////////////////////////
    private static final String TAG = JalvibexCore.class.getSimpleName();

    /**
     * Public and non-final, so code elsewhere can change the minimum API level that getVideoMode
     * requires for V3.
     */
    public static int V3_MIN_SDK = Build.VERSION_CODES.N;

    /**
     * Wrapped as unmodifiable, so callers cannot add or remove entries from this fixed list of
     * four activity classes.
     */
    public static final List<Class<? extends Activity>> ACTIVITY_CLASSES = Collections.unmodifiableList(Arrays.asList(
            SendBundleActivity.class,
            EditScreenshotActivity.class,
            RequestPermissionsActivity.class,
            FeedbackActivity.class
    ));
}
