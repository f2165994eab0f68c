/*
 * Internal handler that gets the temperature as a long, or a timeout or error.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;

public interface ScioDeviceTemperatureHandler extends ITimeout, IError {
    @Override
    void onTimeout();

    @Override
    void onError();

    void onSuccess(long temperature);
}
