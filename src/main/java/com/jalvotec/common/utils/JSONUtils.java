package com.jalvotec.common.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON arrays/objects and plain Java arrays and maps.
 */
public class JSONUtils {

    public static String[] toStringArr(JSONArray array) throws JSONException {
        String[] res = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Throws JSONException at the first element that cannot be read as text, and no
            // partial array is returned.
            res[i] = array.getString(i);
        }
        return res;
    }

    public static Float[] toFloatArr(JSONArray array) throws JSONException {
        Float[] res = new Float[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // getDouble also accepts numeric strings. Narrowing to float keeps about 7 significant
            // digits, so 0.1234567891 becomes 0.12345679.
            res[i] = (float) array.getDouble(i);
        }
        return res;
    }

    public static JSONObject toJSONObject(Map<String, String> map) {
        return new JSONObject(map);
    }

    /**
     * Values may be anything JSONObject wraps (JSONArray, JSONObject, maps, collections, numbers,
     * booleans, strings); a null value is sent as JSON null.
     */
    public static JSONObject toJSONObject2(Map<String, Object> map) {
        return new JSONObject(map);
    }
}
