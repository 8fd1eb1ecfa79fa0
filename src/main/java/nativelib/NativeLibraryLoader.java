/*
 * Loads native libraries by name through System.loadLibrary, falling back to the absolute path in
 * the app's nativeLibraryDir, and publishes each result in a volatile flag for other threads.
 * Failures are logged and never thrown.
 */
package nativelib;

import android.content.Context;

import utils.Logger;

/**
 * Loads the SDK's native libraries: "jalvibex" (video), and the NDK crash interceptor when asked.
 */
public final class NativeLibraryLoader {
    private static final String TAG = "NativeLibraryLoader";

    public static volatile boolean mainLibLoaded;
    public static volatile boolean ndkInterceptLoaded;

    private NativeLibraryLoader() {
    }

    public static void load(Context context, boolean loadNdkIntercept) {
        mainLibLoaded = load(context, "jalvibex");
        // ndkInterceptLoaded is left unchanged when the interceptor is not asked for.
        if (loadNdkIntercept) ndkInterceptLoaded = load(context, "jalvibex-ndk-intercept");
    }

    private static boolean load(Context context, String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            // Some installs do not extract to the linker's path; the app's library folder still has it.
            try {
                // The file name follows the lib<name>.so convention, e.g. libjalvibex.so.
                System.load(context.getApplicationInfo().nativeLibraryDir + "/lib" + name + ".so");
                return true;
            } catch (Throwable t) {
                // The warning carries the first error's message, not the fallback's.
                Logger.warn(TAG, "Cannot load lib" + name + ".so: " + e.getMessage());
            }
        } catch (Throwable t) {
            Logger.warn(TAG, "Cannot load lib" + name + ".so: " + t);
        }
        return false;
    }
}
