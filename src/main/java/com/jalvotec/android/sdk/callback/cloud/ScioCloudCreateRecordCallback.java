/*
 * Package-private callback that hands back a ScioSpectrum, or an error code and message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.sdk.model.ScioSpectrum;

/**
 * Domain for record callback
 */
interface ScioCloudCreateRecordCallback {
    void onError(int errorCode, String message);
    void onSuccess(ScioSpectrum spectrum);
}
