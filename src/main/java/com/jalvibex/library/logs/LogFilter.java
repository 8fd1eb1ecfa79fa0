package com.jalvibex.library.logs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * Decides which captured log lines are recorded.
 */
public interface LogFilter {

    /** Returns the message to record (possibly redacted), or null to drop the line. */
    @Nullable
    String filter(@NonNull JalvibexLogLevel level, @NonNull String tag, @NonNull String message);
}
