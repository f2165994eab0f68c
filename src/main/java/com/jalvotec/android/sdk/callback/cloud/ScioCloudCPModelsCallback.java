/*
 * Receives the result of a CP model request: a list of ScioCPModel on success, or an error code
 * and message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioCPModel;

import java.util.List;

/**
 * Domain for Scio models callback
 */
@ScioApi
public interface ScioCloudCPModelsCallback {

    @ScioApi
    void onSuccess(List<ScioCPModel> models);

    @ScioApi
    void onError(int errorCode, String message);
}
