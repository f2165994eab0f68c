/*
 * Wraps the list of scans from a sample response; the list is null until setScans is called.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.List;

public class Scans extends BaseModel {

    private List<Scan> _scans;

    public List<Scan> getScans() {
        return _scans;
    }

    public void setScans(List<Scan> _scans) {
        this._scans = _scans;
    }
}
