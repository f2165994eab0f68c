/*
 * Holds one model's result: its value and confidence, id and name, attributes, an optional error,
 * a timestamp, outlier and aggregated flags, and stored and minimum scan counts. Attributes are
 * kept as an ordered list and as a map keyed by attribute id, filled together by addAttribute.
 * Equality and hashing use only id and name.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelResultModel extends BaseModel {

    private String value;
    private double confidence;
    private String                        id;
    private String                        name;
    private ArrayList<CollectionAttributeModel> attributes = new ArrayList<>();
    private HashMap<String, CollectionAttributeModel> internalAttributesMap = new HashMap<>();
    private BaseErrorModel error;

    private long timestamp;
    private boolean isOutlier = false;
    private boolean isAggregated = false;
    /**
     * Both counts default to 0 here, unlike ModelNameModel whose minimum defaults to 1.
     */
    private int storedScans;
    private int minScans;

    public BaseErrorModel getError() {
        return error;
    }

    public void setError(BaseErrorModel error) {
        this.error = error;
    }

    public boolean isOutlier() {
        return isOutlier;
    }

    public void setOutlier(boolean outlier) {
        isOutlier = outlier;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getMinScans() {
        return minScans;
    }

    public void setMinScans(int minScans) {
        this.minScans = minScans;
    }

    public int getStoredScans() {
        return storedScans;
    }

    public void setStoredScans(int storedScans) {
        this.storedScans = storedScans;
    }

    public boolean isAggregated() {
        return isAggregated;
    }

    public void setAggregated(boolean aggregated) {
        isAggregated = aggregated;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null argument throws NullPointerException at getId; with a duplicate id both entries stay
     * in the list but the map keeps the later one.
     */
    public void addAttribute(CollectionAttributeModel attributeModel) {
        attributes.add(attributeModel);
        internalAttributesMap.put(attributeModel.getId(), attributeModel);
    }

    /**
     * Returns the live map; editing it directly lets it drift from the attribute list.
     */
    public HashMap<String, CollectionAttributeModel> getInternalAttributesMap() {
        return internalAttributesMap;
    }

    public ArrayList<CollectionAttributeModel> getAttributes() {
        return attributes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    /**
     * Value, confidence, flags and attributes are ignored, e.g. two results with the same id and
     * name but values "3" and "7" are equal, so a HashSet keeps only the first added.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModelResultModel that = (ModelResultModel) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override public int hashCode() {
        // A null id or name counts as 0, combined as 31 * hash(id) + hash(name).
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
