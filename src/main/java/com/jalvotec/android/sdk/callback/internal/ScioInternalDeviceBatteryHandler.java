/*
 * Internal battery handler whose success gives a ScioInternalBattery, a different type from the
 * public ScioBattery.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;
import com.jalvotec.android.sdk.model.ScioInternalBattery;

public interface ScioInternalDeviceBatteryHandler extends ITimeout, IError {

    @Override
    void onTimeout();

    @Override
    void onError();

    void onSuccess(final ScioInternalBattery scioBattery);
}
