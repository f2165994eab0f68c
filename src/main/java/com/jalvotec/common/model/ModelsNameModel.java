/*
 * Collects model names in insertion order; getRecords returns the live list, so changes callers
 * make to it affect this object.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class ModelsNameModel extends BaseModel {
    private ArrayList<ModelNameModel> models = new ArrayList<>();

    public void add(ModelNameModel modelNameModel) {
        models.add(modelNameModel);
    }

    public ArrayList<ModelNameModel> getRecords() {
        return models;
    }
}
