/*
 * Runs logcat as a child process in threadtime format and reads its output on a daemon thread,
 * parsing each line and passing the app's own lines at or above the configured level through the
 * optional LogFilter into the core logger. start and stop are synchronized and share mProcess: the
 * reader keeps forwarding only while mProcess still points at the process it was started for. The
 * minimum level is read from the options at each start.
 */
package logcapture;

import android.os.Build;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.logs.LogFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tracking.TraceEventSource;
import utils.Logger;

/**
 * While recording, follows the app's own log through logcat and records each line from the
 * LogLevel option's level up, after the app's LogFilter.
 */
public final class LogCapturer implements TraceEventSource {
    private static final String TAG = "LogCapturer";
    // logcat -v threadtime: "MM-DD HH:MM:SS.mmm  PID  TID L TAG     : message"
    private static final Pattern LINE = Pattern.compile(
            "^\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+\\s+(\\d+)\\s+\\d+\\s+([VDIWEFA])\\s(.*?)\\s*: (.*)$");

    private static LogCapturer sInstance;

    // A test may swap the command for its own source of threadtime lines.
    String[] command = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? new String[]{"logcat", "-v", "threadtime", "-T", "1", "--pid=" + android.os.Process.myPid()}
            : new String[]{"logcat", "-v", "threadtime", "-T", "1"};

    private volatile LogFilter mFilter;
    private volatile Process mProcess;
    private volatile JalvibexLogLevel mLevel = JalvibexLogLevel.Verbose;
    /**
     * Makes a missing logcat be warned about once per instance.
     */
    private boolean mWarned;

    // setLogFilter may come before launch.
    public static synchronized LogCapturer getInstance() {
        if (sInstance == null) sInstance = new LogCapturer();
        return sInstance;
    }

    public void setFilter(@Nullable LogFilter filter) {
        mFilter = filter;
    }

    @Override
    public synchronized void start() {
        // CaptureLogs off (a relaunch can turn it off): a capture left running by a stop that came
        // while recording was starting ends here, and onLine drops its lines until then.
        if (!JalvibexCore.getInstance().getSettings().isLogCaptureEnabled()) {
            stop();
            return;
        }
        // Already running: a second start keeps the existing process.
        if (mProcess != null) return;
        mLevel = JalvibexCore.getInstance().getLogLevelOption("LogLevel", JalvibexLogLevel.Verbose);
        final Process process;
        try {
            // stderr is merged into the same stream, so logcat's error text reaches onLine too,
            // where it fails the pattern.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            // No logcat here: capture stays off.
            if (!mWarned) Logger.warn(TAG, "Cannot start logcat: " + e.getMessage());
            mWarned = true;
            return;
        }
        mProcess = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null && mProcess == process) onLine(line);
            } catch (IOException e) {
                // The process was destroyed.
            }
        }, "jalvibex-logcat");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public synchronized void stop() {
        if (mProcess == null) return;
        mProcess.destroy();
        mProcess = null;
    }

    void onLine(String line) {
        if (!JalvibexCore.getInstance().getSettings().isLogCaptureEnabled()) return;
        Matcher m = LINE.matcher(line);
        // Lines of other processes are skipped where logcat cannot select by pid.
        if (!m.matches() || Integer.parseInt(m.group(1)) != android.os.Process.myPid()) return;
        JalvibexLogLevel level;
        switch (m.group(2).charAt(0)) {
            case 'V': level = JalvibexLogLevel.Verbose; break;
            case 'D': level = JalvibexLogLevel.Debug; break;
            case 'I': level = JalvibexLogLevel.Info; break;
            case 'W': level = JalvibexLogLevel.Warning; break;
            // 'E', 'F' and 'A' all map to Error.
            default: level = JalvibexLogLevel.Error;
        }
        JalvibexLogLevel min = mLevel;
        // Compares by JalvibexLogLevel declaration order; lines ordered before the minimum are
        // dropped, and a null minimum keeps every line.
        if (min != null && level.compareTo(min) < 0) return;
        String tag = m.group(3);
        String message = m.group(4);
        LogFilter filter = mFilter;
        if (filter != null) {
            try {
                // A filter that throws or returns null drops the line; otherwise its returned text
                // replaces the message.
                message = filter.filter(level, tag, message);
            } catch (Exception e) {
                return;
            }
            if (message == null) return;
        }
        JalvibexCore.getInstance().getLogger().log(tag + ": " + message, level);
    }
}
