/*
 * Loads the saved JSON once at construction and rewrites the whole document after every change.
 * The constructor calls the superclass mutators directly, so loading does not save once per entry;
 * a corrupt or partial document is logged and whatever was read before the failure is kept. Each
 * overriding mutator holds the instance lock across both the change and save(), so the stored text
 * always matches a state the object really had.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.ResourceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import utils.Logger;

/**
 * The live video info. Every change is written to the store, so the next run finds the fragments
 * and the density of this one.
 */
public class PersistentCompositeVideoInfo extends CompositeVideoInfo {
    private static final String TAG = "PersistentVideoInfo";

    /**
     * transient keeps the store out of Java serialization.
     */
    private final transient ResourceStore mStore;

    public PersistentCompositeVideoInfo(ResourceStore store) {
        mStore = store;
        String text = store.getVideoInfoJson();
        if (text == null)
            return;
        try {
            JSONObject json = new JSONObject(text);
            // Density is optional in the saved text; when absent it stays null.
            if (json.has("density"))
                super.setScreenDensity((float) json.getDouble("density"));
            // optInt gives 0 when stride is missing.
            super.setPixelStride(json.optInt("stride"));
            // getJSONObject throws when entries is missing, and the catch below treats that as a
            // failed read.
            JSONObject entries = json.getJSONObject("entries");
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String path = keys.next();
                super.put(path, VideoInfoItem.fromJson(entries.getJSONObject(path)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Logger.error(TAG, "Failed to read saved video info", e);
        }
    }

    @Override
    public synchronized void put(String path, VideoInfoItem item) {
        super.put(path, item);
        save();
    }

    @Override
    public synchronized void clear() {
        super.clear();
        save();
    }

    @Override
    public synchronized void setPixelStride(int value) {
        super.setPixelStride(value);
        save();
    }

    @Override
    public synchronized void setScreenDensity(Float density) {
        super.setScreenDensity(density);
        save();
    }

    /**
     * Only called from the synchronized overrides, so the lock is already held and the reentrant
     * getters see one consistent state.
     */
    private void save() {
        try {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, VideoInfoItem> entry : getEntries()) {
                entries.put(entry.getKey(), entry.getValue().toJson());
            }
            JSONObject json = new JSONObject().put("stride", getPixelStride()).put("entries", entries);
            if (getScreenDensity() != null)
                json.put("density", getScreenDensity().doubleValue());
            mStore.setVideoInfoJson(json.toString());
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to save video info", e);
        }
    }
}
