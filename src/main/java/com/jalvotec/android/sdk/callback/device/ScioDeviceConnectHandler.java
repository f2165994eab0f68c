/*
 * Connection handler that has timeout but not IError, so a failed attempt arrives through
 * onConnectFailed.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceConnectHandler extends ITimeout {


    @ScioApi
    @Override
    void onTimeout();

    @ScioApi
    void onConnected();

    @ScioApi
    void onConnectFailed();
}
