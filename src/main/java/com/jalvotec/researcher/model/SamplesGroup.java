/*
 * One group in a group summary: the parser sets the name from the group's value key and the size
 * from its number of batch ids, and leaves the type unset.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;

public class SamplesGroup extends BaseModel {

    private String _type;
    private String _name;
    private int _size;

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(int size) {
        _size = size;
    }
}
