/*
 * Receives a list of ScioModel on success, or an error code and message on failure.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

import java.util.List;

/**
 * Domain for Scio models callback
 */
@ScioApi
public interface ScioCloudModelsCallback {

    @ScioApi
    void onSuccess(List<ScioModel> models);

    @ScioApi
    void onError(int errorCode, String message);
}
