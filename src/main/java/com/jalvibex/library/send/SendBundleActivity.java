/*
 * Shows the report form prefilled from the launching intent, checks it and hands the outcome to
 * JalvibexInternal. getIntent packs the report source and an optional SendBundleInfo into extras,
 * and onCreate reads them back. On first creation onCreate also takes the capture's screenshot,
 * and it shows the labels and priority fields only when their options are on. Tapping the
 * screenshot opens EditScreenshotActivity, whose result is reloaded from the screenshot store.
 * Send and cancel both set mDone before reporting, so onDestroy flushes the pending report only
 * when the screen finishes without either choice.
 */
package com.jalvibex.library.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.R;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;

import java.util.ArrayList;

/**
 * The report screen. It stops recording when it starts (if the caller has not already), and its
 * choice, sent or discarded, restarts it.
 */
public class SendBundleActivity extends Activity {

    /**
     * Intent extra keys written by getIntent and read back in onCreate and send; the two STATE
     * keys below are instance-state keys used on recreation.
     */
    private static final String EXTRA_SUMMARY = "jalvibex.summary";
    private static final String EXTRA_DESCRIPTION = "jalvibex.description";
    private static final String EXTRA_SEVERITY = "jalvibex.severity";
    private static final String EXTRA_LABELS = "jalvibex.labels";
    private static final String EXTRA_EMAIL = "jalvibex.email";
    private static final String EXTRA_SOURCE_TYPE = "jalvibex.source_type";
    private static final String EXTRA_ORIGIN = "jalvibex.origin";
    private static final String STATE_EDITED = "jalvibex.edited";
    private static final String STATE_SHOT = "jalvibex.shot";
    /**
     * Request code for the screenshot editor, matched in onActivityResult.
     */
    private static final int REQUEST_EDIT = 1;

    private EditText mSummary;
    private EditText mDescription;
    private EditText mEmail;
    private EditText mLabels;
    private Spinner mPriority;
    private ImageView mScreenshotView;
    /**
     * The bitmap shown and sent. It is a copy of the capture at first, the bitmap loaded back from
     * the store after an edit, and the stored file after a recreation.
     */
    private Bitmap mScreenshot;
    /**
     * True once the editor returned RESULT_OK with a loadable bitmap; kept through instance state
     * and sent in ScreenshotAttrs.
     */
    private boolean mEdited;
    /**
     * Set before every finish that has already reported a choice, or that had nothing to report,
     * so onDestroy does not flush a second time.
     */
    private boolean mDone;

