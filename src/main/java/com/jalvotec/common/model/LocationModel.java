/*
 * Builds immutable locations from JSON through two factory methods that differ only in how they
 * treat the name. One splits the name on a semicolon into plant and field; the other keeps the
 * whole name as the plant. All fields are final and set once by one of the two private
 * constructors, so a location never changes after parsing.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public class LocationModel extends BaseModel {
    /**
     * isNull is true for absent keys as well as JSON null, so each missing key leaves its value
     * null; optString turns non-string values into text, e.g. an id of 42 becomes "42".
     */
    static LocationModel fromCortevaJsonObject(JSONObject locationJsonObject) {
        String[] plantAndField = null;
        if (!locationJsonObject.isNull("name")) {
            final String name = locationJsonObject.optString("name");
            final String delimiter = ";";
            // A missing or null name leaves the array null, and a name with no semicolon yields
            // one element; both fall back to the whole name as the plant below.
            plantAndField = name.split(delimiter);
        }
        String type = null;
        if (!locationJsonObject.isNull("_type")) {
            type = locationJsonObject.optString("_type");
        }
        String description = null;
        if (!locationJsonObject.isNull("description")) {
            description = locationJsonObject.optString("description");
        }
        String id = null;
        if (!locationJsonObject.isNull("id")) {
            id = locationJsonObject.optString("id");
        }

        // E.g. "P1;" splits to ["P1"], giving plant P1 and field "", while ";" splits to an empty
        // array because trailing empty strings are dropped, giving plant null; ";F2" splits to
        // ["", "F2"] and takes the two-part path with an empty plant.
        if (plantAndField == null || plantAndField.length < 2) {
            return new LocationModel(type, description, id,
                    plantAndField == null || plantAndField.length == 0 ? null : plantAndField[0]);
        }
        // Two or more parts, e.g. "P1;F2" gives plant P1 and field F2; extra parts are
        // dropped.
        return new LocationModel(type, description, id, plantAndField[0], plantAndField[1]);
    }

    /**
     * Reads the same four keys as the splitting factory but keeps the name whole, so "P1;F2"
     * becomes the plant and the field is "".
     */
    static LocationModel fromJsonObject(JSONObject locationJsonObject) {
        String name = null;
        if (!locationJsonObject.isNull("name")) {
            name = locationJsonObject.optString("name");
        }
        String type = null;
        if (!locationJsonObject.isNull("_type")) {
            type = locationJsonObject.optString("_type");
        }
        String description = null;
        if (!locationJsonObject.isNull("description")) {
            description = locationJsonObject.optString("description");
        }
        String id = null;
        if (!locationJsonObject.isNull("id")) {
            id = locationJsonObject.optString("id");
        }

        return new LocationModel(type, description, id, name);
    }

    /**
     * Source-only annotation naming the known type value; it marks constructor parameters but is
     * not checked at run time, and the factories pass any string read from JSON.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String USER_LOCATION = "UserLocation";
    }

    private final String _type;
    private final String _description;
    private final String _id;
    private final String _plant;
    private final String _field;

    /**
     * Reached only when the name split into two or more parts, so the field here is a split
     * element and never null.
     */
    private LocationModel(@Type String type, String description, String id, String plant, String field) {
        _type = type;
        _description = description;
        _id = id;
        _plant = plant;
        _field = field;
    }

    /**
     * Sets the field to "" rather than null, so getField returns null from neither factory.
     */
    private LocationModel(@Type String type, String description, String id, String plant) {
        _type = type;
        _description = description;
        _id = id;
        _plant = plant;
        _field = "";
    }

    public String getType() {
        return _type;
    }

    public String getDescription() {
        return _description;
    }

    public String getId() {
        return _id;
    }

    public String getPlant() {
        return _plant;
    }

    public String getField() {
        return _field;
    }

    @Override
    public String toString() {
        return "LocationModel{" +
                "_type='" + _type + '\'' +
                ", _description='" + _description + '\'' +
                ", _id='" + _id + '\'' +
                ", _plant='" + _plant + '\'' +
                ", _field='" + _field + '\'' +
                '}';
    }

}
