/*
 * Holds the SDK's persistent key-value state behind a lazily created singleton. Getters read the
 * preferences file directly, each with its own fallback when a key is missing. All writes pass
 * through four synchronized put helpers that compare with the stored value first. getOrCreateId
 * fills the three device ids on first read. clean() prunes every key outside KEPT in one commit.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The SDK's small persistent state, in one SharedPreferences file. Writes use commit(), because
 * the crash listener writes just before the process dies, and skip values already stored, because
 * screen capture sets its flags on every frame.
 */
public class ResourceStore {
    /**
     * These strings are the stored key names; changing one orphans the value already saved under
     * the old name on existing installs.
     */
    private static final String APP_TOKENS = "AppTokens", DEVICE_ID = "DeviceId", DEVICE_ID2 = "DeviceId2",
            DEVICE_ID3 = "DeviceId3", HAS_LAST_FRAME = "HaveScreenshot", SINGLE_FRAME = "SingleFrame",
            ORIENTATION = "Orientation", USER_EMAIL = "UserEmail", ATTRIBUTES = "Attributes",
            STORAGE_VERSION = "StorageVersion", VERSION = "Version", COUNTER = "Counter",
            RESTART_REQUIRED = "RestartRequired", STOPPED = "Stopped", STOP_PENDING = "StopPending",
            LAST_PAUSE_TIME = "LastPauseTime", BACKGROUND_RECORDING = "BackgroundRecording",
            CRASHED = "Crashed", APP_LAUNCH_CRASH = "AppLaunchCrash",
            LAST_RECORDED_TIMESTAMP = "LastRecordedTimestamp", CRASH_TIME = "CrashTime",
            CRASH_FRAME_BUFFER_ID = "CrashFrameBufferId",
            VIDEO_CAPTURE_PERMISSION_RESET = "VideoCapturePermissionReset", VIDEO_INFO = "VideoInfo";

    // What clean() keeps: the identity of this install and what the app set.
    private static final List<String> KEPT = Arrays.asList(
            VERSION, DEVICE_ID, DEVICE_ID2, DEVICE_ID3, USER_EMAIL, ATTRIBUTES, APP_TOKENS);

    /**
     * Created once by getInstance and then shared by every caller.
     */
    private static ResourceStore instance;

    private final SharedPreferences mPrefs;

    private ResourceStore(Context context) {
        // The application context keeps the singleton from holding on to whatever Activity or
        // Service was passed in.
        mPrefs = context.getApplicationContext().getSharedPreferences("jalvibex_store", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot build two instances; only the first call's context
     * is used, and later ones are ignored.
     */
    public static synchronized ResourceStore getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceStore(context);
        }
        return instance;
    }

    /**
     * Returns a new list parsed from a stored JSON array, so a stored ["a","b"] gives a and b;
     * null when nothing is stored or the text does not parse.
     */
    public List<String> getAppTokens() {
        String text = mPrefs.getString(APP_TOKENS, null);
        if (text == null)
            return null;
        try {
            JSONArray array = new JSONArray(text);
            List<String> tokens = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                tokens.add(array.getString(i));
            }
            return tokens;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setAppTokens(List<String> tokens) {
        // A null list is passed on as null, which clears the key.
        putString(APP_TOKENS, tokens == null ? null : new JSONArray(tokens).toString());
    }

    public synchronized String getDeviceId() {
        return getOrCreateId(DEVICE_ID);
    }

    public synchronized String getDeviceId2() {
        return getOrCreateId(DEVICE_ID2);
    }

    public synchronized String getDeviceId3() {
        return getOrCreateId(DEVICE_ID3);
    }

    /**
     * Not synchronized itself: the synchronized getDeviceId methods make the read, the new UUID
     * and the write one step, so two threads cannot store different ids. Once stored, an id also
     * survives clean(), because all three are in KEPT.
     */
    private String getOrCreateId(String key) {
        String id = mPrefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(key, id);
        }
        return id;
    }

    public boolean hasLastFrame() {
        return mPrefs.getBoolean(HAS_LAST_FRAME, false);
    }

    public void setHasLastFrame(boolean value) {
        putBoolean(HAS_LAST_FRAME, value);
    }

    public boolean isSingleFrame() {
        return mPrefs.getBoolean(SINGLE_FRAME, false);
    }

    public void setSingleFrame(boolean value) {
        putBoolean(SINGLE_FRAME, value);
    }

    public int getOrientation() {
        // 0 until an orientation is stored.
        return mPrefs.getInt(ORIENTATION, 0);
    }

    public void setOrientation(int orientation) {
        putInt(ORIENTATION, orientation);
    }

    public String getUserEmail() {
        return mPrefs.getString(USER_EMAIL, null);
    }

    public void setUserEmail(String email) {
        putString(USER_EMAIL, email);
    }

