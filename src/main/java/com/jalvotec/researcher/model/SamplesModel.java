/*
 * Carries one page of samples along with the server's total sample and scan counts, and derives
 * attribute column names from the page.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.model.Attribute;

import java.util.ArrayList;
import java.util.List;

public class SamplesModel extends BaseModel {

    private int _totalScans;
    private int _totalSamples;
    private ArrayList<Sample> _samples = new ArrayList<>();

    public ArrayList<Sample> getSamples() {
        return _samples;
    }

    public void setSamples(ArrayList<Sample> samples) {
        _samples = samples;
    }

    public int getTotalScans() {
        return _totalScans;
    }

    public void setTotalScans(int totalScans) {
        _totalScans = totalScans;
    }

    public int getTotalSamples() {
        return _totalSamples;
    }

    public void setTotalSamples(int totalSamples) {
        _totalSamples = totalSamples;
    }

    /**
     * Takes attribute names from the first sample only, in its order; a first sample with origin
     * and batch attributes yields [origin, batch]. An empty page yields an empty list, and names
     * found only on later samples are left out.
     */
    public List<String> getCollectionAttributes() {
        List<String> attributes = new ArrayList<>();

        if (_samples.size() == 0) {
            return attributes;
        }

        Sample firstSample = _samples.get(0);
        List<Attribute> sampleAttributes = firstSample.getAttributes();

        for (Attribute sampleAttribute : sampleAttributes) {
            attributes.add(sampleAttribute.getName());
        }
        return attributes;
    }
}
