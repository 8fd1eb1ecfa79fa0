/*
 * Process-wide singleton that forwards lifecycle event types to one replaceable listener. Any
 * thread may set the listener or dispatch. Each dispatch reads the volatile field once, so a
 * listener swapped during a call only takes effect from the next event.
 */
package dispatch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

import utils.Logger;

/**
 * Hands lifecycle events to the app's listener.
 */
public final class LifecycleEventDispatcher {
    private static final String TAG = "LifecycleEventDispatcher";
    private static final LifecycleEventDispatcher INSTANCE = new LifecycleEventDispatcher();

    /**
     * Null means events are dropped.
     */
    private volatile LifecycleEventListener mListener;

    public static LifecycleEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void setListener(@Nullable LifecycleEventListener listener) {
        mListener = listener;
    }

    // Synchronous on the caller's thread: the "Before..." events must arrive before the screen
    // starts.
    public void dispatch(@NonNull LifecycleEventTypes type) {
        LifecycleEventListener listener = mListener;
        if (listener == null) return;
        // Exceptions from the listener are logged and swallowed, so they don't propagate into the
        // caller. Errors that are not Exceptions still propagate.
        try {
            listener.onEvent(type);
        } catch (Exception e) {
            Logger.error(TAG, "Lifecycle listener failed on " + type, e);
        }
    }
}
