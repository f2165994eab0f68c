/*
 * Sends stored offline test-model requests to the server one at a time and brings local storage in
 * line with each result. start runs under a process-wide lock. Each pending request gets the
 * current multi-model state from preferences added as "state_info", and a successful reply writes
 * the returned state back, so each request carries the state left by the one before it. Successes
 * and non-pending records are deleted, and failures are saved with an error. A fatal failure stops
 * the run early. Each uploaded request is announced through a local broadcast with its status,
 * error, raw response and fatal flag.
 */
package com.jalvotec.researcher.serverapi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.TestModelResultModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.db.OfflineRecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process TestModel requests saved as OfflineRecordModel's in OfflineRecordsStorage
 *
 */
public class ProcessOfflineTestModel {

    /**
     * Action of the local broadcast sent for each pending request after its upload.
     */
    public static final String ACTION_TEST_MODEL_UPDATED = "com.jalvotec.consumer.action.TEST_MODEL_UPDATED";

    private static final Logger log = Logger.getLogger(ProcessOfflineTestModel.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    /**
     * Static and separate from the lock in ProcessOfflineRecords. A records run and a test-model
     * run can therefore overlap, while two test-model runs cannot.
     */
    private static Lock lock = new ReentrantLock();

    private Context context;
    /**
     * Last server response from start, returned by getResponse. It stays null until an upload
     * happens.
     */
    private BaseServerResponse response;


    public ProcessOfflineTestModel(Context context) {
        this.context = context.getApplicationContext();
    }

    public ProcessOfflineTestModel start() {
        lock.lock();

        try {
            AnalyticsPrefs prefs = new AnalyticsPrefs(context);
            // Supplies the state sent with each request and receives the state returned by each
            // success.
            Prefs testModelPrefs= new Prefs(context);

            OfflineRecordsStorage offlineRecordsStorage = StorageManager.getStorage(context, OfflineRecordsStorage.class);

            ServerAPI serverAPI;

            for (OfflineRecordModel model : offlineRecordsStorage.getTestModelRecords(context).getRecords()) {

                OfflineRecordModel.Status status;
                // records that are not pending, or that were processed successfully, are removed
                boolean delete = true;
                // Set on a connection error, a server failure or an error message that cannot be
                // built. After the record is saved the run ends, leaving later pending requests
                // for a later start.
                boolean isFatal = false;

                try {
                    status = model.getStatus();
                    TestModelResultModel resultModel = null;

                    if (status == OfflineRecordModel.Status.PENDING_PROCESS) {
                        delete = false;
                        final long uploadStartTime = System.currentTimeMillis();
                        serverAPI = new ServerAPI(ResearcherModelParser.getInstance());

                        // add our saved state from pref file.
                        JSONObject json = new JSONObject(model.getJson());
                        // The stored state is parsed, which checks that it is JSON, and then
                        // written back as a string value rather than a nested object. An invalid
                        // stored state throws JSONException, caught below, so the record is
                        // skipped without being saved or broadcast.
                        json.put("state_info", new JSONObject(testModelPrefs.getTestMutliModelState()).toString());

                        response = serverAPI.testModelMany(context, json);

                        final long currUploadTime = System.currentTimeMillis() - uploadStartTime;
                        prefs.incAnalyzeTime(currUploadTime);

                        // The raw response text is stored before branching, so it reaches storage
                        // and the broadcast whatever the outcome.
                        model.setResponse(response.getHcasString());

                        if (response.isSuccess()) {
                            delete = true;
                            model.setStatus(OfflineRecordModel.Status.SUCCESS);
                            resultModel = (TestModelResultModel) response.getModel();
                            // This must happen before the next loop pass, which reads the state
                            // for the following request.
                            testModelPrefs.setTestMutliModelState(resultModel.getState());
                            model.setWaveLengthModel(resultModel.getWaveLengths());
                            model.setSpectrum(resultModel.getSpectrum());
                            log.d("response ok");

                        } else if (response.isUnAuthorized()) {
                            // Ends the run at once: no broadcast and no save or delete for this
                            // record, with later records untouched. The finally block still
                            // releases the lock.
                            Utils.performLogout(context);
                            return this;

                        } else if (response.isConnectionError()) {
                            isFatal = true;
                            model.setStatus(OfflineRecordModel.Status.FAILED_SERVER);
                            model.setError(context.getString(R.string.quick_scan_failed_popup_no_internet));
                            prefs.incSampleErrorNum();

                        } else if (response.isError()) {
                            BaseErrorModel error = (BaseErrorModel) response.getModel();
                            log.d("scan error - " + error);
                            prefs.incSampleErrorNum();
                            model.setStatus(OfflineRecordModel.Status.FAILED_SERVER);

                            String msg;
                            try {
                                // Same message building as for offline records: the error type
                                // becomes a resource name without spaces or underscores, "{key}"
                                // is filled with a value, and "[key]" with a list such as "(a,
                                // b)".
                                msg = StringUtils.getString(context, error.getErrorType().replace(" ", "_").replace("_", ""));
                                Iterator<String> iter = error.getErrorJson().keys();
                                while (iter.hasNext()) {
                                    String key = iter.next().replace(" ", "");
                                    String toReplace = "{" + key + "}";
                                    String toReplaceArray = "[" + key + "]";
                                    String val;
                                    if (msg.contains(toReplace)) {
                                        val = error.getErrorJson().getString(key);
                                        try {
                                            val = StringUtils.getString(context, val);
                                        } catch (Exception ignore) {
                                        }
                                        msg = msg.replace(toReplace, val);
                                    } else if (msg.contains(toReplaceArray)) {
                                        JSONArray array = error.getErrorJson().getJSONArray(key);
                                        val = "(";
                                        for (int i = 0; i < array.length(); i++) {
                                            String r = array.getString(i);
                                            try {
                                                r = StringUtils.getString(context, r);
                                            } catch (Exception e) {
                                                Crashlytics.logException(e);
                                            }
                                            val += r;
                                            if (i + 1 < array.length()) {
                                                val += ", ";
                                            }
                                        }
                                        val += ")";
                                        msg = msg.replace(toReplaceArray, val);
                                    }
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                msg = context.getString(R.string.general_message);
                                // Unlike an ordinary server error, failing to build the message
                                // counts as fatal.
                                isFatal = true;
                            }

                            model.setError(msg);

                        } else if (response.isFail()) {
                            // A response with none of the flags above leaves the record pending
                            // and non-fatal, and it is saved unchanged.
                            isFatal = true;
                            Crashlytics.log(response.getHcasString());
                            log.d("server error");
                            prefs.incUploadErrorNum();
                            model.setStatus(OfflineRecordModel.Status.FAILED_SERVER);
                            model.setError(context.getString(R.string.quick_scan_failed_unknown));
                        }

                        // Sent only for pending records, and before the storage update below.
                        broadcastTestModelUpdated(model, isFatal);
                    }

                    // save or delete model from our local storage
                    if (delete) {
                        offlineRecordsStorage.deleteRecord(model.getId());
                    } else {
                        offlineRecordsStorage.update(model);
                    }

                    // Checked after saving, so the failed record keeps its status and error even
                    // though the run stops.
                    if (isFatal) {
                        return this;
                    }

                } catch (JSONException e) {

                    Crashlytics.logException(e);
                }
            }
        }
        finally {
            lock.unlock();
        }

        return this;
    }

    public BaseServerResponse getResponse() {
        return response;
    }

    /**
     * Carries the record broadcast's extras except scan_id, plus the raw response and the fatal
     * flag.
     */
    private final void broadcastTestModelUpdated(OfflineRecordModel model, boolean isFatal) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(ACTION_TEST_MODEL_UPDATED);
        intent.putExtra("id", model.getId());
        intent.putExtra("status",  model.getStatus().name());
        intent.putExtra("error", model.getError());
        intent.putExtra("response", model.getResponse());
        intent.putExtra("spectrum", model.getSpectrum());
        intent.putExtra("wavelength", model.getWaveLengthModel());
        intent.putExtra("is_fatal", isFatal);

        broadcastManager.sendBroadcast(intent);
    }
}
