package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;

/**
 * Represents the scio sensor built into the android phone itself.
 */
@ScioApi
public class ScioSensor {
    private ScioPhoneInternalDevice scioPhoneInternalDevice;

    @ScioApi
    public ScioSensor(Context context) {
        scioPhoneInternalDevice = new ScioPhoneInternalDevice(context);
    }

    /**
     * Perform a scan (sample).
     * The process is async.
     * @param handler is the callback method that will be called on success or failure.
     */
    @ScioApi
    public void scan(ScioDeviceScanHandler handler) {
        if (scioPhoneInternalDevice.isExists()) {
            scioPhoneInternalDevice.scan(handler);
        } else {
            handler.onError();
        }
    }

    /**
     * Calibrate the device.
     * The process is async.
     * @param handler is the callback method that will be called on success or failure.
     * @see #isCalibrationNeeded()
     */
    @ScioApi
    public void calibrate(ScioDeviceCalibrateHandler handler) {
        // Calls calibrate only when the phone service is reachable; otherwise onError is called
        // synchronously.
        if (scioPhoneInternalDevice.isExists()) {
            scioPhoneInternalDevice.calibrate(handler);
        } else {
            handler.onError();
        }
    }

    /**
     * Check if the internal direct device needs to be calibrate or not.
     * Returns false if the device is not available.
     */
    @ScioApi
    public boolean isCalibrationNeeded() {
        // The existence check short-circuits first, so an absent device reports false and not
        // "needed".
        return scioPhoneInternalDevice.isExists() &&
                scioPhoneInternalDevice.isCalibrationNeeded() != CalibrateStatus.NO_NEED;
    }

    /**
     * Returns the scio device ID or null if the device is not available.
     */
    @ScioApi
    public String getId() {
        // When the service is absent, null is returned without reading any id cached in
        // preferences.
        if (scioPhoneInternalDevice.isExists()) {
            return scioPhoneInternalDevice.getId();
        }

        return null;
    }
}
