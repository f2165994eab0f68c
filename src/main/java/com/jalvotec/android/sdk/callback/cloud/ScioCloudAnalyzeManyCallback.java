package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

import java.util.List;

/**
 * Domain for Scio analyze list of spectra callback
 */
@ScioApi
public interface ScioCloudAnalyzeManyCallback {

    /**
     * List counterpart of ScioCloudAnalyzeCallback, used when a list of spectra is analyzed.
     */
    @ScioApi
    void onSuccess(List<ScioModel> models);

    @ScioApi
    void onError(int errorCode, String message);
}
