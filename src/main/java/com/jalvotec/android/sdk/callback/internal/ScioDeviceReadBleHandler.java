/*
 * Internal handler for a BLE read that yields one int value, or a timeout or error.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;

public interface ScioDeviceReadBleHandler extends ITimeout, IError {
    @Override
    void onTimeout();

    @Override
    void onError();

    void onSuccess(int data);
}
