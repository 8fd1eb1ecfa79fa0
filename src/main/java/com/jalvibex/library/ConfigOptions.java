/*
 * Holds the settings that Builder fills once. build returns the very instance the setters wrote
 * to, so a setter called after build still changes that object. Boolean options that were never
 * set stay null and each getter picks its own default; primitive options default to false or zero.
 * Only the two trigger flags are meant to change afterwards, through their instance setters.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

import monitor.PeriodicSampler;

/**
 * Settings built from the init options in JalvibexCore.initConfig. Values that nothing reads
 * are only stored.
 */
public final class ConfigOptions {
    private int maxEventCount;
    private int maxAttachmentCount;
    private int sessionTimeout;
    // Changed after build when the service mode changes, from another thread.
    private volatile boolean shakeToReport;
    /**
     * Volatile for the same reason as shakeToReport: its setter runs on another thread.
     */
    private volatile boolean notificationBarTrigger;
    private boolean crashReport;
    private boolean ndkCrashReport;
    private JalvibexLogLevel logLevel;
    private boolean monitorNetwork;
    private int bodySizeLimit;
    private int maxDataSize;
    private Boolean wifiOnlyUpload;
    private Boolean reportPrioritySelector;
    private IssueSeverity defaultBugPriority;
    private IssueSeverity defaultCrashPriority;
    private boolean captureLogs;
    // Null means not set.
    private Boolean screenshotEnabled;
    /**
     * Null counts as enabled; see isViewHierarchyEnabled.
     */
    private Boolean viewHierarchyEnabled;
    private boolean recordHttpBodyWithoutType;
    private boolean captureDeviceAndNetworkNames;
    private boolean handleAnr;
    private boolean anrIgnoreDebugger;
    /**
     * Null counts as off; only an explicit TRUE turns it on.
     */
    private Boolean rememberUserDecisionForScreenCapture;
    private Boolean reportSummaryRequired;
    private Boolean reportDescriptionRequired;
    private Boolean reportEmailRequired;
    private Boolean reportLabelsEnabled;
    private Boolean reportLabelsRequired;
    private Boolean skipFramesOnScroll;

    /**
     * Private: instances come only from Builder.
     */
    private ConfigOptions() {
    }

    /**
     * The raw option, zero when never set; no limit is enforced here.
     */
    public int getBodySizeLimit() {
        return bodySizeLimit;
    }

    // No option feeds sampling, so every session is sampled.
    public boolean isSessionSampled() {
        return true;
    }

    /**
     * Video needs both the caller's flag and sampling. Since sampling is always true here, the
     * result equals videoEnabled.
     */
    public boolean isVideoAllowed(boolean videoEnabled) {
        return videoEnabled && isSessionSampled();
    }

    public void setNotificationBarTriggerEnabled(boolean enabled) {
        // Written from another thread when the service mode changes; the volatile field lets
        // readers see the change without locking.
        notificationBarTrigger = enabled;
    }

    public void setShakeToReportEnabled(boolean enabled) {
        shakeToReport = enabled;
    }

    public boolean isNotificationEnabled() {
        return notificationBarTrigger;
    }

    public boolean isShakeEnabled() {
        return shakeToReport;
    }

    public boolean isCaptureDeviceAndNetworkNames() {
        return captureDeviceAndNetworkNames;
    }

    public boolean isCrashReportEnabled() {
        return crashReport;
    }

    public boolean isNdkCrashReportEnabled() {
        return ndkCrashReport;
    }

    public boolean isLogCaptureEnabled() {
        return captureLogs;
    }

    public boolean isRecordHttpBodyWithoutType() {
        return recordHttpBodyWithoutType;
    }

    public boolean isNetworkMonitoringEnabled() {
        return monitorNetwork;
    }

    public boolean isRememberUserDecisionForScreenCapture() {
        return Boolean.TRUE.equals(rememberUserDecisionForScreenCapture);
    }

    public boolean isViewHierarchyEnabled() {
        // True for null and TRUE; false only when explicitly set to FALSE.
        return viewHierarchyEnabled == null || viewHierarchyEnabled;
    }

    public IssueSeverity getDefaultSeverity() {
        // Falls back to High when no bug priority was set.
        return defaultBugPriority != null ? defaultBugPriority : IssueSeverity.High;
    }