    /**
     * A fresh object on every call, since callers change it before storing it back.
     */
    public JSONObject getAttributes() {
        // null when nothing is stored or the stored text is not a JSON object.
        String text = mPrefs.getString(ATTRIBUTES, null);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setAttributes(JSONObject attributes) {
        putString(ATTRIBUTES, attributes == null ? null : attributes.toString());
    }

    public void clearAttributes() {
        putString(ATTRIBUTES, null);
    }

    public int getStorageVersion() {
        return mPrefs.getInt(STORAGE_VERSION, 0);
    }

    public String getVersion() {
        return mPrefs.getString(VERSION, null);
    }

    public void setVersion(String version) {
        putString(VERSION, version);
    }

    public void setCounter(int value) {
        putInt(COUNTER, value);
    }

    /**
     * Drops the recording and report state; keeps the install identity and what the app set.
     */
    public synchronized void clean() {
        // Collects every removal on one editor so the prune lands in a single commit. For example
        // Crashed and VideoInfo go while DeviceId and Attributes stay. VideoCapturePermissionReset
        // is removed as well, so isVideoCapturePermissionReset reads true again afterwards.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (!KEPT.contains(key)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public boolean isRestartRequired() {
        return mPrefs.getBoolean(RESTART_REQUIRED, false);
    }

    public boolean isStopped() {
        return mPrefs.getBoolean(STOPPED, false);
    }

    public void setStopped(boolean value) {
        putBoolean(STOPPED, value);
    }

    public void setStopPending(boolean value) {
        putBoolean(STOP_PENDING, value);
    }

    public Long getLastPauseTime() {
        // null when no pause time is stored, so a stored 0 and no value stay distinct.
        return mPrefs.contains(LAST_PAUSE_TIME) ? mPrefs.getLong(LAST_PAUSE_TIME, 0) : null;
    }

    public void setLastPauseTime(long time) {
        putLong(LAST_PAUSE_TIME, time);
    }

    public synchronized void clearLastPauseTime() {
        // Removes the key directly rather than through putLong, which can only store a value.
        mPrefs.edit().remove(LAST_PAUSE_TIME).commit();
    }

    public boolean getBackgroundRecording(boolean defaultValue) {
        // Unlike the other flags, the fallback here comes from the caller.
        return mPrefs.getBoolean(BACKGROUND_RECORDING, defaultValue);
    }

    public void setBackgroundRecording(boolean value) {
        putBoolean(BACKGROUND_RECORDING, value);
    }

    public boolean isCrashed() {
        return mPrefs.getBoolean(CRASHED, false);
    }

    public void setCrashed(boolean value) {
        putBoolean(CRASHED, value);
    }

    public boolean isAppLaunchCrash() {
        return mPrefs.getBoolean(APP_LAUNCH_CRASH, false);
    }

    public void setAppLaunchCrash(boolean value) {
        putBoolean(APP_LAUNCH_CRASH, value);
    }

    public void setLastRecordedTimestamp(long timestamp) {
        putLong(LAST_RECORDED_TIMESTAMP, timestamp);
    }

    public void setCrashTime(long time) {
        putLong(CRASH_TIME, time);
    }

    public void setCrashFrameBufferId(int frameBufferId) {
        putInt(CRASH_FRAME_BUFFER_ID, frameBufferId);
    }

    public void setVideoCapturePermissionReset(boolean value) {
        putBoolean(VIDEO_CAPTURE_PERMISSION_RESET, value);
    }

    // false while a screen-capture denial is remembered.
    public boolean isVideoCapturePermissionReset() {
        // Defaults to true, so a fresh install, or the state after clean(), counts as reset.
        return mPrefs.getBoolean(VIDEO_CAPTURE_PERMISSION_RESET, true);
    }

    /**
     * The saved state of PersistentCompositeVideoInfo.
     */
    public String getVideoInfoJson() {
        return mPrefs.getString(VIDEO_INFO, null);
    }

    public void setVideoInfoJson(String json) {
        putString(VIDEO_INFO, json);
    }

    private synchronized void putBoolean(String key, boolean value) {
        // The contains check is needed because the getter's default can equal the new value.
        // Without it, storing false on a missing key would see getBoolean return false, skip the
        // write and leave the key absent.
        if (!mPrefs.contains(key) || mPrefs.getBoolean(key, false) != value)
            mPrefs.edit().putBoolean(key, value).commit();
    }

    private synchronized void putInt(String key, int value) {
        // Same reasoning for ints: storing 0 on a missing key would otherwise be skipped.
        if (!mPrefs.contains(key) || mPrefs.getInt(key, 0) != value)
            mPrefs.edit().putInt(key, value).commit();
    }

    private synchronized void putLong(String key, long value) {
        // Same reasoning for longs: storing 0 on a missing key would otherwise be skipped.
        if (!mPrefs.contains(key) || mPrefs.getLong(key, 0) != value)
            mPrefs.edit().putLong(key, value).commit();
    }

    // null removes the key
    private synchronized void putString(String key, String value) {
        // The null default lets Objects.equals cover both sides. Writing null on a missing key
        // commits nothing, and a value equal to the stored one skips the commit.
        if (!Objects.equals(mPrefs.getString(key, null), value))
            mPrefs.edit().putString(key, value).commit();
    }
}
