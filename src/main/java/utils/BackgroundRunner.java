/*
 * Every helper goes through getHandler, which creates the thread on first use under the class
 * lock.
 */
package utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One lazily started background thread. Tasks run one after another, which the stop path relies
 * on when it runs inline on this thread.
 */
public final class BackgroundRunner {
    private static Handler sHandler;

    private BackgroundRunner() {
    }

    public static synchronized Handler getHandler() {
        // The synchronized check makes concurrent first calls share one thread; the thread is
        // never quit.
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("JalvibexBackground");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    public static void post(Runnable task) {
        getHandler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMs) {
        getHandler().postDelayed(task, delayMs);
    }

    public static boolean isCurrentThread() {
        // True only for code running on the runner's own looper; calling it starts the thread if
        // needed.
        return Looper.myLooper() == getHandler().getLooper();
    }
}
