/*
 * Base scan handler: a reading on success, timeout, error or a request to calibrate, plus an
 * optional light-off notice.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioReading;

@ScioApi
public abstract class ScioDeviceScanHandler implements ITimeout, IError {

    @ScioApi
    public abstract void onSuccess(ScioReading reading);

    @Override
    @ScioApi
    public abstract void onTimeout();

    @Override
    @ScioApi
    public abstract void onError();

    @ScioApi
    public abstract void onNeedCalibrate();

    /**
     * Left empty, so subclasses override it only if they need the notice.
     */
    public void onLightOff() { /* Empty */ }
}
