/*
 * Holds the serial numbers of a device and of two accessories, its cover and its solid holder, as
 * three independent strings. No value is checked or normalized, so null and empty strings are
 * stored and returned as given.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class DeviceAccessoriesModel extends BaseModel {

    private String coverSerialNumber;
    private String deviceSerialNumber;
    private String solidHolderSerialNumber;

    public String getCoverSerialNumber() {
        return coverSerialNumber;
    }

    public void setCoverSerialNumber(String coverSerialNumber) {
        this.coverSerialNumber = coverSerialNumber;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getSolidHolderSerialNumber() {
        return solidHolderSerialNumber;
    }

    public void setSolidHolderSerialNumber(String solidHolderSerialNumber) {
        this.solidHolderSerialNumber = solidHolderSerialNumber;
    }
}
