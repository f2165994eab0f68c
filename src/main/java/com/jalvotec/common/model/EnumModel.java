/*
 * Describes an enumeration with an id, a name, a list of plain string values and a separate list
 * of item models. getJson sends the name and trimmed values; the id and the item models are not
 * part of it. Equality and hashing use only the id.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnumModel extends BaseModel {
    private String name;
    private String id;
    private ArrayList<String> values = new ArrayList<>();
    /**
     * No setter exists; callers fill this list through the live reference getEnumItemModels
     * returns.
     */
    private List<EnumItemModel> enumItemModels = new ArrayList<>();

    public List<EnumItemModel> getEnumItemModels() {
        return enumItemModels;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Replaces the list by reference; passing null makes add and getJson throw
     * NullPointerException.
     */
    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    /**
     * Duplicates and null are appended as given; a null value later makes getJson throw
     * NullPointerException at trim, which the JSONException catch does not stop.
     */
    public void add(String value) {
        values.add(value);
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name.trim() : name;
    }

    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name", name);
            JSONArray jsonArray = new JSONArray();
            // E.g. values " red " and "blue" are sent as "red" and "blue"; the stored list keeps
            // its original spacing.
            for (String value : values)
                jsonArray.put(value.trim());
            jsonObject.put("enum_values", jsonArray);
        } catch (JSONException e) {
        }

        return jsonObject;
    }
    /**
     * Two enumerations with the same id are equal regardless of name or values, and two with null
     * ids are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnumModel enumModel = (EnumModel) o;

        return !(id != null ? !id.equals(enumModel.id) : enumModel.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
