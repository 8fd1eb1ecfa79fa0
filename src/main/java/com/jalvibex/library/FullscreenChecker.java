/*
 * Posts and removes the ongoing report notification and tells whether an activity's window hides
 * the status bar. showNotification points a PendingIntent at the report screen and posts it under
 * one fixed id, so posting again replaces the notification and hideNotification cancels it by that
 * id. newNotification supplies the channel and icon both here and for the projection service.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

/**
 * The report notification (NotificationBarTrigger): an ongoing notification whose tap opens the
 * report screen, which then stops recording itself (JalvibexInternal.onSendBundleActivityStarted).
 */
public class FullscreenChecker {

    private static final String CHANNEL_ID = "jalvibex_report";
    /**
     * Must differ from every other notification id the app posts, or one notification would
     * replace the other.
     */
    private static final int NOTIFICATION_ID = 0x4a560001;

    public FullscreenChecker() {
    }

    public void showNotification(@Nullable Context context) {
        if (context == null) {
            return;
        }
        // ReportType has no constant for this trigger, so the source type stays null.
        Intent intent = SendBundleActivity.getIntent(context, null, new CreateIssueRequest.Source(null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
        // code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, and apps targeting API 31 or later must
            // state mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification notification = newNotification(context)
                .setContentTitle(context.getString(R.string.jalvibex_notification_title))
                .setContentText(context.getString(R.string.jalvibex_notification_text))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        manager(context).notify(NOTIFICATION_ID, notification);
    }

    public void hideNotification(@Nullable Context context) {
        if (context != null) {
            manager(context).cancel(NOTIFICATION_ID);
        }
    }

    /** False when the activity's window is fullscreen; null or unreadable windows count as not. */
    public static boolean canShowNotification(@Nullable Activity activity) {
        if (activity == null) {
            return true;
        }
        try {
            Window window = activity.getWindow();
            // The legacy FLAG_FULLSCREEN window flag alone is enough to count as fullscreen.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                return false;
            }
            View decor = window.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets = decor.getRootWindowInsets();
                // From API 30 the status-bar inset decides. Insets are null until the view is
                // attached, which counts as able to show.
                return insets == null || insets.isVisible(WindowInsets.Type.statusBars());
            }
            // Older releases check the deprecated system UI flag instead.
            return (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        } catch (RuntimeException e) {
            // Any runtime failure while reading the window answers true.
            return true;
        }
    }

    /**
     * A builder on the library's low-importance channel (created on API 26+; creating it again is a
     * no-op), with a framework icon. Shared with MediaProjectionService.
     */
    @NonNull
    public static Notification.Builder newNotification(@NonNull Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so calling this on
            // every build is harmless.
            manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.jalvibex_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A framework drawable, so no app resource is needed for the icon.
        return builder.setSmallIcon(android.R.drawable.stat_sys_warning);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
