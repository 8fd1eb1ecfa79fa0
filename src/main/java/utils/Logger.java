/*
 * Wraps android.util.Log so that output depends on the static debugEnabled flag. The debugOnly
 * overloads decide through on(), while warn, error and the Throwable form of log test the flag
 * directly and print only when it is set.
 */
package utils;

import android.util.Log;

/**
 * The SDK's internal diagnostic log. It stays silent unless the "debug" init option is on, since
 * user-facing messages already go out through android.util.Log.
 */
public final class Logger {
    /**
     * Volatile so a change made by the init code on one thread is seen by logging calls on any
     * other thread without locking.
     */
    public static volatile boolean debugEnabled = false;

    private Logger() {
    }

    // Every caller passes debugOnly = true; false would print whatever the flag says.
    private static boolean on(boolean debugOnly) {
        // Worked cases: flag off with debugOnly true gives false and nothing prints; flag on gives
        // true whatever debugOnly is.
        return debugEnabled || !debugOnly;
    }

    public static void log(String tag, String message, boolean debugOnly) {
        // Prints at debug level, exactly like the three-argument debug.
        debug(tag, message, debugOnly);
    }

    public static void log(String tag, String message, Throwable tr) {
        // Unlike the debugOnly overloads, this one has no switch: it prints only while the flag is
        // set.
        if (debugEnabled) Log.d(tag, message, tr);
    }

    public static void debug(String tag, String message) {
        debug(tag, message, true);
    }

    public static void debug(String tag, String message, boolean debugOnly) {
        if (on(debugOnly)) Log.d(tag, message);
    }

    public static void info(String tag, String message, boolean debugOnly) {
        if (on(debugOnly)) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (debugEnabled) Log.w(tag, message);
    }

    // tr may be null or an Error such as OutOfMemoryError.
    public static void error(String tag, String message, Throwable tr) {
        if (debugEnabled) Log.e(tag, message, tr);
    }
}
