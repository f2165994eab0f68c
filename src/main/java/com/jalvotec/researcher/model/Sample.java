/*
 * Holds one sample from a samples page. ResearcherModelParser fills the identifying fields from
 * known keys and puts every other key into a list of free-form attributes. getAttributesString
 * joins those attributes into one display line of name: value entries separated by bars.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.model.Attribute;

import java.util.ArrayList;

public class Sample extends BaseModel {

    /**
     * Attributes in the order the parser walked the JSON keys; null until setAttributes is called.
     */
    private ArrayList<Attribute> _attributes;
    private String _sampledAt;
    private String _id;
    /**
     * Scan count taken from CP_num_scans_in_sample; stays 0 when that value is missing or not a
     * number.
     */
    private int _cp;
    private String _name;
    /**
     * Stays 0.0 unless sample_temperature held a number.
     */
    private double _sampleTemperature;


    public ArrayList<Attribute> getAttributes() {
        return _attributes;
    }

    public void setAttributes(ArrayList<Attribute> attributes) {
        _attributes = attributes;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public int getCp() {
        return _cp;
    }

    public void setCp(int cp) {
        _cp = cp;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public double getSampleTemperature() {
        return _sampleTemperature;
    }

    public void setSampleTemperature(double sampleTemperature) {
        _sampleTemperature = sampleTemperature;
    }

    public String getSampledAt() {
        return _sampledAt;
    }

    public void setSampledAt(String sampledAt) {
        _sampledAt = sampledAt;
    }

    public String getAttributesString() {
        StringBuilder toReturn = new StringBuilder();
        for (Attribute attribute : _attributes) {
            toReturn.append(attribute.getName()).append(": ").append(attribute.getValue());
            toReturn.append(" | ");
        }
        // strip the trailing separator, if any attribute was written
        if (toReturn.length() > 0) {
            toReturn.delete(toReturn.length() - 2, toReturn.length() - 1);
        }
        return toReturn.toString();
    }
}
