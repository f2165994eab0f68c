package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * The server's verdict on a device calibration.
 */
public class DeviceCalibrationModel extends BaseModel {
    /**
     * Defaults to false, so a calibration counts as invalid until the server's answer sets it.
     */
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public void setIsValid(boolean valid) {
        this.valid = valid;
    }
}
