/*
 * Internal handler that gets a ScioBleStatus on success, and a timeout or error otherwise.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;
import com.jalvotec.android.sdk.model.ScioBleStatus;

public interface ScioDeviceReadBleStatusHandler extends ITimeout, IError {
    @Override
    void onTimeout();

    @Override
    void onError();

    void onSuccess(ScioBleStatus gattStatus);
}
