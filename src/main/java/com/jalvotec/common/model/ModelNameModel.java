/*
 * Names a model by id and display name and holds its minimum scan count, which defaults to 1.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class ModelNameModel extends BaseModel {
    private String modelId;
    private String name;
    private int minScans = 1;

    public int getMinScans() {
        return minScans;
    }

    public void setMinScans(int minScans) {
        this.minScans = minScans;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        // A stored literal "null" reads back as null, and setName stores "" as null, so callers
        // see null for both empty and "null" names.
        if ("null".equals(name))
            return null;

        return name;
    }

    public void setName(String name) {
        if ("".equals(name))
            name = null;

        this.name = name;
    }
}
