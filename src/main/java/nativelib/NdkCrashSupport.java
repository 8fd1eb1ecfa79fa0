/*
 * Reports, once, whether a marker file left in the app's files directory shows a native crash in
 * the previous run.
 */
package nativelib;

import android.app.Application;
import android.util.Log;

import com.jalvibex.library.JalvibexCore;

import java.io.File;

/**
 * Native crashes of the previous run, as marked by the NDK crash interceptor library.
 */
public final class NdkCrashSupport {
    // Left by the interceptor when a native crash kills the process.
    private static final String MARKER = "jalvibex/ndk_crash";

    private NdkCrashSupport() {
    }

    public static boolean detectPreviousCrash(boolean ndkCrashReportActive, String logTag) {
        if (!ndkCrashReportActive) return false;
        Application app = JalvibexCore.getInstance().getApplication();
        File marker = app == null ? null : new File(app.getFilesDir(), MARKER);
        // Deleting the marker is also the check: delete succeeds only when the file existed, so
        // the same crash is reported once.
        if (marker == null || !marker.delete()) return false;
        Log.w(logTag, "The app crashed in native code during the previous run");
        return true;
    }
}
