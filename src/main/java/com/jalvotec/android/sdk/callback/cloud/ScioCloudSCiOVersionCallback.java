/*
 * Receives a version string on success, or an error code and message on failure.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;

/**
 * Domain for SCiO Version callback
 */
@ScioApi
public interface ScioCloudSCiOVersionCallback {
    @ScioApi
    void onSuccess(String version);

    @ScioApi
    void onError(int errorCode, String message);
}
