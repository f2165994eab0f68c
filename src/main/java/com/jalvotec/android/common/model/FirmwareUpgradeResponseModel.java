/*
 * Model carrying one flag telling whether a firmware update finished, set through
 * setUpdateCompleted.
 */
package com.jalvotec.android.common.model;

public class FirmwareUpgradeResponseModel extends BaseModel {
    boolean isUpdateCompleted;

    public boolean isUpdateCompleted() {
        return isUpdateCompleted;
    }

    public void setUpdateCompleted(boolean isUpdateCompleted) {
        this.isUpdateCompleted = isUpdateCompleted;
    }
}
