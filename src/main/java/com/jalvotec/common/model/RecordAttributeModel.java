/*
 * Holds one attribute value of a record, keyed by the id of the collection attribute it belongs
 * to, and reads the raw string back as text, Float or Double. The literal text "null" reads back
 * as null, and an empty string is stored as null.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class RecordAttributeModel extends BaseModel {

    private String collectionAttributeId;
    private String value;

    public String getCollectionAttributeId() {
        return collectionAttributeId;
    }

    public void setCollectionAttributeId(String collectionAttributeId) {
        this.collectionAttributeId = collectionAttributeId;
    }

    public String getValue() {
        if ("null".equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Returns null when the value is null, "null" or not numeric; a null value makes parseFloat
     * throw, and the catch turns that into null.
     */
    public Float getValueAsNumber() {
        if ("null".equals(value)) {
            return null;
        }

        try {
            return Float.parseFloat(value);
        }
        catch (Exception e) {
            return null;
        }
    }

    public Double getValueAsDouble() {
        if ("null".equals(value)) {
            return null;
        }

        try {
            return Double.parseDouble(value);
        }
        catch (Exception e) {
            return null;
        }

    }

    public void setValue(String value) {
        this.value = "".equals(value) ? null : value;
    }
}
