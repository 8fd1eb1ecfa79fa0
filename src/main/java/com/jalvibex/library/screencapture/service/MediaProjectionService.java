/*
 * Android service that holds the foreground state a media projection requires. The static
 * factories build one intent per action, and onStartCommand reacts only to START. It then branches
 * on whether ScreenCapture's projection controller already has a permission result. Without one it
 * opens the permission activity; with one it posts an ongoing notification, goes foreground and
 * reports the outcome through ScreenCapture.handleActivityResult. Any other intent, or none,
 * returns at once and leaves the foreground state unchanged.
 */
package com.jalvibex.library.screencapture.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.jalvibex.library.FullscreenChecker;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;

import app.capture.ScreenCapture;
import utils.Logger;

/**
 * The foreground service a media projection needs (VideoMode V2). START asks for the grant when
 * none is held, otherwise goes foreground and lets ScreenCapture start the projection. PAUSE keeps
 * it in the foreground with its grant, so the next start needs neither; STOP is stopService.
 */
public class MediaProjectionService extends Service {

    private static final String TAG = MediaProjectionService.class.getSimpleName();
    private static final String ACTION_START = "com.jalvibex.library.action.PROJECTION_START";
    private static final String ACTION_PAUSE = "com.jalvibex.library.action.PROJECTION_PAUSE";
    private static final String ACTION_STOP = "com.jalvibex.library.action.PROJECTION_STOP";
    /**
     * Reusing one id means a repeated START replaces the notification instead of posting a second
     * one.
     */
    private static final int NOTIFICATION_ID = 0x4a560002;

    public static Intent createStartIntent(@NonNull Context context) {
        return new Intent(context, MediaProjectionService.class).setAction(ACTION_START);
    }

    public static Intent createStopIntent(@NonNull Context context) {
        return new Intent(context, MediaProjectionService.class).setAction(ACTION_STOP);
    }

    public static Intent createPauseIntent(@NonNull Context context) {
        return new Intent(context, MediaProjectionService.class).setAction(ACTION_PAUSE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action other than START skips everything below.
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            ScreenCapture capture = ScreenCapture.getInstance();
            if (!capture.getProjectionController().hasPermissionResult()) {
                // FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to start
                // an activity in; the service does not go foreground on this path.
                startActivity(new Intent(this, RequestPermissionsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                // Success unless startForeground throws; the catch is the only place that changes
                // it.
                int result = RequestPermissionsActivity.MEDIA_PROJECTION_INIT_SUCCESS;
                try {
                    // On API 34 this must come before getMediaProjection, which the MEDIA_PROJECTION_INIT_SUCCESS path calls.
                    Notification notification = FullscreenChecker.newNotification(this)
                            .setContentText(getString(R.string.jalvibex_projection_notification_text))
                            .setOngoing(true)
                            .build();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The overload taking a service type exists from Q on and declares this
                        // service as a media projection one.
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                    } else {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } catch (RuntimeException e) {
                    // startForeground can throw at runtime, for example when the app may not start
                    // a foreground service at that moment. Here the failure is passed on to
                    // ScreenCapture as an unsupported device instead of crashing the service.
                    Logger.error(TAG, "startForeground failed", e);
                    result = RequestPermissionsActivity.MEDIA_PROJECTION_UNSUPPORTED_DEVICE;
                }
                // Called on both outcomes, so ScreenCapture always hears back once a permission
                // result exists.
                capture.handleActivityResult(result, null, false);
            }
        }
        // A projection cannot outlive the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification posted in onStartCommand.
        stopForeground(true);
        super.onDestroy();
    }
}
