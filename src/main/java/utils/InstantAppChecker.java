/*
 * Reports whether the app runs as an instant app; hasRestrictedAccess gives the same answer under
 * a name that states what follows from it.
 */
package utils;

import android.content.Context;
import android.os.Build;

public final class InstantAppChecker {
    private InstantAppChecker() {
    }

    public static boolean isInstantApp(Context context) {
        // The API level is tested first, so PackageManager.isInstantApp, added in API 26, is never
        // called on older devices, which always get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }

    // Instant apps may not read SD card, battery or network-name data.
    public static boolean hasRestrictedAccess(Context context) {
        return isInstantApp(context);
    }
}
