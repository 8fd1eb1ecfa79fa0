package secure;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

/**
 * A FLAG_SECURE window shows as black in a screen projection, so recording it is pointless.
 */
public final class SecureActivityChecker {
    private SecureActivityChecker() {
    }

    public static boolean isSecure(@Nullable Activity activity) {
        Window window = activity == null ? null : activity.getWindow();
        return window != null
                && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
