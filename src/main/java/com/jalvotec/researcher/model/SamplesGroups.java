/*
 * Carries the result of a group summary request: the overall sample and scan totals and the list
 * of groups. The list starts empty rather than null, and the setter replaces it with the caller's
 * list.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class SamplesGroups extends BaseModel {

    private int _totalScans;
    private int _totalSamples;
    private ArrayList<SamplesGroup> _samplesGroups = new ArrayList<>();

    public ArrayList<SamplesGroup> getSamplesGroups() {
        return _samplesGroups;
    }

    public void setSamplesGroups(ArrayList<SamplesGroup> samplesGroups) {
        _samplesGroups = samplesGroups;
    }


    public int getTotalSamples() {
        return _totalSamples;
    }

    public void setTotalSamples(int totalSamples) {
        _totalSamples = totalSamples;
    }

    public int getTotalScans() {
        return _totalScans;
    }

    public void setTotalScans(int totalScans) {
        _totalScans = totalScans;
    }
}
