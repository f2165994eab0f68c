/*
 * Scan handler for scans taken under external light, which also gets the dark reading that goes
 * with the main one.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioReading;

@ScioApi
public abstract class ScioDeviceExternalLightScanHandler extends ScioDeviceScanHandler implements ITimeout, IError {

    public abstract void onDarkCompleted();

    /**
     * The inherited single-reading result is made a no-op, so subclasses implement only the
     * two-reading onSuccess and onDarkCompleted.
     */
    @Override
    public void onSuccess(ScioReading reading) { }

    public abstract void onSuccess(ScioReading reading, ScioReading dark);
}
