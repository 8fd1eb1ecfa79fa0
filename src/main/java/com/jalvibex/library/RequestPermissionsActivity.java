/*
 * Runs the screen-capture consent dialog and reports its outcome to ScreenCapture as a result
 * code. onCreate either replays a remembered denial, launches the system capture intent, or
 * reports the device as unsupported. onActivityResult stores whether the next request may ask
 * again and forwards the grant together with its data intent. Every path ends in finishWith, which
 * notifies ScreenCapture before finishing.
 */
package com.jalvibex.library;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.jalvibex.library.screencapture.service.MediaProjectionService;

import app.capture.ScreenCapture;
import utils.Logger;

/**
 * Asks the user for screen capture (VideoMode V2) and hands the answer to ScreenCapture. It has no
 * UI of its own and always finishes promptly: its destruction lets a pending start go on.
 */
public class RequestPermissionsActivity extends Activity {

    public static final int MEDIA_PROJECTION_USER_GRANTED = 1000;
    public static final int MEDIA_PROJECTION_USER_DENIED = 1001;
    public static final int MEDIA_PROJECTION_INIT_SUCCESS = 1002;
    public static final int MEDIA_PROJECTION_UNSUPPORTED_DEVICE = 1003;

    private static final String TAG = RequestPermissionsActivity.class.getSimpleName();
    private static final int REQUEST_CAPTURE = 1;

    /**
     * Whether the media projection foreground service can be used: it is declared with type
     * mediaProjection and its permissions are granted. An app opts out by removing either.
     */
    public static boolean isForegroundServiceAllowed() {
        Application app = JalvibexCore.getInstance().getApplication();
        if (app == null) {
            return false;
        }
        try {
            // Read from the manifest; a service that is not declared means not allowed.
            ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, MediaProjectionService.class), 0);
            // The foreground service type exists only from API 29; earlier, the declaration alone
            // is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && (info.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) == 0) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // FOREGROUND_SERVICE must be granted only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && app.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // API 34 adds the per-type media projection permission; below it this check is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || app.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance still waits for the dialog's answer.
        if (savedInstanceState != null) {
            return;
        }
        // A remembered denial stands until resetVideoCapturePermissionDecision(): no dialog.
        if (JalvibexCore.getInstance().getSettings().isRememberUserDecisionForScreenCapture()
                && !JalvibexCore.getInstance().getResourceStore().isVideoCapturePermissionReset()) {
            finishWith(MEDIA_PROJECTION_USER_DENIED, null);
            return;
        }
        try {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (manager == null) {
                // A missing manager ends the same way as a missing dialog: with the unsupported
                // result.
                throw new ActivityNotFoundException("No MediaProjectionManager");
            }
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.error(TAG, "Screen capture cannot be requested", e);
            finishWith(MEDIA_PROJECTION_UNSUPPORTED_DEVICE, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the capture request is handled; results for any other request code are ignored and
        // do not finish the activity.
        if (requestCode == REQUEST_CAPTURE) {
            // A grant needs both RESULT_OK and a data intent, since that intent is what is handed
            // on.
            boolean granted = resultCode == RESULT_OK && data != null;
            // false remembers the denial; a grant asks again next time.
            JalvibexCore.getInstance().getResourceStore().setVideoCapturePermissionReset(granted);
            finishWith(granted ? MEDIA_PROJECTION_USER_GRANTED : MEDIA_PROJECTION_USER_DENIED, data);
        }
    }

    private void finishWith(int result, Intent data) {
        // Runs before finish, so ScreenCapture has the answer before the activity goes away.
        ScreenCapture.getInstance().handleActivityResult(result, data, false);
        finish();
    }
}
