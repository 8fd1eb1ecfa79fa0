/*
 * Holds the fields of one issue report and turns them into a JSONObject by reflection. toJson
 * walks public instance fields recursively, so nested types such as Environment, Source and
 * ScreenshotAttrs are written the same way. Enums become their names, and maps and collections
 * become objects and arrays.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.LaunchOptions;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The body of one report (report.json). Field names are the JSON keys; null fields are left out.
 */
public class CreateIssueRequest {
    public String report_id;
    public long created_at;
    public IssueType type;
    public IssueSeverity severity;
    public NoVideoReason no_video_reason;
    public String summary, description, email, build_uuid;
    public List<String> labels;
    public Source source;
    public boolean include_video;
    public CrashInfo crash;
    public Environment environment;
    public JSONObject attributes;
    // present when screenshot.png is among the files
    public ScreenshotAttrs screenshot;
    public List<Map<String, Object>> video;
    public List<String> attachments;
    // every file uploaded before this body
    public List<String> files;

    /**
     * Where a report was started: the trigger, and the caller's stack frame.
     */
    public static class Source implements Serializable {
        /**
         * Fixed at construction, while origin is set afterwards, as SendBundleActivity.send does
         * from an intent extra.
         */
        public final String type;
        public String origin;

        public Source(String type) {
            this.type = type;
        }
    }

    public JSONObject toJson() throws JSONException {
        // The request itself is none of the pass-through types, so it always reaches the
        // reflective branch and the cast holds.
        return (JSONObject) toJson(this);
    }

    // Public instance fields become keys; enums are written by name.
    private static Object toJson(Object value) throws JSONException {
        // Values the JSON library already holds are returned unchanged; returning null here is
        // what lets putOpt drop the key.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray)
            return value;
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        // LaunchOptions is written through its map form, not its fields.
        if (value instanceof LaunchOptions)
            value = ((LaunchOptions) value).toMap();
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a null key becomes the key "null".
                json.putOpt(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Collection)
            value = ((Collection<?>) value).toArray();
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                // put keeps null items as JSON null, unlike the object branches, where putOpt
                // drops them.
                array.put(toJson(item));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        // getFields lists public fields, inherited ones included; private fields are never
        // written.
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            try {
                json.putOpt(field.getName(), toJson(field.get(value)));
            } catch (IllegalAccessException ignored) {
            }
        }
        return json;
    }
}
