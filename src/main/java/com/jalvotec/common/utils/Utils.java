/*
 * Static helpers that collect asset locales, resolve a string resource by name, pack alternating
 * key and value arguments into a Map or JSONObject, and check whether a package is installed.
 */
package com.jalvotec.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static Set <String> getLocales(Context context) {
		Set <String> localesSet = new HashSet <>();
		for (String locale : context.getAssets().getLocales()) {
			// Empty locale entries are dropped.
			if (!locale.isEmpty()) localesSet.add(locale);
		}
		return localesSet;
	}

    public static String getResourceValueByName(Context context, final String name) {
        int resourceId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // A missing string resource gives null rather than an exception, and callers treat that as
        // a missing value.
        if (resourceId == 0) return null;
        return context.getResources().getString(resourceId);
    }

	public static Map<String, String> toMap(String... objects) {
		// No arguments gives the shared immutable empty map, which rejects put.
		if (objects == null || objects.length == 0) return Collections.emptyMap();

		Map<String, String> map = new HashMap<>();
		// Arguments are read as key, value pairs, so their count must be even; a repeated key
		// keeps its last value.
		for (int i = 0; i < objects.length; i += 2) {
			map.put(objects[i], objects[i + 1]);
		}

		return map;
	}

	public static JSONObject toJson(String... objects) {
		JSONObject json = null;

		if (objects == null || objects.length == 0) {
			// Unlike toMap, no arguments gives null rather than an empty object.
			return null;
		}

		json = new JSONObject();

		for (int i = 0; i < objects.length; i += 2) {
			try {
				// A JSONException from put drops that pair, and the loop goes on.
				json.put(objects[i], objects[i + 1]);
			} catch (JSONException e) {
			}
		}

		return json;
	}

	public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
		try {
			// Flags 0 asks only for basic info; NameNotFoundException means the package is absent,
			// and the method returns false.
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return false;
	}
}