    /** An explicit intent with no flags; a caller that is not an Activity adds NEW_TASK. */
    public static Intent getIntent(@NonNull Context context, @Nullable SendBundleInfo sendBundleInfo,
                                   @NonNull CreateIssueRequest.Source source) {
        // Source type and origin are always put, so send can rebuild the Source even when no
        // SendBundleInfo was given.
        Intent intent = new Intent(context, SendBundleActivity.class)
                .putExtra(EXTRA_SOURCE_TYPE, source.type)
                .putExtra(EXTRA_ORIGIN, source.origin);
        // Without info the form extras are absent, and onCreate falls back: email to the core's
        // user email, and severity to the default setting.
        if (sendBundleInfo != null) {
            intent.putExtra(EXTRA_SUMMARY, sendBundleInfo.Summary)
                    .putExtra(EXTRA_DESCRIPTION, sendBundleInfo.Description)
                    .putExtra(EXTRA_SEVERITY, sendBundleInfo.Severity)
                    .putExtra(EXTRA_EMAIL, sendBundleInfo.Email)
                    .putStringArrayListExtra(EXTRA_LABELS, sendBundleInfo.Labels);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first creation notifies JalvibexInternal, so a recreation after rotation or
        // process restore does not count as a second start.
        if (savedInstanceState == null) {
            JalvibexInternal.onSendBundleActivityStarted(this);
        }
        // Not launched: nothing can be sent.
        if (!JalvibexInternal.getLaunched()) {
            // mDone keeps onDestroy from flushing a report that was never started.
            mDone = true;
            finish();
            return;
        }
        JalvibexCore core = JalvibexCore.getInstance();
        if (savedInstanceState == null) {
            // Saved at once and shown as a copy: the capture's cached frame is recycled by the
            // restart after Send.
            Bitmap shot = core.getScreenshot();
            if (shot != null) {
                // The stored copy is what a recreated screen reloads in the else branch below.
                core.getScreenshotStore().saveScreenshot(shot);
                mScreenshot = shot.copy(Bitmap.Config.ARGB_8888, false);
            }
        } else {
            // Recreation rebuilds state from the saved flags; the bitmap comes back from the
            // store, which holds the latest version, edited or not.
            mEdited = savedInstanceState.getBoolean(STATE_EDITED);
            if (savedInstanceState.getBoolean(STATE_SHOT)) {
                mScreenshot = core.getScreenshotStore().loadScreenshot();
            }
        }

        Intent intent = getIntent();
        setTitle(R.string.jalvibex_report_title);
        setContentView(R.layout.jalvibex_activity_send_bundle);
        // field both finds and fills a view; a null extra leaves it empty.
        mSummary = field(R.id.jalvibex_summary, intent.getStringExtra(EXTRA_SUMMARY));
        mDescription = field(R.id.jalvibex_description, intent.getStringExtra(EXTRA_DESCRIPTION));
        String email = intent.getStringExtra(EXTRA_EMAIL);
        // An email extra, even an empty string, wins over the stored user email; only a missing
        // extra falls back.
        mEmail = field(R.id.jalvibex_email, email != null ? email : core.getUserEmail());
        // mLabels stays null when the option is off, and send uses that null to pass the launch
        // labels through unchanged.
        if (option("ReportLabelsEnabled")) {
            ArrayList<String> labels = intent.getStringArrayListExtra(EXTRA_LABELS);
            // The list becomes one comma-separated string, e.g. [ui, crash] shows as "ui, crash",
            // which send splits again.
            mLabels = field(R.id.jalvibex_labels, labels == null ? null : TextUtils.join(", ", labels));
            mLabels.setVisibility(View.VISIBLE);
        }
        // Likewise, mPriority stays null when the selector is off, and send then takes the
        // severity extra.
        if (option("JalvibexReportPrioritySelector")) {
            findViewById(R.id.jalvibex_priority_label).setVisibility(View.VISIBLE);
            mPriority = findViewById(R.id.jalvibex_priority);
            mPriority.setVisibility(View.VISIBLE);
            // Items are the enum constants in declaration order, so a constant's ordinal is its
            // position in the spinner.
            mPriority.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, IssueSeverity.values()));
            IssueSeverity severity = (IssueSeverity) intent.getSerializableExtra(EXTRA_SEVERITY);
            if (severity == null) {
                severity = core.getSettings().getDefaultSeverity();
            }
            // With no extra and no default, the spinner keeps its first item.
            if (severity != null) {
                mPriority.setSelection(severity.ordinal());
            }
        }