    public IssueSeverity getCrashSeverity() {
        // Falls back to Blocker, a separate default from the bug one.
        return defaultCrashPriority != null ? defaultCrashPriority : IssueSeverity.Blocker;
    }

    // Seconds in the background after which returning starts a fresh recording.
    public int getRestartTimeoutSeconds() {
        // The raw option; zero when the builder never set it.
        return sessionTimeout;
    }

    // No option feeds it, so the sampler always runs with default settings.
    public boolean isResourceMonitorEnabled() {
        return true;
    }

    public PeriodicSampler.Settings getMonitorSettings() {
        // A new Settings on every call, so one caller's changes never reach another's.
        return new PeriodicSampler.Settings();
    }

    /**
     * Fills a single ConfigOptions in place, and each setter returns the builder for chaining.
     * build hands out that same instance without a copy, so a builder should not be reused after
     * build.
     */
    public static final class Builder {
        private final ConfigOptions o = new ConfigOptions();

        public Builder() {
        }

        public Builder setMaxEventCount(int v) { o.maxEventCount = v; return this; }
        public Builder setMaxAttachmentCount(int v) { o.maxAttachmentCount = v; return this; }
        public Builder setSessionTimeout(int v) { o.sessionTimeout = v; return this; }
        /**
         * The builder writes the volatile trigger fields directly; later changes go through the
         * instance setters.
         */
        public Builder setShakeToReport(boolean v) { o.shakeToReport = v; return this; }
        public Builder setNotificationBarTrigger(boolean v) { o.notificationBarTrigger = v; return this; }
        public Builder setCrashReport(boolean v) { o.crashReport = v; return this; }
        public Builder setNdkCrashReport(boolean v) { o.ndkCrashReport = v; return this; }
        public Builder setLogLevel(JalvibexLogLevel v) { o.logLevel = v; return this; }
        public Builder setMonitorNetwork(boolean v) { o.monitorNetwork = v; return this; }
        public Builder setBodySizeLimit(int v) { o.bodySizeLimit = v; return this; }
        public Builder setMaxDataSize(int v) { o.maxDataSize = v; return this; }
        public Builder setWifiOnlyUpload(Boolean v) { o.wifiOnlyUpload = v; return this; }
        public Builder setReportPrioritySelector(Boolean v) { o.reportPrioritySelector = v; return this; }
        public Builder setDefaultBugPriority(IssueSeverity v) { o.defaultBugPriority = v; return this; }
        public Builder setDefaultCrashPriority(IssueSeverity v) { o.defaultCrashPriority = v; return this; }
        public Builder setCaptureLogs(boolean v) { o.captureLogs = v; return this; }
        public Builder setScreenshotEnabled(Boolean v) { o.screenshotEnabled = v; return this; }
        public Builder setViewHierarchyEnabled(Boolean v) { o.viewHierarchyEnabled = v; return this; }
        public Builder setRecordHttpBodyWithoutType(boolean v) { o.recordHttpBodyWithoutType = v; return this; }
        public Builder setCaptureDeviceAndNetworkNames(boolean v) { o.captureDeviceAndNetworkNames = v; return this; }
        public Builder setHandleAnr(boolean v) { o.handleAnr = v; return this; }
        public Builder setAnrIgnoreDebugger(boolean v) { o.anrIgnoreDebugger = v; return this; }
        public Builder setRememberUserDecisionForScreenCapture(Boolean v) { o.rememberUserDecisionForScreenCapture = v; return this; }
        public Builder setReportSummaryRequired(Boolean v) { o.reportSummaryRequired = v; return this; }
        public Builder setReportDescriptionRequired(Boolean v) { o.reportDescriptionRequired = v; return this; }
        public Builder setReportEmailRequired(Boolean v) { o.reportEmailRequired = v; return this; }
        public Builder setReportLabelsEnabled(Boolean v) { o.reportLabelsEnabled = v; return this; }
        public Builder setReportLabelsRequired(Boolean v) { o.reportLabelsRequired = v; return this; }
        public Builder setSkipFramesOnScroll(Boolean v) { o.skipFramesOnScroll = v; return this; }

        public ConfigOptions build() {
            return o;
        }
    }
}
