/*
 * Keeps device settings as five string-keyed maps, one per value type: int, boolean, float, long
 * and String. Each getter returns its live map, so callers read and fill settings in place.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.HashMap;
import java.util.Map;

public class DeviceConfigModel extends BaseModel {
    /**
     * These fields are package-private, so code in this package can also reach the maps directly.
     */
    Map<String, Integer> intVals = new HashMap<>();
    Map<String, Boolean> booleanVals = new HashMap<>();
    Map<String, Float> floatVals = new HashMap<>();
    Map<String, Long> longVals = new HashMap<>();
    Map<String, String> stringVals = new HashMap<>();

    public Map<String, Integer> getIntVals() {
        return intVals;
    }

    public Map<String, Boolean> getBooleanVals() {
        return booleanVals;
    }

    public Map<String, Float> getFloatVals() {
        return floatVals;
    }

    public Map<String, Long> getLongVals() {
        return longVals;
    }

    public Map<String, String> getStringVals() {
        return stringVals;
    }
}
