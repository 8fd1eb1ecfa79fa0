/*
 * Decides whether an activity counts as secure: either its window has FLAG_SECURE set, or
 * JalvibexInternal.isSecureActivity accepts its full or simple class name.
 */
package secure;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexInternal;

/**
 * A FLAG_SECURE window shows as black in a screen projection, so recording it is pointless; an
 * activity the app named with addSecureActivity must not be recorded at all.
 */
public final class SecureActivityChecker {
    private SecureActivityChecker() {
    }

    public static boolean isSecure(@Nullable Activity activity) {
        Window window = activity == null ? null : activity.getWindow();
        // A null activity, or one without a window, is never secure, even if its name is listed.
        // The window flag is checked before the names.
        return window != null
                && ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0
                || JalvibexInternal.isSecureActivity(activity.getClass().getName())
                || JalvibexInternal.isSecureActivity(activity.getClass().getSimpleName()));
    }
}
