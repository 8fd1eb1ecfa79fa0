/*
 * Launches the library when the process's application is created. It passes a token and options:
 * log capture on, shake reporting on, and a server URL read from a system property that must
 * already be set.
 */
package example;

import android.app.Application;

import com.jalvibex.library.JalvibexInternal;

import java.util.HashMap;

/** The example app: launches the library with the server URL the runner hands it. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HashMap<String, Object> options = new HashMap<>();
        options.put("ServerUrl", System.getProperty("example.serverUrl"));
        options.put("CaptureLogs", true);
        options.put("ShakeToReport", true);
        JalvibexInternal.launch(this, "example-app-token", options);
    }
}
