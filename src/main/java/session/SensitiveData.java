/*
 * Holds a process-wide set of registered strings and rewrites JSON so that each of them is
 * replaced by a placeholder. redact walks objects and arrays recursively and writes each cleaned
 * value back into the same container. It then returns the result, which the caller must use when
 * the input is a bare string.
 */
package session;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

/**
 * Values (carrier and network names) that must not leave the device when the app turned off
 * CaptureDeviceAndNetworkNames. Whatever writes reports passes its JSON through redact.
 */
public final class SensitiveData {
    private static final String REDACTED = "<redacted>";

    /**
     * A copy-on-write set, so register and redact may run on different threads. Duplicates are
     * stored once, and null or empty strings are never stored.
     */
    private static final Set<String> sValues = new CopyOnWriteArraySet<>();

    private SensitiveData() {
    }

    public static void register(@Nullable String value) {
        if (value != null && !value.isEmpty()) {
            sValues.add(value);
        }
    }

    /**
     * Replaces every registered value in the string values of a JSON tree, in place, where it stands
     * as a name and not inside a word or number (ids and file names stay valid); keys and numbers stay.
     */
    @Nullable
    public static Object redact(@Nullable Object json) throws JSONException {
        if (json instanceof String) {
            for (String value : sValues) {
                // Example: with "Net" registered, "Net-5" becomes "<redacted>-5", while "Network"
                // stays as it is because a letter follows the match.
                json = ((String) json).replaceAll("(?<![\\p{L}\\p{N}])" + Pattern.quote(value) + "(?![\\p{L}\\p{N}])", REDACTED);
            }
        } else if (json instanceof JSONObject) {
            JSONArray keys = ((JSONObject) json).names();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                ((JSONObject) json).put(keys.getString(i), redact(((JSONObject) json).opt(keys.getString(i))));
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                ((JSONArray) json).put(i, redact(((JSONArray) json).opt(i)));
            }
        }
        // Numbers, booleans, null and other types come back unchanged.
        return json;
    }
}
