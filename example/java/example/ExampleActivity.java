/*
 * Builds one vertical screen in code, with no layout resource: a greeting, an editable field and a
 * button. The button's click asks the library to show its report dialog. The field is registered
 * as secure only after setContentView, when it is already part of the activity's view tree.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvibex.library.JalvibexInternal;

/** One screen: a greeting, a secure field and a button that opens the report screen. */
public class ExampleActivity extends Activity {
    /**
     * These fields are package-private so the runner in the same package can read where the field
     * and the button sit on screen.
     */
    EditText secret;
    Button report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView hello = new TextView(this);
        hello.setText("Hello from the example app");
        secret = new EditText(this);
        secret.setText("card 4111 1111 1111 1111");
        report = new Button(this);
        report.setText("Report a problem");
        report.setOnClickListener(v -> JalvibexInternal.showReportDialog());
        layout.addView(hello);
        layout.addView(secret);
        layout.addView(report);
        setContentView(layout);
        JalvibexInternal.addSecureView(secret);
    }
}
