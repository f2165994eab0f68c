/*
 * Holds one scan record kept on the device: its raw JSON, processing status, server response or
 * error, and the spectrum and wavelength data used to chart it. As a chart legend entry, its
 * caption is a display name built from the creation timestamp in setCreatedAt, so the caption is
 * null until that setter runs. Equality and hashing use only identifying fields, so copies that
 * differ in status, response or spectrum still compare equal.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.common.model.IChartLegend;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.researcher.utils.Colors;
import com.jalvotec.researcher.utils.DateUtils;

import java.text.SimpleDateFormat;

public class OfflineRecordModel implements IChartLegend {

    private long id;

    private String createdAt;

    private String userId;

    private String collectionId;

    private String sampleName;

    private String json;

    /**
     * New records start as waiting to be processed, and callers move them to another state through
     * setStatus.
     */
    private Status status = Status.PENDING_PROCESS;

    private String response;

    private String error;

    private String scanId;

    /**
     * Derived display caption, written only by setCreatedAt and compared in equals; it has no
     * setter of its own.
     */
    private String name = null;

    private Float[] spectrum;
    private WaveLengthModel waveLengthModel;

    /**
     * Asks Colors for a colour on every call and stores nothing, so the legend colour is not kept
     * with the record.
     */
    @Override
    public int getLegendColor() {
        return Colors.getRandomColor();
    }

    @Override
    public String getLegendCaption() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Besides storing the raw string, this formats it in the default locale as day, abbreviated
     * month, two-digit year and a 0 to 11 hour with an AM/PM marker; a time of 13:05 gives 01:05
     * PM and 12:30 gives 00:30 PM.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        name = new SimpleDateFormat("ddMMMyy KK:mm a").format(DateUtils.toDate(createdAt));
    }

    public Float[] getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(Float[] spectrum) {
        this.spectrum = spectrum;
    }

    public WaveLengthModel getWaveLengthModel() {
        return waveLengthModel;
    }

    public void setWaveLengthModel(WaveLengthModel waveLengthModel) {
        this.waveLengthModel = waveLengthModel;
    }

    public enum Status {
        SUCCESS,
        FAILED_SERVER,
        FAILED_NO_CONNECTION,
        PENDING_PROCESS
    }

    /**
     * Compares id, collectionId, createdAt, name, sampleName and userId, allowing null on either
     * side; json, status, response, error, scanId and chart data are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfflineRecordModel model = (OfflineRecordModel) o;

        if (id != model.id) return false;
        if (collectionId != null ? !collectionId.equals(model.collectionId) : model.collectionId != null) return false;
        if (createdAt != null ? !createdAt.equals(model.createdAt) : model.createdAt != null) return false;
        if (name != null ? !name.equals(model.name) : model.name != null) return false;
        if (sampleName != null ? !sampleName.equals(model.sampleName) : model.sampleName != null) return false;
        if (userId != null ? !userId.equals(model.userId) : model.userId != null) return false;

        return true;
    }

    /**
     * Folds the 64-bit id into an int by XOR of its two halves, then mixes in the same five string
     * fields that equals compares, using the factor 31.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (collectionId != null ? collectionId.hashCode() : 0);
        result = 31 * result + (sampleName != null ? sampleName.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
