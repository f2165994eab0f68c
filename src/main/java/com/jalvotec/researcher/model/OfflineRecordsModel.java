/*
 * Collects offline records in insertion order; getRecords returns the live list, so changes made
 * through it reach the model.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class OfflineRecordsModel extends BaseModel {

    private ArrayList<OfflineRecordModel> records = new ArrayList<>();

    public void add(OfflineRecordModel offlineRecord) {
        records.add(offlineRecord);
    }

    public ArrayList<OfflineRecordModel> getRecords() {
        return records;
    }
}
