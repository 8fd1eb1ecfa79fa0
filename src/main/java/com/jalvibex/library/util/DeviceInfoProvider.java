/*
 * Answers device, display, storage, battery, network and app questions for capture and report
 * building. Frame geometry is the core: getFrameSize, getFrameMargin and getScaleFactor all start
 * from the cached real display size. They then apply the video quality cap, an optional forced
 * frame size and the session layout read from the manifest. The display snapshot is re-read when
 * the configuration orientation differs from the one it was taken in. The layout and GPU string
 * are read once, the density baseline is saved on first use, and the other getters query system
 * services on each call, falling back to null, 0 or -1.
 */
package com.jalvibex.library.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.RequiresApi;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.VideoRecorderConfig;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoQuality;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.capture.CaptureMode;
import common.PixelSize;

/**
 * Device, display and app facts. Not final: tests inject a subclass through
 * JalvibexCore.setDeviceInfo. Read from the main thread, the capture handler and
 * BackgroundRunner, so the cached values are volatile.
 */
public class DeviceInfoProvider {
    /**
     * Bytes per megabyte, for the MB conversions and the disk thresholds.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Pixel size of the real display at the time of a snapshot; width and height swap with
     * rotation.
     */
    public static final class DisplaySize {
        public final int width;
        public final int height;

        private DisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * applyVideoQuality replaces null with Default, so the switch in getScaleFactor never sees
     * null.
     */
    private volatile VideoQuality mQuality = VideoQuality.Default;
    /**
     * Used only in Video mode; the other modes ignore it.
     */
    private volatile PixelSize mForcedSize;
    /**
     * Cached layout, null until the first getScreenOrientation call.
     */
    private volatile ScreenOrientation mLayout;
    /**
     * The display snapshot and the orientation it was taken in, compared on every getDisplaySize.
     */
    private volatile DisplaySize mDisplay;
    private volatile int mDisplayOrientation;
    /**
     * Baseline for isScreenDensityChanged, null until first saved.
     */
    private volatile Float mSavedDensity;
    private volatile String mGpu;
    /**
     * A separate flag, so that a null GPU result is cached too and the EGL probe is not retried on
     * each call.
     */
    private volatile boolean mGpuRead;

    public DeviceInfoProvider() {
    }

    public void applyVideoQuality(Context ctx, VideoQuality quality) {
        mQuality = quality != null ? quality : VideoQuality.Default;
    }

    // The Unity V4 frame size; null or a size that is not positive clears it.
    public void setForcedFrameSize(PixelSize size) {
        // For example, a 0x720 size is rejected, and the computed frame size stays in use.
        mForcedSize = size != null && size.getWidth() > 0 && size.getHeight() > 0 ? size : null;
    }

    /**
     * The Video frame follows the session layout: portrait or landscape screen size, or for a
     * Mixed session a square of the long side, in which the screen sits between margins.
     */
    public PixelSize getFrameSize(Context ctx, CaptureMode mode) {
        // Read once into a local, so a concurrent setForcedFrameSize cannot change it between the
        // check and the return.
        PixelSize forced = mForcedSize;
        // A forced size bypasses scaling and layout entirely.
        if (mode == CaptureMode.Video && forced != null) return forced;
        DisplaySize d = getDisplaySize(ctx);
        float scale = getScaleFactor(ctx, mode);
        // Example: a 1080x2400 screen at Default quality with no VideoScale gives scale 2400/960 =
        // 2.5, so w = even(432) = 432 and h = even(960) = 960.
        int w = even(d.width / scale);
        int h = even(d.height / scale);
        // Non-Video modes keep the display's current orientation as measured.
        if (mode != CaptureMode.Video) return new PixelSize(w, h);
        int shortSide = Math.min(w, h);
        int longSide = Math.max(w, h);
        // Continuing the example, Portrait gives 432x960, Landscape 960x432, and Mixed a 960x960
        // square.
        switch (getScreenOrientation(ctx)) {
            case Portrait: return new PixelSize(shortSide, longSide);
            case Landscape: return new PixelSize(longSide, shortSide);
            default: return new PixelSize(longSide, longSide);
        }
    }