        mScreenshotView = findViewById(R.id.jalvibex_screenshot);
        // A null bitmap clears the image, and the view is then hidden.
        mScreenshotView.setImageBitmap(mScreenshot);
        mScreenshotView.setVisibility(mScreenshot == null ? View.GONE : View.VISIBLE);
        // The editor's result arrives in onActivityResult under REQUEST_EDIT.
        mScreenshotView.setOnClickListener(v ->
                startActivityForResult(new Intent(this, EditScreenshotActivity.class), REQUEST_EDIT));
        findViewById(R.id.jalvibex_cancel).setOnClickListener(v -> cancel());
        findViewById(R.id.jalvibex_send).setOnClickListener(v -> send());
    }

    private void send() {
        String summary = text(mSummary);
        String description = text(mDescription);
        String email = text(mEmail);
        // The non-short-circuit & runs every check, so all empty required fields are marked at
        // once, not just the first. Each check fails only if its option is on.
        boolean valid = require(mSummary, summary.isEmpty(), "ReportSummaryRequired")
                & require(mDescription, description.isEmpty(), "ReportDescriptionRequired")
                & require(mEmail, email.isEmpty(), "ReportEmailRequired");
        // The address format is checked even when email is optional, but an empty email passes.
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.jalvibex_report_error_email));
            valid = false;
        }
        // With the labels field hidden, the labels given at launch pass through unchanged,
        // possibly null.
        ArrayList<String> labels = getIntent().getStringArrayListExtra(EXTRA_LABELS);
        if (mLabels != null) {
            labels = new ArrayList<>();
            // Example: " ui, ,crash " is trimmed to "ui, ,crash" and splits into "ui", " " and
            // "crash"; the blank piece is dropped, leaving [ui, crash].
            for (String label : text(mLabels).split(",")) {
                if (!label.trim().isEmpty()) {
                    labels.add(label.trim());
                }
            }
            // An empty list fails only when ReportLabelsRequired is on; otherwise it is sent as an
            // empty list, not null.
            valid &= require(mLabels, labels.isEmpty(), "ReportLabelsRequired");
        }
        if (!valid) {
            return;
        }

        // The spinner's choice wins; otherwise the launch severity is used, which may be null.
        IssueSeverity severity = mPriority != null ? (IssueSeverity) mPriority.getSelectedItem()
                : (IssueSeverity) getIntent().getSerializableExtra(EXTRA_SEVERITY);
        JalvibexCore core = JalvibexCore.getInstance();
        SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(), summary, description, severity, labels);
        info.Email = email;
        // Source is rebuilt from its two string extras, because the intent carries the strings
        // rather than the object.
        info.IssueSource = new CreateIssueRequest.Source(getIntent().getStringExtra(EXTRA_SOURCE_TYPE));
        info.IssueSource.origin = getIntent().getStringExtra(EXTRA_ORIGIN);
        // Nothing else attaches a screenshot on this path: onSendBundleResult sends at once.
        if (mScreenshot != null) {
            info.ScreenshotAttrs = new ScreenshotAttrs(mScreenshot, mEdited);
            // Saved again so the store holds exactly the bitmap whose size and edited flag go into
            // ScreenshotAttrs.
            core.getScreenshotStore().saveScreenshot(mScreenshot);
        }
        // Set before the callback so that finish and onDestroy do not flush the report this call
        // has just handed over.
        mDone = true;
        JalvibexInternal.onSendBundleResult(true, info);
        Toast.makeText(this, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void cancel() {
        mDone = true;
        // A false result carries no info.
        JalvibexInternal.onSendBundleResult(false, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as an explicit cancel, so it reports false instead of leaving through the
        // onDestroy flush.
        cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit, or a load that returns null, keeps the current bitmap and the edited
        // flag.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            Bitmap edited = JalvibexCore.getInstance().getScreenshotStore().loadScreenshot();
            if (edited != null) {
                mScreenshot = edited;
                mEdited = true;
                mScreenshotView.setImageBitmap(edited);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_EDITED, mEdited);
        // Only a flag is saved, not the bitmap; onCreate reloads the bitmap from the screenshot
        // store.
        outState.putBoolean(STATE_SHOT, mScreenshot != null);
    }

    @Override
    protected void onDestroy() {
        // Left without a choice: the pending report is discarded and recording restarts.
        if (isFinishing() && !mDone) {
            // isFinishing is false when the screen is destroyed for a configuration change, so a
            // recreated screen keeps its report pending.
            JalvibexInternal.flushPendingReport();
        }
        super.onDestroy();
    }

    /** A failed check marks the field and blocks sending. */
    private boolean require(EditText field, boolean empty, String option) {
        // A field is marked only when it is empty and its option requires it; an option that reads
        // false makes the field optional.
        if (empty && option(option)) {
            field.setError(getString(R.string.jalvibex_report_error_required));
            return false;
        }
        return true;
    }

    private static boolean option(String key) {
        // Unknown keys read as false, so gated fields stay hidden and optional unless the core
        // enables them.
        return JalvibexCore.getInstance().getBooleanOption(key, false);
    }

    private static String text(EditText field) {
        // Trimmed, so input of only whitespace counts as empty.
        return field.getText().toString().trim();
    }

    private EditText field(int id, @Nullable String value) {
        EditText field = findViewById(id);
        field.setText(value);
        return field;
    }
}
