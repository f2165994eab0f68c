/*
 * Groups a white-reference reading with temperatures taken before and after it; setters fill the
 * fields, and getters derive the average temperature and the timestamp from them.
 */
package com.jalvotec.android.sdk.model;

public class ScioCalibrationReading {
    private float beforeTemperature;
    private float afterTemperature;
    private ScioInternalReading whiteReference;

    public void setBeforeTemperature(float beforeTemperature) {
        this.beforeTemperature = beforeTemperature;
    }

    public void setAfterTemperature(float afterTemperature) {
        this.afterTemperature = afterTemperature;
    }

    public void setWhiteReference(ScioInternalReading whiteReference) {
        this.whiteReference = whiteReference;
    }

    public ScioInternalReading getReading() {
        return whiteReference;
    }

    /**
     * Plain mean: before 30 and after 32 give 31. An unset temperature counts as 0.
     */
    public float getAverageTemperature() {
        return (afterTemperature + beforeTemperature) / 2;
    }

    /**
     * setWhiteReference must be called first; with no reading this throws NullPointerException.
     */
    public long getTimestamp() {
        return whiteReference.getTimestamp();
    }

    public float getAfterTemperature(){
        return this.afterTemperature;
    }
}
