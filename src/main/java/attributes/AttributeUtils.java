/*
 * Measures attribute values and converts them into types that JSON storage accepts. normalizeValue
 * passes JSON-ready values through unchanged and turns non-finite numbers into text and dates into
 * epoch milliseconds. It walks maps, collections and arrays recursively, and any value it cannot
 * convert becomes its string form. getSize counts the UTF-8 bytes of a value's text.
 */
package attributes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public final class AttributeUtils {
    private AttributeUtils() {
    }

    // Size in UTF-8 bytes of the value's text; JSON values are measured as their JSON text.
    public static int getSize(Object value) {
        if (value == null) return 0;
        // Counts bytes, not chars: "é" is one char but two UTF-8 bytes, and null has size 0.
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Makes the value JSON-storable: maps, collections and arrays become JSON recursively, dates
     * become epoch ms and anything else unknown (also NaN or infinite numbers) its text.
     */
    public static Object normalizeValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // org.json rejects NaN and infinite numbers, so these are kept as text such as "NaN";
            // every other Number is returned unchanged.
            return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(value) : value;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        try {
            if (value instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    // Keys are converted to strings, so map keys 1 and "1" collapse into one entry
                    // and the later one in iteration order wins. Null values are stored as
                    // JSONObject.NULL, because putting a plain null would drop the key.
                    json.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : normalizeValue(e.getValue()));
                }
                return json;
            }
            if (value instanceof Collection || value.getClass().isArray()) {
                // Primitive arrays such as int[] cannot be cast to Object[], so toArray boxes them
                // one element at a time through reflection.
                Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : toArray(value);
                JSONArray json = new JSONArray();
                for (Object item : items) {
                    // Null items become JSONObject.NULL, so array positions are kept.
                    json.put(item == null ? JSONObject.NULL : normalizeValue(item));
                }
                return json;
            }
        } catch (Exception ignored) {
            // A failed conversion falls back to the text below.
        }
        return String.valueOf(value);
    }

    private static Object[] toArray(Object array) {
        // Works for both primitive and object arrays; Array.get boxes primitive elements.
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) items[i] = Array.get(array, i);
        return items;
    }
}
