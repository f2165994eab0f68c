/*
 * Carries a single version string, exposed through a plain getter and setter on a BaseModel
 * subclass.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class ScioVersionModel extends BaseModel {
    private String scioVersion;

    public String getScioVersion() {
        return scioVersion;
    }

    public void setScioVersion(String scioVersion) {
        this.scioVersion = scioVersion;
    }
}
