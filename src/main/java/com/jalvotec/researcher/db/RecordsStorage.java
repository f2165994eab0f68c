/*
 * Persists spectral measurement records and their per-attribute values in two SQLite tables, and
 * reads them back as RecordsModel objects with optional sample and attribute filters. Every method
 * borrows the shared connection from StorageManager and gives it back afterwards. Because that
 * manager counts opens, nested calls reuse one connection and their inner transactions join the
 * outer one; the batch upsert calling the single-record upsert and deleteRecord is one such case.
 * Writes insert with conflict-ignore and fall back to an update, keyed by record id plus
 * collection id for records and by record id plus attribute id for attribute values.
 * StorageManager's helper drives schema creation and the version-28 wipe through onCreate and
 * onUpgrade.
 */
package com.jalvotec.researcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.researcher.model.FilterAttributeModel;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RecordsStorage extends BaseStorage {

    private final static Logger log                          = Logger.getLogger(RecordsStorage.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * Records table. The unique pair (id, collectionId) lets the same record id exist once per
     * collection, and it is what makes the conflict-ignore insert in updateOrInsert fail for an
     * existing record, sending it down the update path. The collectionId index serves the
     * per-collection lookups in getRecords.
     */
    private static TableStructure TABLE_RECORDS      = new TableStructure.Builder().setName("records")
                                                            .addColumn(RecordColumns.id)
                                                            .addColumn(RecordColumns.collectionId)
                                                            .addColumn(RecordColumns.createdAt)
                                                            .addColumn(RecordColumns.updatedAt)
                                                            .addColumn(RecordColumns.spectrumReflectance)
                                                            .addColumn(RecordColumns.internalSequence)
                                                            .addColumn(RecordColumns.photoUrl)
                                                            .addColumn(RecordColumns.objTemperature)
                                                            .addColumn(RecordColumns.waveLengthStart)
                                                            .addColumn(RecordColumns.waveLengthStep)
                                                            .addColumn(RecordColumns.waveLengthNumWL)
                                                            .addColumn(RecordColumns.sampleName)
                                                            .addColumn(RecordColumns.batchId)
                                                            .addUniqueConstraints(RecordColumns.id.getName(), RecordColumns.collectionId.getName())
                                                            .addIndex(RecordColumns.collectionId)
                                                            .build();

    /**
     * Attribute values, at most one row per record and collection attribute because of the unique
     * pair. The recordId index backs getRecordAttributes and the per-record deletes, and
     * deleteRecord removes these rows explicitly alongside the record.
     */
    private static TableStructure TABLE_RECORD_ATTRIBUTES = new TableStructure.Builder().setName("record_attributes")
                                                                .addColumn(RecordAttributeColumns.recordId)
                                                                .addColumn(RecordAttributeColumns.collectionAttributeId)
                                                                .addColumn(RecordAttributeColumns.value)
                                                                .addUniqueConstraints(RecordAttributeColumns.recordId.getName(), RecordAttributeColumns.collectionAttributeId.getName())
                                                                .addIndex(RecordAttributeColumns.recordId).build();

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_RECORDS.getSqlCreate());
        db.execSQL(TABLE_RECORD_ATTRIBUTES.getSqlCreate());

        // The view holds each distinct (collectionAttributeId, value) pair across all records,
        // ordered by attribute id, with no restriction to a collection.
        db.execSQL("create view racv as select distinct record_attributes.collectionAttributeId, record_attributes.value from record_attributes order by record_attributes.collectionAttributeId");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade that crosses version 28 clears the data: 27 to 29 deletes every row,
        // while 28 to 29 leaves it. Rows are deleted rather than tables dropped, so the schema is
        // not rebuilt here, and a failure is reported to Crashlytics and swallowed so the upgrade
        // continues.
        if (oldVersion < 28 && newVersion >= 28) {
            try {
                doClean(db);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * No-argument constructor used by StorageManager's database helper, which instantiates each
     * table class reflectively to run onCreate and onUpgrade.
     */
    RecordsStorage() {

    }

    public RecordsStorage(Context context) {
        super(context);
    }

    @Override
    public void clean() {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();

        // Both tables are emptied in one transaction. On failure the exception is only logged at
        // debug level and the transaction rolls back, leaving all data in place.
        db.beginTransaction();

        try {
            doClean(db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.d("clean failed: " + e.toString());
        } finally {
            db.endTransaction();
        }

        StorageManager.getInstance().closeDatabaseWrite();
    }

    /**
     * Removes all rows from both tables without touching the schema. Callers supply the
     * transaction: clean opens its own, and onUpgrade runs inside SQLiteOpenHelper's upgrade
     * transaction.
     */
    private void doClean(SQLiteDatabase db) {
        db.delete(TABLE_RECORDS.getName(), null, null);
        db.delete(TABLE_RECORD_ATTRIBUTES.getName(), null, null);
    }

    /**
     * Deletes by id alone, so every records row with this id is removed whatever its collection,
     * and the method returns true when at least one row went. When called from the batch
     * updateOrInsert, openDatabaseWrite only bumps the shared counter and this transaction nests
     * inside the batch's, so nothing is committed until the batch commits.
     */
    public boolean deleteRecord(String recordId) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();

        int affectedRows = -1;

        db.beginTransaction();

        try {
            affectedRows = db.delete(TABLE_RECORDS.getName(), RecordColumns.id.getName() + "=?", new String[] { recordId });

            // Attribute rows are removed only when a record row was actually deleted; an unknown
            // id leaves record_attributes untouched and returns false.
            if (affectedRows > 0) {
                db.delete(TABLE_RECORD_ATTRIBUTES.getName(), RecordAttributeColumns.recordId.getName() + "=?",
                        new String[] { recordId });
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        StorageManager.getInstance().closeDatabaseWrite();

        return affectedRows > 0;
    }

    /**
     * Applies a batch: records marked deleted are removed, the others are inserted or updated.
     * Returns how many records changed; if any step throws, the whole batch is rolled back and 0 is
     * returned.
     */
    public int updateOrInsert(RecordsModel recordsModel) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();

        int affectedRecords = 0;

        db.beginTransaction();

        try {

            // Each record goes to the private single-record upsert or to deleteRecord, and both
            // reuse this connection and join this transaction, so an exception from any of them
            // also rolls back every earlier record of the batch. Example: a batch of three records
            // returns 2 when the first is new (true), the second is marked deleted and matches a
            // row (true), and the third is older than the stored copy (false).
            for (RecordModel recordModel : recordsModel.getRecords()) {
                boolean affected;

                if (!recordModel.isDeleted()) {
                    affected = updateOrInsert(recordModel);
                } else {
                    affected = deleteRecord(recordModel.getId());
                }

                if (affected) affectedRecords++;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.e("failed to add records model", e);
            // The count is reset because the rollback undoes every change counted so far.
            affectedRecords = 0;
        } finally {
            db.endTransaction();
        }

        StorageManager.getInstance().closeDatabaseWrite();

        return affectedRecords;
    }

    public RecordsModel getRecords(String collectionId) {
        return getRecords(collectionId, null, null);
    }

    public RecordsModel getRecords(String collectionId, Integer limit) {
        return getRecords(collectionId, limit, null);
    }

    /**
     * Builds one SQL query for a collection, ANDing one subquery per filter, then turns each row
     * into a RecordModel whose attributes come from a separate getRecordAttributes query per
     * record. Passing a limit both caps the row count and adds the spectrum column; without a
     * limit every matching record is returned but spectra stay unset.
     */
    public RecordsModel getRecords(String collectionId, Integer limit, List<FilterAttributeModel> filterAttributeModels) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
        RecordsModel recordsModel = new RecordsModel();

        // the spectrum is only loaded when a limit is given
        String sql = "select ";

        if (limit != null) {
            sql += "_id, id, collectionId, createdAt, updatedAt, internalSequence, photoUrl, objTemperature, waveLengthStart, waveLengthStep, waveLengthNumWL, sampleName, batchId" +
                   ",spectrumReflectance";
        } else {
            sql += "_id, id, collectionId, createdAt, updatedAt, internalSequence, photoUrl, objTemperature, waveLengthStart, waveLengthStep, waveLengthNumWL, sampleName, batchId";
        }

        List<String> args = new ArrayList<>();

        sql +=
             " from records\n" +
             "  where ";
        // collectionId goes through String.valueOf, so a null id is bound as the text "null"
        // rather than as SQL NULL.
        sql += "records.collectionId=?\n";
        args.add(String.valueOf(collectionId));

        if (filterAttributeModels != null) {
            for (FilterAttributeModel filterModel : filterAttributeModels) {
                // A filter of type "__type_samples" matches the record's sampleName against the
                // filter's value; any other type matches records that have the filter's id as
                // collectionAttributeId with the given value. Example: filters {type
                // "__type_samples", value "S1"} and {id "a7", value "red"} keep only records named
                // S1 that also have attribute a7 set to red.
                if (filterModel.getType().equals("__type_samples")) {
                    sql += " and records.id in (select records.id from records where records.sampleName=?)\n";
                    args.add(String.valueOf(filterModel.getValue()));
                } else {
                    // Only the attribute id is a bound argument, while the value condition from
                    // CursorUtils.swhereEQ is inlined into the SQL text. This keeps args in step
                    // with the placeholders: one for the collection plus one per filter.
                    sql += " and records.id in (select record_attributes.recordId from record_attributes where record_attributes.collectionAttributeId=? and " +
                            CursorUtils.swhereEQ("record_attributes.value", filterModel.getValue()) + ")\n";
                    args.add(String.valueOf(filterModel.getId()));
                }
            }
        }

        // Newest first by updatedAt text; this order also decides which records fall inside the
        // limit and which colour each one gets below.
        sql += " order by records.updatedAt desc";

        if (limit != null) {
            // limit is an Integer, so it is appended as its decimal digits; a limit of 0 returns
            // no records.
            sql += " limit " + limit;
        }

        log.d("sql: " + sql);

        Performance.start("db2memory", "start");

        Cursor cur = db.rawQuery(sql, args.toArray(new String[0]));

        // The total count feeds the colour calculation, which needs both the record's position and
        // the number of records.
        int numberOfRecords = cur.getCount();
        int counterRecords =0;

        while (cur.moveToNext()) {
            RecordModel recordModel = new RecordModel();
            recordModel.setInternalSequence(CursorUtils.getInt(cur, RecordColumns.internalSequence));
            recordModel.setUpdatedAt(CursorUtils.getString(cur, RecordColumns.updatedAt));
            recordModel.setCreatedAt(CursorUtils.getString(cur, RecordColumns.createdAt));
            // The collection id is taken from the argument, which equals the stored value because
            // of the where clause.
            recordModel.setCollectionId(collectionId);
            recordModel.setId(CursorUtils.getString(cur, RecordColumns.id));
            recordModel.setPhotoUrl(CursorUtils.getString(cur, RecordColumns.photoUrl));
            recordModel.setObjTemperature(CursorUtils.getDouble(cur, RecordColumns.objTemperature));
            // Colours depend on the position in this result, so the same record can get a
            // different colour when filters or the limit change the result.
            recordModel.setInternalColor(ViewUtils.getNonNumericColor(counterRecords++, numberOfRecords));
            recordModel.setSampleName(CursorUtils.getString(cur, RecordColumns.sampleName));
            recordModel.setBatchId(CursorUtils.getString(cur,RecordColumns.batchId));

            WaveLengthModel waveLengthModel = new WaveLengthModel();

            waveLengthModel.setSteps(CursorUtils.getInt(cur, RecordColumns.waveLengthStep));
            waveLengthModel.setStart(CursorUtils.getInt(cur, RecordColumns.waveLengthStart));
            waveLengthModel.setNumWl(CursorUtils.getInt(cur, RecordColumns.waveLengthNumWL));

            recordModel.setWaveLengths(waveLengthModel);

            // Each call opens the shared connection again while this cursor is still open. The
            // counter keeps the connection alive throughout, and the cost is one extra query per
            // record.
            List<RecordAttributeModel> attributeModels = getRecordAttributes(recordModel.getId());

            for (RecordAttributeModel attributeModel : attributeModels) {
                recordModel.addAttribute(attributeModel);
            }

            // The spectrum column is only in the select list when a limit was given, so it must
            // not be read without one.
            if (limit != null){
                recordModel.setSpectrumReflectance(CursorUtils.getSpectrum(cur, RecordColumns.spectrumReflectance));
            }

            recordsModel.add(recordModel);
        }

        cur.close();

        StorageManager.getInstance().closeDatabaseRead();

        Performance.end("db2memory");

        return recordsModel;
    }

    /**
     * Returns every stored attribute value of one record, in the order SQLite yields them, or an
     * empty list when the record has none or does not exist; the record's collection is not
     * checked.
     */
    public List<RecordAttributeModel> getRecordAttributes(String recordId) {
        List<RecordAttributeModel> list = new LinkedList<>();

        SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();

        Cursor cursor = db.query(TABLE_RECORD_ATTRIBUTES.getName(), TABLE_RECORD_ATTRIBUTES.getAllColumns(),
                RecordAttributeColumns.recordId + "=?",
                new String[] { recordId }, null, null, null);

        while (cursor.moveToNext()) {
            RecordAttributeModel attributeModel = new RecordAttributeModel();
            attributeModel.setCollectionAttributeId(CursorUtils.getString(cursor, RecordAttributeColumns.collectionAttributeId));
            attributeModel.setValue(CursorUtils.getString(cursor, RecordAttributeColumns.value));

            list.add(attributeModel);
        }

        cursor.close();

        StorageManager.getInstance().closeDatabaseRead();

        return list;
    }

    /**
     * Counts, for each attribute of the collection, how many distinct values occur among the
     * records that pass the filters. Example: with records holding a1=red, a1=blue, a1=red and
     * a2=big and no filters, the map is a1→2, a2→1. An attribute with no stored values does not
     * appear in the map at all.
     */
    public HashMap<String, Integer> getNumberOfGroupsPerAttribute(String collectionId, List<FilterAttributeModel> filterAttributeModels) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();

        List<String> args = new ArrayList<>();

        String sql = "select distinct record_attributes.collectionAttributeId, record_attributes.value from record_attributes \n" +
                     "where record_attributes.collectionAttributeId in (select id from collection_attributes where collection_attributes.collectionId=?) \n";
        args.add(String.valueOf(collectionId));

        if (filterAttributeModels != null) {
            for (FilterAttributeModel filterAttributeModel : filterAttributeModels) {
                if (filterAttributeModel.getType().equals("__type_samples")) {
                    sql += " and record_attributes.recordId in (select records.id from records where records.sampleName=?)\n";
                    args.add(String.valueOf(filterAttributeModel.getValue()));
                } else {
                    sql += " and record_attributes.recordId in (select record_attributes.recordId from record_attributes where record_attributes.collectionAttributeId=? and " +
                            CursorUtils.swhereEQ("record_attributes.value", filterAttributeModel.getValue()) +
                            ")\n";
                    args.add(String.valueOf(filterAttributeModel.getId()));
                }

                // Besides narrowing the records, each filter appends a CursorUtils.swhereNEQ
                // condition on collectionAttributeId against the filter's id, inlined rather than
                // bound, aimed at keeping that filtered attribute out of the counts.
                sql += " and " + CursorUtils.swhereNEQ("record_attributes.collectionAttributeId", filterAttributeModel.getId());
            }
        }

        sql += "order by record_attributes.collectionAttributeId;";

        log.d("sql:\n" + sql);

        HashMap<String, Integer> map = new HashMap<>();

        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));

        // Each row is one distinct (attribute, value) pair, so counting rows per attribute id
        // gives the number of distinct values.
        while (cursor.moveToNext()) {
            String collectionAttributeId = cursor.getString(0);

            if (map.containsKey(collectionAttributeId)) {
                map.put(collectionAttributeId, map.get(collectionAttributeId) + 1);
            } else {
                map.put(collectionAttributeId, 1);
            }
        }

        cursor.close();

        StorageManager.getInstance().closeDatabaseRead();

        return map;
    }

    /**
     * Upserts one record row and, only when that row was inserted or changed, its attribute
     * values, then returns whether the row was written. It borrows its caller's connection and
     * transaction through StorageManager's counter.
     */
    private boolean updateOrInsert(RecordModel recordModel) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();

        ContentValues cv = new ContentValues();

        cv.put(RecordColumns.id.getName(), recordModel.getId());
        cv.put(RecordColumns.createdAt.getName(), recordModel.getCreatedAt());
        cv.put(RecordColumns.collectionId.getName(), recordModel.getCollectionId());
        cv.put(RecordColumns.internalSequence.getName(), recordModel.getInternalSequence());
        cv.put(RecordColumns.updatedAt.getName(), recordModel.getUpdatedAt());
        cv.put(RecordColumns.spectrumReflectance.getName(), CursorUtils.fromSpectrum(recordModel.getSpectrum()));
        cv.put(RecordColumns.photoUrl.getName(), recordModel.getPhotoUrl());
        cv.put(RecordColumns.objTemperature.getName(), recordModel.getObjTemperature());
        cv.put(RecordColumns.sampleName.getName(), recordModel.getSampleName());
        cv.put(RecordColumns.batchId.getName(),recordModel.getBatchId());

        // Without a WaveLengthModel the three wavelength columns are left out of the values. A new
        // row then gets nothing from this record for them, and an update leaves the stored ones
        // unchanged.
        if (recordModel.getWaveLengths() != null) {
            cv.put(RecordColumns.waveLengthStart.getName(), recordModel.getWaveLengths().getStart());
            cv.put(RecordColumns.waveLengthStep.getName(), recordModel.getWaveLengths().getSteps());
            cv.put(RecordColumns.waveLengthNumWL.getName(), recordModel.getWaveLengths().getNumWl());
        }

        // With CONFLICT_IGNORE an existing (id, collectionId) pair makes the insert return -1
        // instead of throwing, which is the signal to try the update.
        long affectedRows = db.insertWithOnConflict(TABLE_RECORDS.getName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        // existing rows are only overwritten by newer data
        if (affectedRows <= 0) {
            // The update runs only when the stored updatedAt sorts strictly before the incoming
            // one as text. An equal or later stored value leaves the row and its attributes
            // untouched, and the record counts as unaffected.
            affectedRows = db.update(TABLE_RECORDS.getName(), cv,
                    RecordColumns.id.getName() + "=? and " + RecordColumns.collectionId.getName() + "=? and " + RecordColumns.updatedAt.getName() + " < ?",
                    new String[] { recordModel.getId(), recordModel.getCollectionId(), recordModel.getUpdatedAt() });

            if (affectedRows > 0) {
                log.d("record updated");
            }
        } else {
            log.d("record created");
        }

        if (affectedRows > 0) {
            // Attribute values are upserted one by one; attributes missing from the model keep
            // their stored rows, since nothing here deletes them.
            for (RecordAttributeModel attributeModel : recordModel.getAttributeModels().values()) {
                updateOrInsert(recordModel.getId(), attributeModel);
            }
        }


        StorageManager.getInstance().closeDatabaseWrite();

        return affectedRows > 0;
    }

    /**
     * Inserts a record's attribute value, or on a duplicate (recordId, collectionAttributeId)
     * overwrites the value with no updatedAt check; it is only reached after the record row itself
     * was written.
     */
    private void updateOrInsert(String recordId, RecordAttributeModel recordAttributeModel) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();

        ContentValues cv = new ContentValues();

        cv.put(RecordAttributeColumns.recordId.getName(), recordId);
        cv.put(RecordAttributeColumns.collectionAttributeId.getName(), recordAttributeModel.getCollectionAttributeId());
        cv.put(RecordAttributeColumns.value.getName(), recordAttributeModel.getValue());

        long affectedRow = db.insertWithOnConflict(TABLE_RECORD_ATTRIBUTES.getName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        if (affectedRow <= 0) {
            db.update(TABLE_RECORD_ATTRIBUTES.getName(), cv,
                    RecordAttributeColumns.recordId.getName() + "=? and " +
                            RecordAttributeColumns.collectionAttributeId.getName() + "=?",
                    new String[] { recordId, recordAttributeModel.getCollectionAttributeId() });
        }

        StorageManager.getInstance().closeDatabaseWrite();
    }


    /**
     * Column definitions shared by the schema builder, the ContentValues keys and the CursorUtils
     * reads, so renaming one here changes all three. The hand-written select list in getRecords
     * repeats these names and has to be kept in step.
     */
    private final static class RecordColumns {
        public final static TableStructure.Column _ID  = new TableStructure.Column("_id", TableStructure.ColumnType.INT);

        public final static TableStructure.Column id                   = new TableStructure.Column("id", TableStructure.ColumnType.TEXT);
        public final static TableStructure.Column collectionId         = new TableStructure.Column("collectionId", TableStructure.ColumnType.TEXT);
        public final static TableStructure.Column createdAt            = new TableStructure.Column("createdAt", TableStructure.ColumnType.TEXT);
        public final static TableStructure.Column updatedAt            = new TableStructure.Column("updatedAt", TableStructure.ColumnType.TEXT_NULLABLE);
        public final static TableStructure.Column spectrumReflectance  = new TableStructure.Column("spectrumReflectance", TableStructure.ColumnType.SPECTRUM);
        public final static TableStructure.Column internalSequence     = new TableStructure.Column("internalSequence", TableStructure.ColumnType.INT);
        public final static TableStructure.Column photoUrl             = new TableStructure.Column("photoUrl", TableStructure.ColumnType.TEXT_NULLABLE);
        public final static TableStructure.Column objTemperature       = new TableStructure.Column("objTemperature", TableStructure.ColumnType.REAL_NULLABLE);
        public final static TableStructure.Column waveLengthStart      = new TableStructure.Column("waveLengthStart", TableStructure.ColumnType.INT_NULLABLE);
        public final static TableStructure.Column waveLengthStep       = new TableStructure.Column("waveLengthStep", TableStructure.ColumnType.INT_NULLABLE);
        public final static TableStructure.Column waveLengthNumWL      = new TableStructure.Column("waveLengthNumWL", TableStructure.ColumnType.INT_NULLABLE);
        public final static TableStructure.Column sampleName           = new TableStructure.Column("sampleName", TableStructure.ColumnType.TEXT);
        public final static TableStructure.Column batchId              = new TableStructure.Column("batchId", TableStructure.ColumnType.TEXT);
     }

    private final static class RecordAttributeColumns {
        public final static TableStructure.Column _ID  = new TableStructure.Column("_id", TableStructure.ColumnType.INT);

        public final static TableStructure.Column recordId               = new TableStructure.Column("recordId", TableStructure.ColumnType.TEXT);
        public final static TableStructure.Column collectionAttributeId  = new TableStructure.Column("collectionAttributeId", TableStructure.ColumnType.TEXT);
        /**
         * value is the only nullable column here, so an attribute row may exist without a value.
         */
        public final static TableStructure.Column value                  = new TableStructure.Column("value", TableStructure.ColumnType.TEXT_NULLABLE);
    }
}
