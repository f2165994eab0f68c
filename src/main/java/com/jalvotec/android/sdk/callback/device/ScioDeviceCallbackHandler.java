/*
 * Generic device handler for commands that report success, timeout or error without data.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceCallbackHandler extends ITimeout, IError {

    @ScioApi
    @Override
    void onTimeout();

    @ScioApi
    @Override
    void onError();

    @ScioApi
    void onSuccess();
}
