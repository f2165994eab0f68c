/*
 * Battery request handler: onSuccess gets a ScioBattery, and any other outcome arrives through
 * onTimeout or onError.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioBattery;

@ScioApi
public interface ScioDeviceBatteryHandler extends ITimeout, IError {

    @ScioApi
    @Override
    void onTimeout();

    @ScioApi
    @Override
    void onError();

    @ScioApi
    void onSuccess(ScioBattery scioBattery);
}
