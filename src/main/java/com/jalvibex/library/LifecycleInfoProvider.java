package com.jalvibex.library;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * What the recorder and the capture engines need to know about the app's activities. The engines
 * ask from capture threads, so implementations must be thread-safe.
 */
public interface LifecycleInfoProvider {

    /** True while the top started activity is one of JalvibexCore.ACTIVITY_CLASSES. */
    boolean isInternalUiShown();

    /** True while the current activity is on the secure-activity list. */
    boolean isCaptureBlocked();

    /**
     * Puts the creation time of every live activity, keyed by ObjectUtils.getInstanceKey. Times
     * increase strictly with creation order, since windows are stacked by them.
     */
    void fillActivityTimestamps(@NonNull Map<String, Long> out);

    /** The foreground activity whose windows are captured, or null when none is started. */
    @Nullable
    Activity getCurrentActivity();
}
