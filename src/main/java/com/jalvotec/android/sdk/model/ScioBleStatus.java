/*
 * Holds four integer values given to the constructor (error, rssi, reserved and temperature)
 * without conversion or checks; there are no setters, so they stay fixed after construction.
 */
package com.jalvotec.android.sdk.model;

public class ScioBleStatus {

    private int error;
    private int rssi;
    private int reserved;
    private int temperature;

    public ScioBleStatus(int error, int rssi, int reserved, int temperature) {
        this.error = error;
        this.rssi = rssi;
        this.reserved = reserved;
        this.temperature = temperature;
    }

    public int getError() {
        return error;
    }

    public int getRssi() {
        return rssi;
    }

    public int getReserved() {
        return reserved;
    }

    public int getTemperature() {
        return temperature;
    }
}
