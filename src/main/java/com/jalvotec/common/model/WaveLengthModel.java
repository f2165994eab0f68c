package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * The wavelength axis of a spectrum: first wavelength, step between points and number of points.
 */
public class WaveLengthModel extends BaseModel {
    /**
     * The last wavelength is start + steps × (numWl − 1). For example, start 740, steps 1 and
     * numWl 331 end at 1070.
     */
    private int numWl;
    private int start;
    private int steps;

    public int getNumWl() {
        return numWl;
    }

    public void setNumWl(int numWl) {
        this.numWl = numWl;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
