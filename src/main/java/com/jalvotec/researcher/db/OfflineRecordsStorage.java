/*
 * Persists offline scan records in one SQLite table. Each row holds user and collection ids,
 * sample name, JSON payload, creation time, status, error, response, a spectrum as comma-separated
 * text and optional wavelength settings. Every write or read opens a handle through the shared
 * StorageManager and closes it again afterwards. onCreate and onUpgrade build and migrate the
 * table, and getRecords rebuilds models from rows, newest first. Rows whose sample name equals the
 * test-model marker are kept apart from normal records.
 */
package com.jalvotec.researcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.model.OfflineRecordsModel;
import com.jalvotec.researcher.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class OfflineRecordsStorage extends BaseStorage {

    private static final Logger log = Logger.getLogger(OfflineRecordsStorage.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * Sample name that marks test-model records: getRecords with a null sample name excludes them,
     * and cleanTestModels deletes only them.
     */
    public static final String TEST_MODEL_TEST_MODEL_RECORD = "testModelTestModel";

    /**
     * Schema used both for the create statement and for the table name in every query. A column
     * added here also needs a step in onUpgrade for databases that already exist, as response has.
     */
    private static TableStructure TABLE_RECORDS = new TableStructure.Builder()
            .setName("offline_records")
            .addColumn(RecordColumns.userId)
            .addColumn(RecordColumns.collectionId)
            .addColumn(RecordColumns.sampleName)
            .addColumn(RecordColumns.json)
            .addColumn(RecordColumns.createdAt)
            .addColumn(RecordColumns.status)
            .addColumn(RecordColumns.error)
            .addColumn(RecordColumns.spectrumReflectance)
            .addColumn(RecordColumns.waveLengthStart)
            .addColumn(RecordColumns.waveLengthStep)
            .addColumn(RecordColumns.waveLengthNumWL)
            .addColumn(RecordColumns.response)
            .build();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the table with every column listed in TABLE_RECORDS, response included.
        db.execSQL(TABLE_RECORDS.getSqlCreate());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are checked in ascending version order, so a jump over several versions runs each
        // one. Upgrading from 27 to 29 first empties the table and then adds response; from 28 to
        // 29 only the column is added. Failures go to Crashlytics and are swallowed, so later
        // steps still run.
        if (oldVersion < DbVersions.CLEAN_ALL_DB && newVersion >= DbVersions.CLEAN_ALL_DB) {
            try {
                doClean(db);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        // Existing rows get NULL in the added column.
        if (oldVersion < DbVersions.OFFLINE_RECORD_ADD_RESULT && newVersion >= DbVersions.OFFLINE_RECORD_ADD_RESULT) {
            String sql = "alter table " + TABLE_RECORDS.getName() + "\n" +
                    "add column " + RecordColumns.response.getName() + " text";
            try {
                log.d(sql);
                db.execSQL(sql);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Skips StorageManager initialization and leaves hasDatabaseManagerInitalized false. The
     * methods below still call StorageManager.getInstance, so they rely on the manager having been
     * initialized by other means.
     */
    OfflineRecordsStorage() {
    }

    public OfflineRecordsStorage(Context context) {
        super(context);
    }

    @Override
    public void clean() {
        // Deletes every row but keeps the table; the write handle is released right after.
        doClean(StorageManager.getInstance().openDatabaseWrite());
        StorageManager.getInstance().closeDatabaseWrite();
    }

    /**
     * Takes the handle from the caller, so onUpgrade can clear the table on the database being
     * upgraded without opening the shared handle.
     */
    private void doClean(SQLiteDatabase db) {
        db.delete(TABLE_RECORDS.getName(), null, null);
    }

    /**
     * Removes only rows that match both the collection and the user. Both ids are bound as
     * arguments in the order of the placeholders: collection first, then user.
     */
    public void clean(String userId, String collId) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
        db.beginTransaction();
        db.delete(TABLE_RECORDS.getName(), RecordColumns.collectionId.getName() + "=? and " + RecordColumns.userId.getName() + "=?",
                new String[]{collId, userId});
        db.setTransactionSuccessful();
        db.endTransaction();
        StorageManager.getInstance().closeDatabaseWrite();
    }

    public void cleanTestModels() {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
        db.beginTransaction();
        db.delete(TABLE_RECORDS.getName(), RecordColumns.sampleName.getName() + "=?",
                new String[]{TEST_MODEL_TEST_MODEL_RECORD});
        db.setTransactionSuccessful();
        db.endTransaction();
        StorageManager.getInstance().closeDatabaseWrite();
    }

    /**
     * The id is a long appended as digits, so no quoting is needed; an id with no matching row
     * deletes nothing.
     */
    public void deleteRecord(long id) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
        db.beginTransaction();
        db.execSQL("delete from " + TABLE_RECORDS.getName() + " where " + RecordColumns._ID + "=" + id);
        db.setTransactionSuccessful();
        db.endTransaction();
        StorageManager.getInstance().closeDatabaseWrite();
    }

    /**
     * Each nested add reopens and closes the write handle inside this open, so the handle has to
     * count opens for the outer transaction to stay valid. If any insert throws, the transaction
     * is not marked successful, every insert is rolled back and false is returned.
     */
    public boolean add(OfflineRecordsModel model) {
        // The outer transaction wraps the per-record inserts so the batch commits together.
        // endTransaction runs after the catch, so the transaction is closed on both paths before
        // the handle is released.
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
        db.beginTransaction();
        boolean added = false;
        try {
            for (OfflineRecordModel m : model.getRecords()) {
                // Each insert sets the generated row id on its record, so callers can later update
                // or delete that row.
                add(m);
            }
            db.setTransactionSuccessful();
            added = true;
        } catch (Exception e) {
            log.e("failed to add records model: " + e.toString());
        }
        db.endTransaction();
        StorageManager.getInstance().closeDatabaseWrite();
        return added;
    }

    /**
     * The spectrum is stored as comma-separated text via CursorUtils.fromSpectrum. The wavelength
     * columns are left out when the model has no WaveLengthModel, so they stay NULL.
     */
    public void add(OfflineRecordModel o) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
        ContentValues cv = new ContentValues();
        cv.put(RecordColumns.userId.getName(), o.getUserId());
        cv.put(RecordColumns.collectionId.getName(), o.getCollectionId());
        cv.put(RecordColumns.sampleName.getName(), o.getSampleName());
        cv.put(RecordColumns.json.getName(), o.getJson());
        cv.put(RecordColumns.createdAt.getName(), o.getCreatedAt());
        // Status is stored by enum name, which getRecords parses back with valueOf, so renaming a
        // constant breaks reading rows already stored under the old name.
        cv.put(RecordColumns.status.getName(), o.getStatus().name());
        cv.put(RecordColumns.error.getName(), o.getError());
        cv.put(RecordColumns.response.getName(), o.getResponse());
        cv.put(RecordColumns.spectrumReflectance.getName(), CursorUtils.fromSpectrum(o.getSpectrum()));
        if (o.getWaveLengthModel() != null) {
            cv.put(RecordColumns.waveLengthStart.getName(), o.getWaveLengthModel().getStart());
            cv.put(RecordColumns.waveLengthStep.getName(), o.getWaveLengthModel().getSteps());
            cv.put(RecordColumns.waveLengthNumWL.getName(), o.getWaveLengthModel().getNumWl());
        }
        // insert returns -1 on failure instead of throwing, and that value becomes the record id.
        long id = db.insert(TABLE_RECORDS.getName(), null, cv);
        o.setId(id);
        StorageManager.getInstance().closeDatabaseWrite();
    }

    /**
     * Only status, error and response change; every other column, the spectrum included, keeps its
     * stored value. The row is found by the id set in add or getRecords.
     */
    public void update(OfflineRecordModel o) {
        SQLiteDatabase db = StorageManager.getInstance().openDatabaseWrite();
        ContentValues cv = new ContentValues();
        cv.put(RecordColumns.status.getName(), o.getStatus().name());
        cv.put(RecordColumns.error.getName(), o.getError());
        cv.put(RecordColumns.response.getName(), o.getResponse());
        db.update(TABLE_RECORDS.getName(), cv, "_ID=?", new String[]{String.valueOf(o.getId())});
        StorageManager.getInstance().closeDatabaseWrite();
    }

    /**
     * Reads the current user's test-model records in any status and collection.
     */
    public OfflineRecordsModel getTestModelRecords(Context context) {
        return getRecords(new Prefs(context).getUserID(), null, TEST_MODEL_TEST_MODEL_RECORD, (OfflineRecordModel.Status[]) null);
    }

    /**
     * Reads the current user's records in any status and collection, excluding test-model records.
     */
    public OfflineRecordsModel getRecords(Context context) {
        return getRecords(new Prefs(context).getUserID(), null, null, (OfflineRecordModel.Status[]) null);
    }

    /**
     * Filters by user, then optionally by status (any listed status matches), sample name and
     * collection; a null or empty status list applies no status filter. Errors are logged, and the
     * records gathered so far are returned, so the result is never null.
     */
    public OfflineRecordsModel getRecords(String userId, String collectionId, String sampleName, OfflineRecordModel.Status... status) {
        OfflineRecordsModel model = new OfflineRecordsModel();
        try {
            SQLiteDatabase db = StorageManager.getInstance().openDatabaseRead();
            StringBuilder sb = new StringBuilder();
            // values are bound as query arguments instead of being concatenated into the sql
            List<String> args = new ArrayList<>();
            sb.append("select * from ").append(TABLE_RECORDS.getName()).append(" where ").append(RecordColumns.userId.getName()).append("=? ");
            // String.valueOf turns a null userId into the text "null", which is bound as an
            // ordinary value.
            args.add(String.valueOf(userId));
            if (status != null && status.length > 0) {
                sb.append(" and (");
                for (int i = 0; i < status.length; i++) {
                    // Status names come from the enum and are appended as literals, e.g. two
                    // statuses A and B yield ( offline_records.status='A' or
                    // offline_records.status='B' ).
                    sb.append(" ").append(TABLE_RECORDS.getName()).append(".").append(RecordColumns.status.getName()).append("='").append(status[i].name()).append("'");
                    if (i != status.length - 1) {
                        sb.append(" or ");
                    }
                }
                sb.append(") ");
            }
            if (sampleName != null) {
                sb.append(" and ").append(TABLE_RECORDS.getName()).append(".").append(RecordColumns.sampleName.getName()).append("= ?");
                args.add(sampleName);
            } else {
                // With no sample name the test-model rows are excluded. Because != against NULL is
                // not true in SQL, rows with a NULL sample name are excluded too.
                sb.append(" and ").append(TABLE_RECORDS.getName()).append(".").append(RecordColumns.sampleName.getName()).append(" != ").append("'").append(TEST_MODEL_TEST_MODEL_RECORD).append("'");
            }
            if (collectionId != null) {
                sb.append(" and ").append(TABLE_RECORDS.getName()).append(".").append(RecordColumns.collectionId.getName()).append("=?");
                args.add(collectionId);
            }
            sb.append(" order by ").append(TABLE_RECORDS.getName()).append(".").append(RecordColumns.createdAt.getName()).append(" desc");
            String sql = sb.toString();
            log.d("sql: " + sql);
            // Arguments follow the placeholder order: user, then sample name, then collection,
            // each present only when its clause was appended.
            Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
            while (c.moveToNext()) {
                OfflineRecordModel m = new OfflineRecordModel();
                m.setId(CursorUtils.getInt(c, RecordColumns._ID));
                m.setUserId(CursorUtils.getString(c, RecordColumns.userId));
                m.setCollectionId(CursorUtils.getString(c, RecordColumns.collectionId));
                m.setSampleName(CursorUtils.getString(c, RecordColumns.sampleName));
                // Unknown status text makes valueOf throw, which ends the loop and is caught
                // below.
                m.setStatus(OfflineRecordModel.Status.valueOf(CursorUtils.getString(c, RecordColumns.status)));
                m.setJson(CursorUtils.getString(c, RecordColumns.json));
                m.setCreatedAt(CursorUtils.getString(c, RecordColumns.createdAt));
                m.setError(CursorUtils.getString(c, RecordColumns.error));
                m.setResponse(CursorUtils.getString(c, RecordColumns.response));
                // A WaveLengthModel is attached to every record, even to rows inserted without
                // wavelength values.
                WaveLengthModel wlm = new WaveLengthModel();
                wlm.setSteps(CursorUtils.getInt(c, RecordColumns.waveLengthStep));
                wlm.setStart(CursorUtils.getInt(c, RecordColumns.waveLengthStart));
                wlm.setNumWl(CursorUtils.getInt(c, RecordColumns.waveLengthNumWL));
                m.setWaveLengthModel(wlm);
                // A NULL or unparsable spectrum leaves the record's spectrum null.
                m.setSpectrum(CursorUtils.getSpectrum(c, RecordColumns.spectrumReflectance));

                model.add(m);
            }
            c.close();
            StorageManager.getInstance().closeDatabaseRead();
        } catch (Exception e) {
            log.d(e.toString());
        }
        return model;
    }

    /**
     * Column definitions shared by TABLE_RECORDS and the queries. _ID is not passed to the
     * builder, yet getRecords, update and deleteRecord address rows by it.
     */
    private static final class RecordColumns {
        public static final TableStructure.Column _ID = new TableStructure.Column("_id", TableStructure.ColumnType.INT);
        public static final TableStructure.Column userId = new TableStructure.Column("userId", TableStructure.ColumnType.TEXT);
        public static final TableStructure.Column collectionId = new TableStructure.Column("collectionId", TableStructure.ColumnType.TEXT);
        public static final TableStructure.Column sampleName = new TableStructure.Column("sampleName", TableStructure.ColumnType.TEXT);
        public static final TableStructure.Column createdAt = new TableStructure.Column("createdAt", TableStructure.ColumnType.TEXT);
        public static final TableStructure.Column json = new TableStructure.Column("json", TableStructure.ColumnType.TEXT);
        public static final TableStructure.Column status = new TableStructure.Column("status", TableStructure.ColumnType.TEXT);
        public static final TableStructure.Column error = new TableStructure.Column("error", TableStructure.ColumnType.TEXT_NULLABLE);
        public static final TableStructure.Column response = new TableStructure.Column("response", TableStructure.ColumnType.TEXT_NULLABLE);
        public static final TableStructure.Column spectrumReflectance = new TableStructure.Column("spectrumReflectance", TableStructure.ColumnType.SPECTRUM);
        public static final TableStructure.Column waveLengthStart = new TableStructure.Column("waveLengthStart", TableStructure.ColumnType.INT_NULLABLE);
        public static final TableStructure.Column waveLengthStep = new TableStructure.Column("waveLengthStep", TableStructure.ColumnType.INT_NULLABLE);
        public static final TableStructure.Column waveLengthNumWL = new TableStructure.Column("waveLengthNumWL", TableStructure.ColumnType.INT_NULLABLE);
    }

}
