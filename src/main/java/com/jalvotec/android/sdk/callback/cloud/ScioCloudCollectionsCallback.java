/*
 * Receives a list of ScioCollection on success, or an error code and message on failure.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioCollection;

import java.util.List;

@ScioApi
public interface ScioCloudCollectionsCallback {
    @ScioApi
    void onSuccess(List<ScioCollection> collections);

    @ScioApi
    void onError(int errorCode, String message);
}
