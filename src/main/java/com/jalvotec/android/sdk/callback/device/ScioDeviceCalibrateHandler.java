/*
 * Calibration handler with three outcomes: success, timeout or error, none of which carries data.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceCalibrateHandler extends ITimeout, IError {

    @ScioApi
    @Override
    void onTimeout();

    @ScioApi
    @Override
    void onError();

    @ScioApi
    void onSuccess();
}
