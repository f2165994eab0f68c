/*
 * Represents one measured record: its identity, spectrum, wavelengths, temperature and attribute
 * values, plus display state such as color, sequence and a name built from the creation time.
 * Attribute values live in a map keyed by collection attribute id. addAttribute fills that map,
 * and getAttributeValueOrNull and the sample-attributes string read it. That string follows a
 * CollectionModel's attribute order and is cached on the record until a forced rebuild. The record
 * acts as a chart legend entry through its color and derived name, and equality depends only on id
 * and collection id.
 */
package com.jalvotec.common.model;

import android.content.Context;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.R;
import com.jalvotec.common.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;

public class RecordModel extends BaseModel implements IChartLegend {

    private String id;
    private String collectionId;
    private String updatedAt;
    private String batchId;
    private String sampleName;
    private String photoUrl;

    private Float[] spectrumReflectance;
    private WaveLengthModel waveLengths;
    private Double objTemperature;

    private boolean isDeleted;
    /**
     * Keyed by collection attribute id; adding a second attribute with the same id replaces the
     * first.
     */
    private HashMap<String, RecordAttributeModel> attributeModels = new HashMap<String, RecordAttributeModel>();

    private String internalCollectionName;
    private int internalColor;
    private int internalSequence = 0;
    private String name = null;
    private String internalBase64Image;
    private String createdAt;

    private LinkedList<BaseErrorModel> warnings = new LinkedList<BaseErrorModel>();
    /**
     * Cache for getInternalSampleAttributesString; null means not built yet, while an empty string
     * is a valid cached result.
     */
    private String internalSampleAttributesString = null;

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public WaveLengthModel getWaveLengths() {
        return waveLengths;
    }

    public void setWaveLengths(WaveLengthModel waveLengths) {
        this.waveLengths = waveLengths;
    }

    public void setInternalCollectionName(String internalCollectionName) {
        this.internalCollectionName = internalCollectionName;
    }

    public void setInternalColor(int internalColor) {
        this.internalColor = internalColor;
    }

    public int getInternalColor() {
        return internalColor;
    }

    public String getInternalCollectionName() {
        return internalCollectionName;
    }

    /**
     * Name derived in setCreatedAt; it stays null until that setter runs.
     */
    public String getInternalName() {
        return name;
    }

    public void setObjTemperature(Double objTemperature) {
        this.objTemperature = objTemperature;
    }

    public Double getObjTemperature() {
        return objTemperature;
    }

