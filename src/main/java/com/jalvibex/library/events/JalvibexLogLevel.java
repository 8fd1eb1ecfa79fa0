/*
 * Log levels the SDK understands, the five from VERBOSE to ERROR.
 */
package com.jalvibex.library.events;

import android.util.Log;

// Codes equal the android.util.Log priorities.
public enum JalvibexLogLevel {
    Verbose(Log.VERBOSE), Debug(Log.DEBUG), Info(Log.INFO), Warning(Log.WARN), Error(Log.ERROR);

    private final int value;

    JalvibexLogLevel(int value) {
        this.value = value;
    }

    /**
     * ASSERT and any other code give null, since only these five are matched.
     */
    public static JalvibexLogLevel fromIntValue(int value) {
        for (JalvibexLogLevel l : values()) {
            if (l.value == value) return l;
        }
        return null;
    }
}
