/*
 * Tells whether the current process is the app's main one by comparing its name with the
 * application's process name.
 */
package utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;

public final class ChildProcessChecker {
    private ChildProcessChecker() {
    }

    /**
     * True when this process is the app's main one. An unreadable name counts as main, so launch
     * is not blocked.
     */
    public static boolean isMainProcess(Context context) {
        // Application.getProcessName exists from Android P; older versions read the command line
        // from proc.
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : readCmdline();
        if (name == null || name.isEmpty()) {
            return true;
        }
        String main = context.getApplicationInfo().processName;
        // A null processName falls back to the package name.
        return name.equals(main != null ? main : context.getPackageName());
    }

    private static String readCmdline() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            int n = in.read(buf);
            // The name ends at the first zero byte or at the last byte read; a read of -1 gives an
            // empty name, which counts as main.
            int end = 0;
            while (end < n && buf[end] != 0) end++;
            return new String(buf, 0, end, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
