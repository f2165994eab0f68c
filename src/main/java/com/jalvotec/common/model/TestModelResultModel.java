/*
 * Holds a state string, a ModelsResultModel, a reflectance spectrum with its wavelengths and a
 * collection name, all set and read through plain accessors with no checks or conversion between
 * them.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class TestModelResultModel extends BaseModel {
    private String state;
    private ModelsResultModel modelsResultModel;
    private Float[] spectrumReflectance;
    private WaveLengthModel waveLengths;

    private String internalCollectionName;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ModelsResultModel getModelsResultModel() {
        return modelsResultModel;
    }

    public void setModelsResultModel(ModelsResultModel modelsResultModel) {
        this.modelsResultModel = modelsResultModel;
    }

    public WaveLengthModel getWaveLengths() {
        return waveLengths;
    }

    public void setWaveLengths(WaveLengthModel waveLengths) {
        this.waveLengths = waveLengths;
    }

    /**
     * Returns the same array as getSpectrumReflectance, not a copy, so edits made by the caller
     * change this object.
     */
    public Float[] getSpectrum() {
        return spectrumReflectance;
    }

    public Float[] getSpectrumReflectance() {
        return spectrumReflectance;
    }

    /**
     * Keeps the caller's array itself rather than copying it.
     */
    public void setSpectrumReflectance(Float[] spectrumReflectance) {
        this.spectrumReflectance = spectrumReflectance;
    }

    public void setInternalCollectionName(String internalCollectionName) {
        this.internalCollectionName = internalCollectionName;
    }

    public String getInternalCollectionName() {
        return internalCollectionName;
    }
}
