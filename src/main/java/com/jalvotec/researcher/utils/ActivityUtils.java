/*
 * Picks the scan screen from the rollout config: ExternalLightScanActivity when use_external_light
 * is true, otherwise ScanActivity, which is also chosen when the flag is absent.
 */
package com.jalvotec.researcher.utils;

import com.jalvotec.common.model.RolloutConfigModel;
import com.jalvotec.researcher.activities.ExternalLightScanActivity;
import com.jalvotec.researcher.activities.ScanActivity;

public class ActivityUtils {

    public static Class detectScanActivity(RolloutConfigModel config) {
        boolean useExternalLight = config.get("use_external_light", false);
        return useExternalLight ? ExternalLightScanActivity.class : ScanActivity.class;
    }
}
