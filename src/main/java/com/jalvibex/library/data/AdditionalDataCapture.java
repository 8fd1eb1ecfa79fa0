/*
 * Declares the single hook through which the host app adds its own key-value data to each capture,
 * given the activity being captured.
 */
package com.jalvibex.library.data;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Implemented by the app to add its own data to each view hierarchy capture. Called once per
 * capture on the main thread; a non-null result is stored under "additional_data".
 */
public interface AdditionalDataCapture {

    @Nullable
    Map<String, Object> captureAdditionalData(@NonNull Activity activity);
}
