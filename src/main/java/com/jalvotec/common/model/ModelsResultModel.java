/*
 * Collects model results in insertion order; getModels returns the live list, duplicates included,
 * so changes callers make to it affect this object.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class ModelsResultModel extends BaseModel {
    private ArrayList<ModelResultModel> models = new ArrayList<>();

    public void add(ModelResultModel modelModel) {
        models.add(modelModel);
    }

    public ArrayList<ModelResultModel> getModels() {
        return models;
    }
}
