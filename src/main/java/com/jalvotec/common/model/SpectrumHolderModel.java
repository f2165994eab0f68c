/*
 * Pairs a spectrum with an optional record and the color and line width used to draw it,
 * defaulting to blue and width 1.
 */
package com.jalvotec.common.model;

import android.graphics.Color;

public class SpectrumHolderModel {

    private RecordModel record;
    private int color = Color.BLUE;
    private Float[] spectrum;
    private float width = 1;

    public RecordModel getRecord() {
        return record;
    }

    public void setRecord(RecordModel record) {
        this.record = record;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Keeps the given array itself, so later changes made by the caller show through.
     */
    public void setSpectrum(Float[] spectrum) {
        this.spectrum = spectrum;
    }

    /**
     * Boxes each value into a new array, so the holder does not share the caller's array; a null
     * argument throws on the length read.
     */
    public void setSpectrum(float [] spectrum) {
        this.spectrum = new Float[spectrum.length];
        for (int i = 0; i < this.spectrum.length; i++) {
            this.spectrum[i] = spectrum[i];
        }
    }

    public Float[] getSpectrum() {
        return spectrum;
    }

    /**
     * Narrows each double to float in a new array; values beyond float range become infinity.
     */
    public void setSpectrum(double [] spectrum) {
        this.spectrum = new Float[spectrum.length];
        for (int i = 0; i < this.spectrum.length; i++) {
            this.spectrum[i] = (float)spectrum[i];
        }
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public void resetWidth() {
        width = 1;
    }

}
