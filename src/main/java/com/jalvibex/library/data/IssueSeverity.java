/*
 * Report severities in rising order, each with a numeric code from 0 to 3.
 */
package com.jalvibex.library.data;

public enum IssueSeverity {
    Low(0), Medium(1), High(2), Blocker(3);

    private final int value;

    IssueSeverity(int value) {
        this.value = value;
    }

    // Null for an unknown code, so the caller uses its default.
    public static IssueSeverity fromIntValue(int value) {
        // A linear scan over the codes: 2 gives High, 7 gives null.
        for (IssueSeverity s : values()) {
            if (s.value == value) return s;
        }
        return null;
    }
}
