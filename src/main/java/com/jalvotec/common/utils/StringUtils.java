/*
 * String helpers for emptiness and numeric checks, and for looking up string resources by a name
 * built at run time.
 */
package com.jalvotec.common.utils;

import android.content.Context;

public class StringUtils {

    public static boolean isEmpty(String value) {
        // True for null, empty or blank text and for the literal words null and NULL; Null or nil
        // count as not empty.
        return value == null || value.equals("") || value.equals("null") || value.equals("NULL") || value.trim().equals("");
    }

    public static String tryGetStringAsKey(Context context, String key) {
        try {
            // Strips spaces, commas and hyphens and upper-cases the rest, so Low-fat, milk becomes
            // LOWFATMILK; if that lookup throws, the _ prefixed name is tried, and failing both
            // the key itself is returned.
            String name = key.replaceAll(" ", "").replaceAll(",", "").replaceAll("-", "").toUpperCase();
            return getString(context, name);
        } catch (Exception e) {
            // try another way
            try {
                return getString(context, "_" + key.replaceAll(" ", "").replaceAll(",", "").replaceAll("-", "").toUpperCase());
            } catch (Exception e2) {
                return key;
            }
        }
    }

    public static String getString(Context context, String name) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(name, "string", packageName);

        // getIdentifier returns 0 when no string of that name exists, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getString(resId);
    }

    public static boolean isNumeric(String str)
    {
        try
        {
            // parseDouble trims surrounding whitespace and accepts forms such as 1e3 or NaN, so
            // those count as numeric.
            Double.parseDouble(str);
        } catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }
}
