package com.jalvibex.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.send.SendBundleActivity;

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
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView greeting = new TextView(this);
        String text = JalvibexCore.getInstance().getTraceRecorder().getDefaultGreeting();
        greeting.setText(text != null ? text : getString(R.string.jalvibex_feedback_greeting_default));
        root.addView(greeting);

        mMessage = new EditText(this);
        mMessage.setHint(R.string.jalvibex_feedback_hint);
        mMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mMessage.setMinLines(4);
        root.addView(mMessage);

        LinearLayout buttons = new LinearLayout(this);
        SendBundleActivity.addButton(buttons, R.string.jalvibex_report_cancel, v -> finish());
        SendBundleActivity.addButton(buttons, R.string.jalvibex_report_send, v -> send());
        root.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    private void send() {
        String message = mMessage.getText().toString().trim();
        if (message.isEmpty()) {
            mMessage.setError(getString(R.string.jalvibex_report_error_required));
            return;
        }
        TraceRecorder recorder = JalvibexCore.getInstance().getTraceRecorder();
        recorder.addFeedback(message);
        Toast.makeText(this, R.string.jalvibex_feedback_thanks, Toast.LENGTH_SHORT).show();
        finish();
    }
}
