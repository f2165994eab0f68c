/*
 * Pairs one collection with one record in a single BaseModel so both can be passed or returned
 * together; the fields are independent, and each stays null until its setter runs.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.RecordModel;

public class CollectionAndRecordModel extends BaseModel {

    private CollectionModel _collection;
    private RecordModel _record;

    public CollectionModel getCollection() {
        return _collection;
    }

    public void setCollection(CollectionModel collection) {
        _collection = collection;
    }

    public RecordModel getRecord() {
        return _record;
    }

    public void setRecord(RecordModel record) {
        _record = record;
    }
}
