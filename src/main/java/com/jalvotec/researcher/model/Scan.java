/*
 * Holds one scan of a sample: its id and sampling timestamp as strings, plus an Android colour
 * resource id that starts as the half-dark grey resource and can be changed for display.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.researcher.R;

public class Scan extends BaseModel {


    private String _id;

    private int _color = R.color.grey_dark_half;

    private String _sampledAt;

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setSampledAt(String ts) {
        _sampledAt = ts;
    }

    public String getId() {
        return _id;
    }

    public String getSampledAt() {
        return _sampledAt;
    }
}
