/*
 * Holds a spectra response: one SampleSpectraModel per sample and the wavelength step read from
 * wl_step. The list is null until set, unlike the lists in SamplesModel and SamplesGroups, which
 * start empty.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class SpectrumsModel extends BaseModel {

    private ArrayList<SampleSpectraModel> _sampleSpectraModels;
    private double _wlStep;

    public ArrayList<SampleSpectraModel> getSampleSpectraModels() {
        return _sampleSpectraModels;
    }

    public void setSampleSpectraModels(ArrayList<SampleSpectraModel> samples) {
        _sampleSpectraModels = samples;
    }

    public double getWlStep() {
        return _wlStep;
    }

    public void setWlStep(double WlStep) {
        _wlStep = WlStep;
    }
}
