/*
 * Provides a null-tolerant emptiness check and MessageFormat-based formatting under the device's
 * default locale.
 */
package com.jalvibex.library.util;

import java.text.MessageFormat;
import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // {0}-style placeholders; MessageFormat treats apostrophes as quotes.
    public static String formatWithDefaultLocale(String pattern, Object... args) {
        // A new MessageFormat is built on every call. Numbers in args follow the default locale,
        // e.g. 1234 may come out as "1,234".
        return new MessageFormat(pattern, Locale.getDefault()).format(args);
    }
}
