/*
 * Part of the stand-in for the maker's cloud (see CloudStandIn): its JSON writer.
 */
package com.jalvotec.stubs.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Part of the cloud stand-in (see CloudStandIn): writes org.json values as JSON text the way the
 * cloud does, with every floating-point number keeping its decimal point (740.0, not 740);
 * org.json's own toString drops it.
 */
final class JsonText {

    private JsonText() {
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        append(out, value);
        return out.toString();
    }

    private static void append(StringBuilder out, Object value) {
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            out.append('{');
            Iterator<String> keys = object.keys();
            boolean first = true;
            while (keys.hasNext()) {
                String key = keys.next();
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(JSONObject.quote(key)).append(':');
                append(out, object.opt(key));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                append(out, array.opt(i));
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Double.toString(d));
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value.toString());
        } else {
            out.append(JSONObject.quote(value.toString()));
        }
    }
}
