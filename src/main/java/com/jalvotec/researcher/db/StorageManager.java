/*
 * Owns the app's single SQLite connection, hands it out with reference counting, and creates
 * storage objects for the table classes it knows. initializeInstance must run before getInstance,
 * which otherwise throws. Read and write requests share one counter and one connection: the first
 * open fetches the writable database and the matching last close closes it, so every open needs
 * exactly one close. The nested DatabaseHelper drives schema creation and upgrades by
 * instantiating each class in TABLES and calling its onCreate or onUpgrade.
 */
package com.jalvotec.researcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvotec.android.common.utils.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StorageManager {

    private final static Logger log = Logger.getLogger(StorageManager.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private static SQLiteOpenHelper databaseHelper;

    /**
     * Registry of storage classes: getStorage rejects any class not listed here, and the helper
     * runs onCreate and onUpgrade only for these, in this order.
     */
    private final static Class<? extends BaseStorage>[] TABLES      = new Class[] { RecordsStorage.class, OfflineRecordsStorage.class };
    private static final List<Class<? extends BaseStorage>> TABLES_SET = Arrays.asList(TABLES);

    private static StorageManager   instance;

    private SQLiteDatabase          databaseWrite;
    private SQLiteDatabase          databaseRead;

    private AtomicInteger           openWriteCounter = new AtomicInteger();
    private AtomicInteger           openReadCounter  = new AtomicInteger();

    synchronized public static void initializeInstance(Context context) {
        if (instance == null) {
            log.d("initializing database manager instance");

            instance = new StorageManager();

            databaseHelper = new DatabaseHelper(context);
        }
    }

    synchronized public static StorageManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(StorageManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(Context context) method first.");
        }

        return instance;
    }

    synchronized public SQLiteDatabase openDatabaseWrite() {
        // Example: two nested opens give counts 1 and 2 and fetch the database only once; after
        // two closes the count is back to 0 and the connection is closed.
        if (openWriteCounter.incrementAndGet() == 1) {
            log.d("open writable database instance");
            databaseWrite = databaseHelper.getWritableDatabase();
        }

        return databaseWrite;
    }

    synchronized public void closeDatabaseWrite() {
        if (openWriteCounter.decrementAndGet() == 0) {
            log.d("close database WRITE instance");
            databaseWrite.close();
        }
    }

    /**
     * Reads use the writable connection and its counter, so a read held open keeps a writer's
     * connection alive and vice versa.
     */
    synchronized public SQLiteDatabase openDatabaseRead() {
        return openDatabaseWrite();
    }

    synchronized public void closeDatabaseRead() {
        closeDatabaseWrite();
    }

    /**
     * Each call builds a new instance through the class's public (Context) constructor; a class
     * without one fails with a RuntimeException.
     */
    synchronized public static <T extends BaseStorage> T getStorage(Context context, Class<T> clazz) {
        if (!TABLES_SET.contains(clazz)) {
            throw new RuntimeException("you must define " + clazz.getSimpleName() + " in TABLES");
        }

        try {
            return clazz.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("table class must implement constructor(context)", e);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        // If you change the database schema, you must increment the database version.
        private static final int     DATABASE_VERSION = 29;
        private static final String  DATABASE_NAME = "cp.researcher.db";


        /**
         * The version passed here decides when SQLiteOpenHelper calls onCreate or onUpgrade;
         * RecordsStorage wipes its rows only on an upgrade crossing 28.
         */
        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            log.d("on create");

            // Each table class is created with its no-argument constructor. A failure is logged
            // and skipped so the remaining tables are still created.
            for (Class clazz : TABLES) {
                try {
                    log.d("on create: " + clazz.getSimpleName());

                    BaseStorage storage = (BaseStorage) clazz.newInstance();

                    storage.onCreate(db);
                } catch (Exception e) {
                    log.e("failed to instantiate table: " + clazz.getSimpleName(), e);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            log.d("on update: " + oldVersion + ", " + newVersion);

            for (Class clazz : TABLES) {
                try {
                    log.d("on update: " + clazz.getSimpleName());

                    BaseStorage storage = (BaseStorage) clazz.newInstance();

                    storage.onUpgrade(db, oldVersion, newVersion);
                } catch (Exception e) {
                    log.e("failed to instantiate table: " + clazz.getSimpleName(), e);
                }
            }
        }
    }
}
