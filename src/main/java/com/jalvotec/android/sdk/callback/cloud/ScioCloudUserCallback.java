/*
 * Receives a ScioUser on success, or an error code and message on failure.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioUser;

/**
 * Domain for Scio User callback
 */
@ScioApi
public interface ScioCloudUserCallback {

    @ScioApi
    void onSuccess(ScioUser user);

    @ScioApi
    void onError(int errorCode, String message);
}
