package com.jalvibex.library.events;

// Codes equal the android.util.Log priorities.
public enum JalvibexLogLevel {
    Verbose(2), Debug(3), Info(4), Warning(5), Error(6);

    private final int value;

    JalvibexLogLevel(int value) {
        this.value = value;
    }

    public static JalvibexLogLevel fromIntValue(int value) {
        for (JalvibexLogLevel l : values()) {
            if (l.value == value) return l;
        }
        return null;
    }
}
