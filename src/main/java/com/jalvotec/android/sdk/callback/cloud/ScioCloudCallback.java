/*
 * Signals success with no result, or failure with an error code and message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;

/**
 * Domain for generic cloud callbacks
 */
@ScioApi
public interface ScioCloudCallback {
    @ScioApi
    void onSuccess();

    @ScioApi
    void onError(int errorCode, String message);
}
