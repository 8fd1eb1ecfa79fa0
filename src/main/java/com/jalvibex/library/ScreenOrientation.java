/*
 * Names the screen orientation a recording uses, and getCurrent reads it from the context's
 * resource configuration.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.Configuration;

// Mixed is only a session layout; toString() is persisted, so it stays name().
public enum ScreenOrientation {
    Portrait, Landscape, Mixed;

    // From the configuration, the same source as DeviceInfoProvider.getDisplayOrientation.
    public static ScreenOrientation getCurrent(Context ctx) {
        // Any value other than landscape, including undefined, maps to Portrait.
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Landscape : Portrait;
    }
}
