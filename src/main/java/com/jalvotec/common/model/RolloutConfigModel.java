/*
 * Maps feature names, such as the two constants, to on/off flags. get falls back to the caller's
 * default when a name is missing or mapped to null, while contains reports every stored name,
 * null-valued ones included.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.HashMap;
import java.util.Map;

public class RolloutConfigModel extends BaseModel {
    public static final String ENABLE_EXTERNAL_LIGHT = "use_external_light";
    public static final String ENABLE_BODY_FAT_DEMO_MODE = "enable_bodyfat_demo_mode";

    private Map<String, Boolean> rolloutConfig = new HashMap<String, Boolean>();

    public void add(String name, Boolean config) {
        rolloutConfig.put(name, config);
    }

    public boolean get(String name, boolean defaultValue) {
        Boolean value = rolloutConfig.get(name);
        return value != null ? value : defaultValue;
    }

    public boolean contains(String name) {
        return rolloutConfig.containsKey(name);
    }
}