    // Padding on each side of the screen image: columns in portrait, rows in landscape.
    public int getFrameMargin(Context ctx, CaptureMode mode) {
        // No margin unless the frame is the Mixed square computed from the display; a forced size
        // or a fixed layout fills the whole frame.
        if (mode != CaptureMode.Video || mForcedSize != null
                || getScreenOrientation(ctx) != ScreenOrientation.Mixed) {
            return 0;
        }
        DisplaySize d = getDisplaySize(ctx);
        float scale = getScaleFactor(ctx, mode);
        // For the 432x960 example the margin is (960 - 432) / 2 = 264 on each side.
        return (even(Math.max(d.width, d.height) / scale) - even(Math.min(d.width, d.height) / scale)) / 2;
    }

    // Screen pixels per frame pixel; the long frame side is capped by the quality.
    public float getScaleFactor(Context ctx, CaptureMode mode) {
        DisplaySize d = getDisplaySize(ctx);
        float longSide = Math.max(d.width, d.height);
        PixelSize forced = mForcedSize;
        if (mode == CaptureMode.Video && forced != null) {
            // The forced long side sets the ratio, e.g. a 2400 px screen and a forced 1200x540
            // frame give 2.
            return longSide / Math.max(forced.getWidth(), forced.getHeight());
        }
        int maxSide;
        // Default, and any quality not listed, caps the long side at 960.
        switch (mQuality) {
            case Low: maxSide = 640; break;
            case Medium: maxSide = 1280; break;
            case High: maxSide = 1920; break;
            default: maxSide = 960;
        }
        // VideoScale below 1 shrinks the frame further; the engines then draw with a filter.
        VideoRecorderConfig recorder = JalvibexCore.getInstance().getVideoRecorder();
        float videoScale = recorder == null ? 1f : recorder.getScaleFactor();
        // max with 1 never upscales: an 800 px long side under a 960 cap gives 1. A scale of 2.5
        // with VideoScale 0.5 becomes 5, halving each side, while a VideoScale of 0, 1 or more
        // leaves it unchanged.
        return Math.max(1f, longSide / maxSide) / (videoScale > 0 && videoScale < 1 ? videoScale : 1f);
    }

    private static int even(float v) {
        // Clears the lowest bit to make the value even, with 2 as the floor, e.g. 433.9 gives 432
        // and 1.5 gives 2.
        return Math.max(2, (int) v & ~1);
    }

    /**
     * The session layout, read once: Portrait or Landscape when every app activity is locked to
     * that family, otherwise Mixed.
     */
    public ScreenOrientation getScreenOrientation(Context ctx) {
        // After the first read the result never changes for this instance.
        if (mLayout == null) mLayout = readLayout(ctx);
        return mLayout;
    }

    private static ScreenOrientation readLayout(Context ctx) {
        ScreenOrientation result = null;
        try {
            ActivityInfo[] activities = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            outer:
            for (ActivityInfo a : activities) {
                // The library's own screens follow the app.
                for (Class<?> own : JalvibexCore.ACTIVITY_CLASSES) {
                    // Library screens are skipped, so their own orientation cannot make the
                    // session Mixed.
                    if (own.getName().equals(a.name)) continue outer;
                }
                ScreenOrientation o = family(a.screenOrientation);
                // One unlocked activity, or one locked to the other family, makes the session
                // Mixed; portrait plus reversePortrait stays Portrait.
                if (o == null || (result != null && result != o)) return ScreenOrientation.Mixed;
                result = o;
            }
        } catch (Exception e) {
            return ScreenOrientation.Mixed;
        }
        // If only library activities were seen, result stays null, which also means Mixed.
        return result != null ? result : ScreenOrientation.Mixed;
    }

    /**
     * Unspecified, sensor, user and other free orientations give null, which readLayout treats as
     * unlocked.
     */
    private static ScreenOrientation family(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return ScreenOrientation.Portrait;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return ScreenOrientation.Landscape;
            default:
                return null;
        }
    }

