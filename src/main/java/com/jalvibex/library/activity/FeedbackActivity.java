/*
 * Collects one free-text feedback message. The greeting comes from the trace recorder or a bundled
 * default, Cancel just closes, and Send checks the text, passes it to the recorder's addFeedback,
 * thanks the user and closes.
 */
package com.jalvibex.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;

import trace.TraceRecorder;

/**
 * The feedback screen. showFeedbackActivity has already stopped recording and turned background
 * mode on, so the app's next activity start resumes it; this screen does not call the recorder.
 */
public class FeedbackActivity extends Activity {

    private EditText mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.jalvibex_feedback_title);
        setContentView(R.layout.jalvibex_activity_feedback);
        // A null greeting from the recorder falls back to the bundled default string.
        String text = JalvibexCore.getInstance().getTraceRecorder().getDefaultGreeting();
        ((TextView) findViewById(R.id.jalvibex_greeting))
                .setText(text != null ? text : getString(R.string.jalvibex_feedback_greeting_default));
        mMessage = findViewById(R.id.jalvibex_message);
        findViewById(R.id.jalvibex_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.jalvibex_send).setOnClickListener(v -> send());
    }

    private void send() {
        String message = mMessage.getText().toString().trim();
        // Whitespace-only input is empty after trim, so it shows the required-field error and
        // keeps the screen open.
        if (message.isEmpty()) {
            mMessage.setError(getString(R.string.jalvibex_report_error_required));
            return;
        }
        TraceRecorder recorder = JalvibexCore.getInstance().getTraceRecorder();
        recorder.addFeedback(message);
        Toast.makeText(this, R.string.jalvibex_feedback_thanks, Toast.LENGTH_SHORT).show();
        // No result is set; the message has already been handed to the recorder.
        finish();
    }
}
