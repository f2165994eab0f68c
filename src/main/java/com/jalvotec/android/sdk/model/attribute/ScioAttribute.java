/*
 * Holds one attribute value with an optional label, units and confidence; subclasses fix the value
 * type T and report it through getAttributeType. The getters turn placeholder text into null, so
 * callers see null rather than "null" or "N/A".
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

import java.io.Serializable;

@ScioApi
public abstract class ScioAttribute<T> implements Serializable {

    /**
     * The kind of value an attribute holds.
     */
    @ScioApi
    public enum AttributeType {
        @ScioApi NUMERIC,
        @ScioApi STRING,
        @ScioApi DATE_TIME
    }

    private String id;
    private String label;
    private String units;
    private Double confidence;
    private T value;

    @ScioApi
    public Double getConfidence() {
        return this.confidence;
    }

    @ScioApi
    public String getUnits() {

        // The null check comes first, so equals is never called on null. Example: units "N/A" or
        // "null" return null, while "mg" is returned as is.
        if(this.units == null || this.units.equals("null") || this.units.equals("N/A")) {
            return null;
        }

        return this.units;
    }

    @ScioApi
    public T getValue() {

        // Only a String value can equal "null", so this applies only to string attributes. A
        // Double or Date value is returned unchanged.
        if("null".equals(this.value)) {
            return null;
        }

        return this.value;
    }

    @ScioApi
    public ScioAttribute(String id) {

        this.id = id;
    }

    @ScioApi
    public String getLabel() {
        if (this.label == null || this.label.equals("null") || this.label.equals("N/A")) {
            return null;
        }

        return this.label;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @ScioApi
    public abstract ScioAttribute.AttributeType getAttributeType();

}
