/*
 * Runs background work through JobIntentService. Each static start method builds an Intent with
 * its own action and any extras, and enqueues it under the shared JOB_ID. onHandleWork runs on the
 * service's worker thread, reads the action and hands off to the matching handler. Offline records
 * and offline test models go to ProcessOfflineRecords and ProcessOfflineTestModel. The upgrade
 * check calls ServerAPI directly and stores the result in Prefs. A null intent or an unknown
 * action does nothing.
 */
package com.jalvotec.researcher.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ProcessOfflineRecords;
import com.jalvotec.researcher.serverapi.ProcessOfflineTestModel;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.utils.Prefs;

/**
 * A {@link JobIntentService} subclass for handling asynchronous background work
 * such as processing offline records and test models.
 */
public class BackgroundIntentService extends JobIntentService {

    private static final Logger log = Logger.getLogger(BackgroundIntentService.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * JobIntentService expects one job id per service class, so every start method passes this
     * same value.
     */
    private static final int JOB_ID = 2;

    private static final String ACTION_FETCH_RECORDS = "com.jalvotec.researcher.services.action.FETCH_RECORDS";
    private static final String ACTION_PROCESS_OFFLINE_RECORDS = "com.jalvotec.researcher.services.action.PROCESS_OFFLINE_RECORDS";
    private static final String ACTION_CHECK_UPGRADE = "com.jalvotec.researcher.services.action.CHECK_UPGRADE";
    private static final String ACTION_PROCESS_OFFLINE_TEST_MODEL = "com.jalvotec.researcher.services.action.PROCESS_OFFLINE_TEST_MODEL";

    /**
     * Enqueues a check of the device's file versions (param1) against the firmware the cloud
     * offers; files offered are stored for FirmwareUpgradeActivity.
     */
    public static void startActionCheckUpgrade(Context context, String param1) {
        Intent intent = new Intent(context, BackgroundIntentService.class);
        intent.putExtra("versions", param1);
        intent.setAction(ACTION_CHECK_UPGRADE);
        enqueueWork(context, BackgroundIntentService.class, JOB_ID, intent);
    }

    /**
     * The collection travels as a Serializable extra and is read back with getSerializableExtra in
     * onHandleWork.
     */
    public static void startFetchRecords(Context context, CollectionModel collection) {
        Intent intent = new Intent(context, BackgroundIntentService.class);
        intent.putExtra("collection", collection);
        intent.setAction(ACTION_FETCH_RECORDS);
        enqueueWork(context, BackgroundIntentService.class, JOB_ID, intent);
    }

    public static void startProcessingOfflineRecords(Context context) {
        Intent intent = new Intent(context, BackgroundIntentService.class);
        intent.setAction(ACTION_PROCESS_OFFLINE_RECORDS);
        enqueueWork(context, BackgroundIntentService.class, JOB_ID, intent);
    }

    public static void startProcessingOfflineTestModels(Context context) {
        Intent intent = new Intent(context, BackgroundIntentService.class);
        intent.setAction(ACTION_PROCESS_OFFLINE_TEST_MODEL);
        enqueueWork(context, BackgroundIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            // Actions are compared by calling equals on the constant, so a null action matches no
            // branch and the work item is dropped.
            if (ACTION_CHECK_UPGRADE.equals(action)) {
                final String param1 = intent.getStringExtra("versions");
                handleActionCheckUpgrade(param1);
            } else if (ACTION_FETCH_RECORDS.equals(action)) {
                handleActionFetchRecords((CollectionModel) intent.getSerializableExtra("collection"));

            } else if (ACTION_PROCESS_OFFLINE_RECORDS.equals(action)) {
                handleActionProcessOfflineRecords();

            } else if (ACTION_PROCESS_OFFLINE_TEST_MODEL.equals(action)) {
                handleActionProcessOfflineTestModels();
            }
        }
    }

    private void handleActionProcessOfflineRecords() {
        log.d("handle action process offline records");
        new ProcessOfflineRecords(getApplicationContext()).start();
    }

    private void handleActionProcessOfflineTestModels() {
        log.d("handle action process offline records");
        new ProcessOfflineTestModel(getApplicationContext()).start();
    }

    private void handleActionFetchRecords(CollectionModel collectionModel) {
        log.d("handle action fetch records");

    }

    /**
     * Requests firmware upgrade info for the stored device and stores the
     * resulting firmware files.
     */
    private void handleActionCheckUpgrade(String param1) {
        log.d("handle action check upgrade");

        // Both the BLE id and the I2S tag must be stored. If either is missing, the method returns
        // before any request is made.
        Prefs prefs = new Prefs(this);

        String deviceId = prefs.getDeviceBleId();
        if (deviceId == null) {
            log.e("device ble id null - ignore");
            return;
        }

        String compressionVersion = prefs.getDeviceI2STag();
        if (compressionVersion == null) {
            log.e("compressionVersion is null - ignore");
            return;
        }

        // The request runs synchronously on the worker thread, and the versions string from the
        // intent is passed through unchanged.
        BaseServerResponse res = new ServerAPI(ResearcherModelParser.getInstance()).getFirmwareUpgrade(this, deviceId, param1, compressionVersion);
        if (res.isError()) {
            log.e("firmware upgrade request failed: " + res.getHcasString());
            return;
        }

        // On success the model is cast to FirmwareUpgradeModel, so the parser must produce that
        // type for this response.
        FirmwareUpgradeModel firmwareUpgradeModel = (FirmwareUpgradeModel) res.getModel();

        Prefs preferences = new Prefs(BackgroundIntentService.this);
        preferences.storeFirmwareFiles(firmwareUpgradeModel);
    }
}
