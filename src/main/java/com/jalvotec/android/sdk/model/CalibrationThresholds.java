package com.jalvotec.android.sdk.model;

/**
 * When a device needs a new calibration: after a number of scans, after a time, or after a change
 * of temperature since the last white reference. A value of zero or less turns its check off.
 */
public class CalibrationThresholds {
    private int scans;
    private int batch;
    /**
     * Minutes as received from the cloud; milliseconds once read back from the device preferences.
     */
    private int time;
    private float temperature;
    /**
     * When the thresholds were stored, in milliseconds since the epoch.
     */
    private long updateTime;

    public int getScans() {
        return scans;
    }

    public void setScans(int scans) {
        this.scans = scans;
    }

    public int getBatch() {
        return batch;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public int getTime() {
        return time;
    }

    /**
     * The unit depends on the source. For example, 60 from the cloud means 60 minutes, which is
     * stored back as 3,600,000 ms. An int holds about 2,147,483,647 ms, so more than 35,791
     * minutes cannot be converted.
     */
    public void setTime(int time) {
        this.time = time;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
