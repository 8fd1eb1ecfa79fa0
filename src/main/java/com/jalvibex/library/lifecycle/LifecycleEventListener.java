/*
 * A single-method callback for SDK lifecycle changes, one LifecycleEventTypes value per call.
 */
package com.jalvibex.library.lifecycle;

import androidx.annotation.NonNull;

/**
 * Told about the SDK's lifecycle (launched, started, stopped, paused, ...), on the thread that
 * caused the event.
 */
public interface LifecycleEventListener {
    void onEvent(@NonNull LifecycleEventTypes type);
}
