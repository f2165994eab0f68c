/*
 * A package-private bundle for one record: collection id, device, scan id, optional location, a
 * reading and a separate white-reference reading. Each field is filled through its setter after
 * the no-argument constructor.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.sdk.sciosdk.ScioDevice;

class ScioRecord {
    private String collectionId;
    private ScioDevice scioDevice;
    private String scanId;
    private double longitude = 0;
    private double latitude = 0;
    private ScioReading reading;
    private ScioReading whiteReference;

    public ScioRecord() {}

    /**
     * Returns the value set by setScanId; there is no separate batch id field.
     */
    public String getBatchId() {
        return scanId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public ScioDevice getScioDevice() {
        return scioDevice;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public ScioReading getReading() {
        return reading;
    }

    public ScioReading getWhiteReferenceReading() {
        return whiteReference;
    }

    /**
     * Counts as having a location unless both coordinates are exactly 0. That is also the default,
     * so an unset location reads as absent; longitude 0 with latitude 12.5 gives true.
     */
    public boolean hasLocation() {
        return longitude != 0 || latitude != 0;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setScioDevice(ScioDevice scioDevice) {
        this.scioDevice = scioDevice;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setReading(ScioReading reading) {
        this.reading = reading;
    }

    public void setWhiteReferenceReading(ScioReading whiteReference) {
        this.whiteReference = whiteReference;
    }
}