    /**
     * The literal text "null" is stored as null.
     */
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = "null".equals(photoUrl) ? null : photoUrl;
    }

    public String getPhotoUrl() {
        return "null".equals(photoUrl) ? null : photoUrl;
    }

    public int getInternalSequence() {
        return internalSequence;
    }

    public void setInternalSequence(int internalSequence) {
        this.internalSequence = internalSequence;
    }

    public void setInternalBase64Image(String internalBase64Image) {
        this.internalBase64Image = internalBase64Image;
    }

    public String getInternalBase64Image() {
        return internalBase64Image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Also rebuilds the name used as the legend caption, formatting the parsed time as day, short
     * month, two-digit year, hour 0-11, minutes and an AM/PM marker.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        name = new SimpleDateFormat("ddMMMyy KK:mm a").format(DateUtils.toDate(createdAt));
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns the same array as getSpectrumReflectance, not a copy, so changes made by the caller
     * affect this record.
     */
    public Float[] getSpectrum() {
        return spectrumReflectance;
    }

    public Float[] getSpectrumReflectance() {
        return spectrumReflectance;
    }

    public void setSpectrumReflectance(Float[] spectrumReflectance) {
        this.spectrumReflectance = spectrumReflectance;
    }

    public HashMap<String, RecordAttributeModel> getAttributeModels() {
        return attributeModels;
    }
    /**
     * Uses the attribute's collection attribute id as the key, so an attribute with a null id is
     * stored under the null key.
     */
    public void addAttribute(RecordAttributeModel attributeModel) {
        attributeModels.put(attributeModel.getCollectionAttributeId(), attributeModel);
    }
    /**
     * Returns null both when no attribute has this id and when its value is null, empty or "null".
     */
    public String getAttributeValueOrNull(String attributeId) {
        RecordAttributeModel model = getAttributeModels().get(attributeId);
        return model == null ? null : model.getValue();
    }

    /**
     * Builds a new record with the same collection id and fresh copies of every attribute, leaving
     * id, spectrum, dates, name and warnings unset; values pass through getValue, so "null"
     * becomes null in the copy.
     */
    public RecordModel newLikeThis() {
        RecordModel model = new RecordModel();
        model.setCollectionId(getCollectionId());

        // set attributes
        RecordAttributeModel newAttributeModel;
        for (RecordAttributeModel attributeModel : attributeModels.values()) {
            newAttributeModel = new RecordAttributeModel();
            newAttributeModel.setValue(attributeModel.getValue());
            newAttributeModel.setCollectionAttributeId(attributeModel.getCollectionAttributeId());
            model.addAttribute(newAttributeModel);

        }

        return model;
    }

    @Override
    public int getLegendColor() {
        return getInternalColor();
    }

    @Override
    public String getLegendCaption() {
        return getInternalName();
    }

    public void addWarning(BaseErrorModel warning) {
        warnings.add(warning);
    }

    public LinkedList<BaseErrorModel> getWarnings() {
        return warnings;
    }

    /**
     * True once at least one warning has been added.
     */
    public boolean hasWarnings() {
        return warnings != null && warnings.size() > 0;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    /**
     * Clearing the cache first when forceRecreate is true makes the string reflect the current
     * attributes and collection definitions.
     */
    public String getInternalSampleAttributesString(Context context, CollectionModel collectionModel, boolean forceRecreate) {
        if (forceRecreate) {
            internalSampleAttributesString = null;
        }

        return getInternalSampleAttributesString(context, collectionModel);
    }

    /**
     * Returns the cached string if one exists, even if the attributes changed since; otherwise
     * walks the collection's attribute order and builds "Name: value" pairs joined by " | ".
     */
    public String getInternalSampleAttributesString(Context context, CollectionModel collectionModel) {
        if (internalSampleAttributesString != null) {
            return internalSampleAttributesString;
        }

        StringBuilder sampleAttributes = new StringBuilder();
        CollectionAttributeModel attributeModel;
        RecordAttributeModel recordAttributeModel;
        String value;

        // Ids missing from the collection's attribute map, or with no value on this record, are
        // skipped and add no separator.
        for (String attributeId : collectionModel.getAttributeOrder()) {
            attributeModel = collectionModel.getInternalAttributesMap().get(attributeId);

            if (attributeModel == null) {
                continue;
            }

            recordAttributeModel = attributeModels.get(attributeId);

            if (recordAttributeModel == null || recordAttributeModel.getValue() == null) {
                continue;
            }

            sampleAttributes.append(attributeModel.getName());
            sampleAttributes.append(": ");

            // Datetime and date values are converted from the server format for display; other
            // types are appended as stored.
            if (attributeModel.isDatetime()) {
                value = DateUtils.fromServerDatetimeToDisplay(null, recordAttributeModel.getValue());
                sampleAttributes.append(value);
            } else if (attributeModel.isDate()) {
                value = DateUtils.fromServerDateToDisplay(null, recordAttributeModel.getValue());
                sampleAttributes.append(value);
            } else if (attributeModel.isBoolean()) {
                // Only the exact text "true" shows the yes string; any other value shows no.
                sampleAttributes.append(context.getString(recordAttributeModel.getValue().equals("true") ? R.string.boolean_yes : R.string.boolean_no));
            }
            else {
                sampleAttributes.append(recordAttributeModel.getValue());
            }

            sampleAttributes.append(" | ");
        }

        // drop the trailing " | " separator
        if (sampleAttributes.length() > 0) {
            // Removes the three characters of the last separator, e.g. "Color: red | Size: 3 | "
            // becomes "Color: red | Size: 3"; when nothing was appended, the builder stays empty.
            sampleAttributes.delete(sampleAttributes.length() - 3, sampleAttributes.length());
        }

        // An empty result is cached too, so a record with no displayable attributes is not rebuilt
        // until forced.
        internalSampleAttributesString = sampleAttributes.toString();

        return internalSampleAttributesString;
    }

    @Override
    public String toString() {
        return "RecordModel{" +
                "id='" + id + '\'' +
                ", collectionId='" + collectionId + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", name='" + name + '\'' +
                ", internalColor=" + internalColor +
                ", internalCollectionName='" + internalCollectionName + '\'' +
                ", sampleName='" + sampleName + '\'' +
                ", batchId='" + batchId + '\'' +
                ", isDeleted=" + isDeleted +
                ", internalSequence=" + internalSequence +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }

    /**
     * Two records are equal when both id and collection id match, with two nulls counting as a
     * match; spectrum, attributes and the other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordModel that = (RecordModel) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return !(collectionId != null ? !collectionId.equals(that.collectionId) : that.collectionId != null);

    }

    /**
     * Combines only id and collection id, the same fields equals compares, so equal records always
     * share a hash code.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (collectionId != null ? collectionId.hashCode() : 0);
        return result;
    }
}
