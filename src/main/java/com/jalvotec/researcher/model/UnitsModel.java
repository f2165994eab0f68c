/*
 * Holds attribute types and the unit names listed under each numeric unit key. Types are stored
 * under internal names and translated at both ends: setTypes maps List to Enumeration and Binary
 * to Boolean, getTypes maps them back, and each builds a new list.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnitsModel extends BaseModel {

    private List<String> types;
    private Map<String, List<String>> numericValues;

    /**
     * For example, a stored [Enumeration, Boolean, Text] comes back as [List, Binary, Text].
     * Because both ends translate, a caller that passes Enumeration to setTypes gets List back.
     */
    public List<String> getTypes() {
        List<String> copy = new ArrayList<String>();

        for (String type : types) {
            if ("Enumeration".equals(type)) {
                copy.add("List");
            }
            else if ("Boolean".equals(type)) {
                copy.add("Binary");
            }
            else {
                copy.add(type);
            }
        }

        return copy;
    }

    public void setTypes(List<String> types) {
        List<String> copy = new ArrayList<String>();

        for (String type : types) {
            if ("List".equals(type)) {
                copy.add("Enumeration");
            }
            else if ("Binary".equals(type)) {
                copy.add("Boolean");
            }
            else {
                copy.add(type);
            }
        }
        this.types = copy;
    }

    public Map<String, List<String>> getNumericValues() {
        return numericValues;
    }

    public void setNumericValues(Map<String, List<String>> numericValues) {
        this.numericValues = numericValues;
    }
}
