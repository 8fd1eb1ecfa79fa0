/*
 * Collects launch settings as nullable public fields and turns the set ones into a map keyed by
 * field name. toMap reflects over the public fields of LaunchOptions itself and skips nulls, so
 * the map holds only the options a caller assigned, under names that match the init options.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Typed launch options. Each field is named after the init option it sets; null means not set.
 * Plain public fields, so the object serialises as it is in the environment.
 */
public class LaunchOptions {
    public Boolean ServiceMode, VideoEnabled, ExtendedVideoMode, CrashReport, NdkCrashReport,
            ShakeToReport, NotificationBarTrigger, MonitorNetwork, WifiOnlyUpload,
            JalvibexReportPrioritySelector, CaptureLogs, ScreenshotEnabled, ViewHierarchyEnabled,
            RecordHttpBodyWithoutType, CaptureDeviceAndNetworkNames, HandleAnr, AnrIgnoreDebugger,
            RememberUserDecisionForScreenCapture, ReportSummaryRequired, ReportDescriptionRequired,
            ReportEmailRequired, ReportLabelsEnabled, ReportLabelsRequired, SkipFramesOnScroll,
            DetectAppLaunchCrash, allowChildProcessRun, forceVideoModeV3, forceDrawAllSurfaces, debug;
    public Integer MaxRecordingTime, MaxDataSize, bodySizeLimit;
    public Float VideoScale;
    public VideoMode VideoMode, FallbackVideoMode;
    public VideoQuality VideoQuality;
    public FrameRate FrameRate;
    public JalvibexLogLevel LogLevel;
    public IssueSeverity JalvibexDefaultBugPriority, JalvibexDefaultCrashPriority;
    public String CustomBuildUuid, ServerUrl;
    /**
     * Put into the map by reference, so changes to this map later show in the map toMap returned.
     */
    public HashMap<String, Object> wrapper_info;

    /**
     * A new mutable map of the set options (launch may change NdkCrashReport in it). HashMap, so
     * that launch(…, cond ? null : toMap()) picks the HashMap overload.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        // Uses LaunchOptions.class, not getClass(), so public fields declared only in a subclass
        // are left out.
        for (Field f : LaunchOptions.class.getFields()) {
            try {
                Object value = f.get(this);
                // Values go in as they are: enums stay enum objects, not their names.
                if (value != null) map.put(f.getName(), value);
            } catch (IllegalAccessException ignored) {
            }
        }
        return map;
    }
}
