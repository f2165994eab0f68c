/*
 * Keeps enumerations in insertion order; getEnums returns the live list, duplicates included.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class EnumsModel extends BaseModel {
    private ArrayList<EnumModel> enums = new ArrayList<>();

    public void add(EnumModel enumModel) {
        enums.add(enumModel);
    }

    public ArrayList<EnumModel> getEnums() {
        return enums;
    }
}
