package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

/**
 * One page of a collection's records (live and deleted) with the paging state the server sent;
 * getRecords returns the live list in the order the records were added.
 */
public class RecordsModel extends BaseModel {
    /**
     * Never null and starts empty. add appends in call order, and getRecords returns this same
     * list, so changes made by callers show up here.
     */
    private ArrayList<RecordModel> records = new ArrayList<>();
    private String data;
    private boolean hasMore;
    private int totalChanges;

    public void add(RecordModel recordModel) {
        records.add(recordModel);
    }

    public ArrayList<RecordModel> getRecords() {
        return records;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setTotalChanges(int totalChanges) {
        this.totalChanges = totalChanges;
    }
}
