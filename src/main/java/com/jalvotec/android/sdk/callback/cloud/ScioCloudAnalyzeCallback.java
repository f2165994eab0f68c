/*
 * Receives the result of one analysis: a ScioModel on success, or an error code and message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

/**
 * Domain for Scio analyze callback
 */
@ScioApi
public interface ScioCloudAnalyzeCallback {

    @ScioApi
    void onSuccess(ScioModel model);

    @ScioApi
    void onError(int errorCode, String message);
}
