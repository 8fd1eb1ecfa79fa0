/*
 * A boolean that stays true for a fixed time after a trigger. setChanged opens a one-shot window,
 * update holds the flag while its trigger level lasts and opens the window on release, and
 * hasChanged reads both.
 */
package timing;

/**
 * A flag that stays set for a while after the last change. Written on the main thread and read on
 * capture threads, so every method is synchronized. Wall-clock time, like the capture timestamps.
 */
public class ThrottleTimer {
    public enum Mode {
        /**
         * update(false) holds the flag set; update(true) releases it durationMs later.
         */
        OnFalse
    }

    private final long durationMs;
    private final Mode mode;
    private boolean held;
    private long until;

    public ThrottleTimer(long durationMs, Mode mode) {
        this.durationMs = durationMs;
        this.mode = mode;
    }

    /**
     * true marks a change now, so hasChanged() reads true for durationMs; false clears the flag.
     */
    public synchronized void setChanged(boolean changed) {
        // A deadline of zero is always in the past, so false ends the window at once.
        until = changed ? System.currentTimeMillis() + durationMs : 0;
        if (!changed) {
            held = false;
        }
    }

    public synchronized boolean hasChanged() {
        // The hold wins; otherwise, with durationMs 300 set at 1000, this reads true through 1299.
        return held || System.currentTimeMillis() < until;
    }

    /**
     * Level input: the trigger level holds the flag, the other level starts the trailing window.
     */
    public synchronized void update(boolean value) {
        boolean trigger = mode == Mode.OnFalse ? !value : value;
        if (trigger) {
            held = true;
        } else if (held) {
            held = false;
            until = System.currentTimeMillis() + durationMs;
        }
    }
}
