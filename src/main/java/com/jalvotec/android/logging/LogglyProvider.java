/*
 * Formats failures as JSON and writes them through Timber at error level under one fixed tag.
 * logException records the exception class, message, full stack trace and an optional string map.
 * logError records a numeric code, a message and the same optional map. Both methods use
 * toJSONObject to turn the map into a nested object, and both hand the finished JSON text to e().
 */
package com.jalvotec.android.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LogglyProvider {

    public static final String LOGGLY_TOKEN = "YOUR_LOGGLY_TOKEN";
    protected static final String TAG = "android-scio-sdk";


    public static void e(final String msg) {
        // Timber.tag applies to the next log call only, so it must run directly before Timber.e
        // each time.
        Timber.tag(TAG);
        Timber.e(msg);
    }

    public static void logException(Exception e, Map additionalInfo) {

        JSONObject log = new JSONObject();
        try {
            StringWriter errors = new StringWriter();
            // printStackTrace into a StringWriter captures the full trace, including causes, as
            // one string.
            e.printStackTrace(new PrintWriter(errors));

            String stackTrace = errors.toString();

            // A null map gives a null value, and putting null into an org.json object removes the
            // key, so additional_info is then simply absent.
            log.put("additional_info", toJSONObject(additionalInfo));
            log.put("exception_type", e.getClass());
            log.put("message", e.getMessage());
            log.put("stack_trace", stackTrace);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        e(log.toString());

    }

    public static void logError(int errorCode, String message, Map additionalInfo) {

        JSONObject log = new JSONObject();

        try {
            log.put("error_code", errorCode);
            log.put("message", message);
            log.put("additional_info", toJSONObject(additionalInfo));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        e(log.toString());
    }

    /**
     * A null map returns null instead of an empty object. A JSONException is rethrown unchecked,
     * so callers need not declare it.
     */
    static JSONObject toJSONObject(Map<String, String> map) {
        if (map == null) return null;
        try {
            JSONObject jsonObject = new JSONObject();

            Set<String> keys = map.keySet();
            for (String key : keys) {
                jsonObject.put(key, map.get(key));
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
