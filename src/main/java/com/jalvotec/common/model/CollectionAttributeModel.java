/*
 * Describes one attribute of a collection: id, name, type, linked enumeration id, units, and
 * mandatory and groupable flags, and turns it into JSON for a given collection id. Types are
 * stored in the Enumeration/Boolean spelling and reported by getType in the List/Binary spelling,
 * so the type setter and getter translate between the pairs defined in CollectionModel.TYPE.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionAttributeModel extends BaseModel {
    private String        id;
    private String name;
    private String type;
    private String enumId;
    private String unit;
    private boolean       isMandatory;
    private boolean       isGroupable;
    private String        numericUnit;

    public void setGroupable(boolean isGroupable) {
        this.isGroupable = isGroupable;
    }

    public boolean isGroupable() {
        return isGroupable;
    }

    public CollectionAttributeModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Trims surrounding spaces, e.g. " Weight " becomes "Weight"; null stays null.
        this.name = name != null ? name.trim() : name;
    }

    /**
     * Also writes the translated value back into the field, so after one call getJson and the
     * is-checks see "List" or "Binary" rather than the stored spelling.
     */
    public String getType() {
        if (CollectionModel.TYPE.ENUMERATION.equals(type))
            type = CollectionModel.TYPE.LIST;
        else if (CollectionModel.TYPE.BOOLEAN.equals(type))
            type = CollectionModel.TYPE.BINARY;

        return type;
    }

    /**
     * E.g. setType("List") stores "Enumeration" and setType("Binary") stores "Boolean"; any other
     * value, including null, is stored as given.
     */
    public void setType(String type) {
        if (CollectionModel.TYPE.LIST.equals(type))
            type = CollectionModel.TYPE.ENUMERATION;
        else if (CollectionModel.TYPE.BINARY.equals(type))
            type = CollectionModel.TYPE.BOOLEAN;

        this.type = type;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public String getEnumId() {
        return enumId;
    }

    public void setEnumId(String enumId) {
        this.enumId = enumId;
    }

    public String getNumericUnit() {
        return numericUnit;
    }

    public void setNumericUnit(String numericUnit) {
        this.numericUnit = numericUnit;
    }

    public boolean isNumeric() {
        return CollectionModel.TYPE.NUMERIC.equals(type);
    }

    /**
     * Accepts both spellings because the field may hold either, depending on whether getType has
     * already rewritten it.
     */
    public boolean isBoolean() { return CollectionModel.TYPE.BOOLEAN.equals(type) || CollectionModel.TYPE.BINARY.equals(type); }

    public boolean isDate() {
        return CollectionModel.TYPE.DATE.equals(type);
    }

    public boolean isDatetime() {
        return CollectionModel.TYPE.DATETIME.equals(type);
    }

    /**
     * A JSONException is swallowed and the object built so far is returned; null string fields
     * leave their keys out, since JSONObject.put with a null value removes the key.
     */
    public JSONObject getJson(String collectionId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("collection_id", collectionId);
            jsonObject.put("attribute_id", id);
            jsonObject.put("name", name);
            jsonObject.put("is_mandatory", isMandatory);
            jsonObject.put("type", type);
            jsonObject.put("enum_id", enumId);
            // The numeric_unit key is filled from unit, not from numericUnit.
            jsonObject.put("numeric_unit", unit);
            jsonObject.put("is_groupable", isGroupable);
        } catch (JSONException e) {
        }

        return jsonObject;
    }

}
