/*
 * Pairs an array of wavelengths with an array of reflectance values. The constructor, getters and
 * setters store and return the arrays themselves, so changes made by a caller show through.
 */
package com.jalvotec.android.sdk.model;

public class ScioSpectrum {
    double waveLengths[];
    double reflectance[];

    public ScioSpectrum(double[] waveLengths, double[] reflectance) {
        this.waveLengths = waveLengths;
        this.reflectance = reflectance;
    }

    public double[] getWaveLengths() {
        return waveLengths;
    }

    public void setWaveLengths(double[] waveLengths) {
        this.waveLengths = waveLengths;
    }

    public double[] getReflectance() {
        return reflectance;
    }

    public void setReflectance(double[] reflectance) {
        this.reflectance = reflectance;
    }
}
