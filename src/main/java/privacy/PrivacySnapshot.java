/*
 * A read-only view of privacy state that SessionManager implements and the skip strategies receive
 * in shouldSkip. Each strategy compares now with one of these timestamps or flags to decide
 * whether a frame is skipped.
 */
package privacy;

/**
 * The state the skip strategies read. Main-thread listeners write it and the strategies read it
 * on ScreenCapture's handler thread, so every member answers from cached values. Times are
 * System.currentTimeMillis(), 0 when the change never happened.
 */
public interface PrivacySnapshot {
    /** True when any secure element is registered. */
    boolean isActive();

    /** True when a secure element has no known position yet, or moved in the 150 ms before now. */
    boolean isUnsettled(long now);

    /** True while the soft keyboard is shown and a secure view holds the input focus. */
    boolean isKeyboardOverSecure();

    /** When isKeyboardOverSecure last changed. */
    long getKeyboardTime();

    /**
     * The last time a hooked view tree reported a scroll.
     */
    long getScrollTime();

    /** The last time a watched window gained or lost focus (a dialog or system window over it). */
    long getFocusChangeTime();

    /** The last time a watched window was attached or detached. */
    long getWindowChangeTime();

    /**
     * When an activity was last started.
     */
    long getActivityStartTime();
}
