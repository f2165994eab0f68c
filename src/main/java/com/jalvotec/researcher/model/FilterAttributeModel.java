package com.jalvotec.researcher.model;

/**
 * One filter on a collection's samples: the attribute (id, name, type) and the value it must
 * equal. A value of "null" stands for samples without a value.
 */
public class FilterAttributeModel {

    private String id;
    private String name;
    private String type;
    /**
     * Filter text, not a typed value; the text "null" selects samples with no value.
     */
    private String value;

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
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Nothing hides a filter yet, so every filter is shown as a chip. */
    public boolean isVisible() {
        return true;
    }
}
