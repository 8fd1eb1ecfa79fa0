/*
 * Callback for the app's first live activity; the bundle is null on a fresh start.
 */
package com.jalvibex.library.data;

import android.os.Bundle;

import androidx.annotation.Nullable;

public interface AppLifecycleListener {

    /** Called when an activity is created while no other activity of the app is alive. */
    void onFirstActivityCreated(@Nullable Bundle savedInstanceState);
}
