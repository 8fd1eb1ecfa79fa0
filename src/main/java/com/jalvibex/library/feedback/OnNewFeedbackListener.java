/*
 * Callback through which the app receives each feedback message.
 */
package com.jalvibex.library.feedback;

import androidx.annotation.NonNull;

public interface OnNewFeedbackListener {

    /** Called on the main thread for each feedback message sent from the feedback screen. */
    void onNewFeedback(@NonNull String message);
}
