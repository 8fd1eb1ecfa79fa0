/*
 * The SDK lifecycle events passed to LifecycleEventListener.onEvent.
 */
package com.jalvibex.library.lifecycle;

public enum LifecycleEventTypes {
    Launched, RelaunchedAfterCrash, BeforeFeedbackShown, BeforeReportShown, Started, Stopped, Paused, Resumed
}