    private static Display defaultDisplay(Context ctx) {
        return ((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
    }

    public float getRefreshRate(Context ctx) {
        return defaultDisplay(ctx).getRefreshRate();
    }

    // Real display size in px; re-read when the orientation changed since the cached snapshot.
    public DisplaySize getDisplaySize(Context ctx) {
        DisplaySize d = mDisplay;
        // Re-reads when nothing is cached or the configuration orientation differs from the
        // snapshot's, so after a rotation width and height come back swapped.
        return d == null || getDisplayOrientation(ctx) != mDisplayOrientation ? readDisplay(ctx) : d;
    }

    private DisplaySize readDisplay(Context ctx) {
        Point p = new Point();
        // getRealSize gives the full display without subtracting system decorations.
        defaultDisplay(ctx).getRealSize(p);
        mDisplayOrientation = getDisplayOrientation(ctx);
        return mDisplay = new DisplaySize(p.x, p.y);
    }

    // A Configuration.ORIENTATION_* value, from the same source as ScreenOrientation.getCurrent.
    public int getDisplayOrientation(Context ctx) {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    // Called per submitted frame, so it only re-reads on an orientation change.
    public void updateDisplayMetrics() {
        Application app = JalvibexCore.getInstance().getApplication();
        // Without an application context nothing is refreshed.
        if (app != null) getDisplaySize(app);
    }

    public void refresh(Context ctx) {
        // Forces a new display snapshot even without an orientation change, and sets the density
        // baseline only if none exists yet.
        readDisplay(ctx);
        if (mSavedDensity == null) saveScreenDensity(ctx);
    }

    public float getScreenDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    // The first call without a baseline saves one and reports no change.
    public boolean isScreenDensityChanged(Context ctx) {
        Float saved = mSavedDensity;
        if (saved == null) {
            saveScreenDensity(ctx);
            return false;
        }
        // The saved Float is unboxed and compared exactly.
        return saved != getScreenDensity(ctx);
    }

    public void saveScreenDensity(Context ctx) {
        mSavedDensity = getScreenDensity(ctx);
    }

    public int getScreenDensityDpi(Context ctx) {
        return ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public float getScreenScale(Context ctx) {
        // Always the Video-mode factor, so a forced frame size applies here.
        return getScaleFactor(ctx, CaptureMode.Video);
    }

    // Measured where the SDK writes: the app's files directory.
    private static File dataDir() {
        Application app = JalvibexCore.getInstance().getApplication();
        File dir = app != null ? app.getFilesDir() : null;
        // Falls back to the system data directory when no application or files directory is
        // available.
        return dir != null ? dir : android.os.Environment.getDataDirectory();
    }

    public DiskMemoryLevel getDiskMemoryLevel() {
        long free = getDiskFree();
        // Under 10 MB is Critical and under 100 MB is Low, e.g. 50 MB free gives Low.
        return free < 10 * MB ? DiskMemoryLevel.Critical : free < 100 * MB ? DiskMemoryLevel.Low : DiskMemoryLevel.Normal;
    }

    public long getDiskFree() {
        return dataDir().getUsableSpace();
    }

    public long getDiskTotal() {
        return dataDir().getTotalSpace();
    }

    private static File sdCard() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
                ? android.os.Environment.getExternalStorageDirectory() : null;
    }

    public long getSdCardFree() {
        File sd = sdCard();
        // 0 when external storage is not mounted, which cannot be told apart from a full card.
        return sd == null ? 0 : sd.getUsableSpace();
    }

    public long getSdCardTotal() {
        File sd = sdCard();
        return sd == null ? 0 : sd.getTotalSpace();
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context ctx) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, MemoryInfo keeps its defaults, which read as 0 MB.
        if (am != null) am.getMemoryInfo(info);
        return info;
    }

    // MB; 0 means unavailable.
    public int getSystemMemoryTotal(Context ctx) {
        // Whole MB, rounded down, e.g. 3,900,000,000 bytes gives 3719.
        return (int) (memoryInfo(ctx).totalMem / MB);
    }

    public int getSystemMemoryFree(Context ctx) {
        return (int) (memoryInfo(ctx).availMem / MB);
    }

    public int getAppMemoryTotal(Context ctx) {
        // The heap limit for this process, not its current use.
        return (int) (Runtime.getRuntime().maxMemory() / MB);
    }

    public boolean isRooted() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            // An su binary in any listed directory counts as rooted; failing that, a test-keys
            // build tag does.
            if (new File(dir + "su").exists()) return true;
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            // Flags 0 ask only for the basic package fields, which include the version name and
            // code.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAppVersion(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        // Null when the package cannot be found.
        return info == null ? null : info.versionName;
    }

    public long getAppBuild(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        if (info == null) return 0;
        // From API 28 the full long version code is used; older versions read the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    // Percent, or -1 when unknown.
    public int getBatteryLevel(Context ctx) {
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        int level = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Negative property values and a missing service both become -1.
        return level < 0 ? -1 : level;
    }

    public boolean isCharging(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            return bm != null && bm.isCharging();
        }
        // Before API 23 the sticky battery broadcast is read by registering a null receiver, which
        // returns the last intent without registering anything; a full battery counts as charging.
        Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    // The Wi-Fi SSID, or null when not on Wi-Fi, not readable or not permitted.
    public String getNetworkName(Context ctx) {
        // Without either permission the result is null and no system service is queried.
        if (ctx.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
                || ctx.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            NetworkInfo network = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) return null;
            String ssid = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
            // The placeholder the system reports for an unreadable SSID becomes null, and the
            // quote marks around a readable name are stripped.
            return ssid == null || ssid.equals("<unknown ssid>") ? null : ssid.replace("\"", "");
        } catch (Exception e) {
            return null;
        }
    }

    public String getCarrierName(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public String getDeviceName(Context ctx) {
        // The device name setting is read only from API 25; before that, or when it is unset,
        // Build.MODEL is used.
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                ? Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DEVICE_NAME) : null;
        return name != null ? name : Build.MODEL;
    }

    // GL_RENDERER, read once through a 1x1 pbuffer context; null on failure.
    public String getGpuInfo() {
        if (!mGpuRead) {
            mGpu = readGpu();
            mGpuRead = true;
        }
        return mGpu;
    }

    private static String readGpu() {
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Both version numbers land in one array, major at index 0 and minor at index 1.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null;
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] attrs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            // Asks for one ES 2 config that supports pbuffers; if none is found the result is
            // null.
            if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0) || count[0] == 0) return null;
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // A current context is needed before glGetString returns anything.
            EGL14.eglMakeCurrent(display, surface, surface, context);
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            // The probe context is detached and destroyed so that it does not stay current on the
            // calling thread.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            return renderer;
        } catch (Throwable e) {
            return null;
        }
    }

    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    @RequiresApi(Build.VERSION_CODES.N)
    public static String[] getChosenLocales() {
        LocaleList locales = LocaleList.getDefault();
        String[] tags = new String[locales.size()];
        // Language tags in the user's preference order, e.g. en-US then de-DE.
        for (int i = 0; i < tags.length; i++) tags[i] = locales.get(i).toLanguageTag();
        return tags;
    }

    // The managed-configuration bundle as a map, or null when empty.
    public static Map<String, Object> getMdmConfig(Context ctx) {
        try {
            RestrictionsManager rm = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
            Map<String, Object> map = rm == null ? null : toMap(rm.getApplicationRestrictions());
            // An empty restriction bundle is reported as null, the same as a missing one.
            return map == null || map.isEmpty() ? null : map;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> toMap(Bundle bundle) {
        if (bundle == null) return null;
        Map<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested bundles become nested maps, so the JSON writer can turn them into objects;
            // other values are kept as they are.
            map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
        }
        return map;
    }

    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The nearest density bucket at or above densityDpi.
    public static String getDensityDpiName(DisplayMetrics m) {
        int[] dpis = {DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_TV,
                DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH};
        String[] names = {"ldpi", "mdpi", "tvdpi", "hdpi", "xhdpi", "xxhdpi"};
        for (int i = 0; i < dpis.length; i++) {
            // Picks the first bucket at or above densityDpi, e.g. 400 dpi gives xxhdpi (480) and
            // 500 gives xxxhdpi.
            if (m.densityDpi <= dpis[i]) return names[i];
        }
        return "xxxhdpi";
    }

    public static boolean isHuaweiDevice() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
