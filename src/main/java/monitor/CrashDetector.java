/*
 * Installs a process-wide default uncaught exception handler on the first setCrashListener call;
 * that handler reports through handleException and then passes the exception to whatever handler
 * was installed before it. handleException can also be called directly for handled exceptions, and
 * a weak set keeps each Throwable from being reported twice.
 */
package monitor;

import com.jalvibex.library.data.CrashInfo;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import utils.Logger;

/**
 * Turns uncaught exceptions into crash reports through the listener, then hands them on to the
 * app's previous default handler.
 */
public class CrashDetector {
    private static final String TAG = "CrashDetector";

    public interface CrashListener {
        void onCrash(CrashInfo crashInfo);
    }

    private volatile CrashListener mListener;
    private boolean mInstalled;
    // The app's handler may forward to onUncaughtException and ours fire too: report once.
    private final Set<Throwable> mReported = Collections.newSetFromMap(new WeakHashMap<>());

    // Installs nothing: this runs inside JalvibexCore's constructor.
    public CrashDetector() {
    }

    public synchronized void setCrashListener(CrashListener listener) {
        mListener = listener;
        // Later calls only swap the listener; the handler is installed once.
        if (mInstalled) return;
        mInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            handleException(thread, ex, false);
            if (previous != null) previous.uncaughtException(thread, ex);
        });
    }

    public void handleException(Thread thread, Throwable ex, boolean handled) {
        CrashListener listener = mListener;
        // Without a listener nothing is reported or remembered, so a later call with the same
        // exception can still report it.
        if (listener == null || ex == null) return;
        synchronized (mReported) {
            // The WeakHashMap drops entries once a Throwable is unreachable, so the set does not
            // grow over a long run.
            if (!mReported.add(ex)) return;
        }
        try {
            CrashInfo info = new CrashInfo(thread, ex, handled, null);
            info.timestamp = System.currentTimeMillis();
            listener.onCrash(info);
        } catch (Throwable t) {
            // The previous handler must still run.
            Logger.error(TAG, "Crash listener failed", t);
        }
    }
}
