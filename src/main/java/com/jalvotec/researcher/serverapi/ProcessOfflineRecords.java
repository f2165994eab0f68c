/*
 * Uploads locally stored offline scan records to the server and brings local storage in line with
 * each outcome. start walks every stored record under a process-wide lock. Pending records are
 * sent through ServerAPI.newRecord, then deleted on success or saved with a failure status and a
 * user-facing error; non-pending records are deleted outright. After each handled record, a local
 * broadcast carries its id, status, error, spectrum, wavelengths and the server record id. The
 * last server response stays available through getResponse.
 */
package com.jalvotec.researcher.serverapi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.db.OfflineRecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessOfflineRecords {
	
	/**
	 * Action of the local broadcast sent for each record that start finishes handling.
	 */
	public static final String ACTION_RECORD_UPDATED = "com.jalvotec.consumer.action.RECORD_UPDATED";

	private static final Logger log = Logger.getLogger(ProcessOfflineRecords.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    /**
     * Static, so all instances share it: start calls on different threads run one after another
     * over the stored records.
     */
    private static Lock lock = new ReentrantLock();
	
	private Context context;
	/**
	 * Response of the most recent upload made by this instance. It is null until start uploads
	 * something, and it keeps an older value when a later run finds no pending records.
	 */
	private BaseServerResponse response;


	public ProcessOfflineRecords(Context context) {
		// Holding the application context keeps the object from retaining an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Blocks until the lock is free, then handles records in the order storage returns them.
	 * Returns this so a caller can chain getResponse.
	 */
	public ProcessOfflineRecords start() {
		lock.lock();

        try {
            AnalyticsPrefs prefs = new AnalyticsPrefs(context);

            OfflineRecordsStorage offlineRecordsStorage = StorageManager.getStorage(context, OfflineRecordsStorage.class);

            ServerAPI serverAPI;

            for (OfflineRecordModel model : offlineRecordsStorage.getRecords(context).getRecords()) {

                OfflineRecordModel.Status status;
                // records that are not pending, or that were processed successfully, are removed
                boolean delete = true;

                try {
                    status = model.getStatus();
                    RecordModel recordModel = null;

                    // Only pending records are uploaded. Clearing delete keeps a failed upload in
                    // storage with its new status.
                    if (status == OfflineRecordModel.Status.PENDING_PROCESS) {
                        delete = false;
                        final long uploadStartTime = System.currentTimeMillis();
                        serverAPI = new ServerAPI(ResearcherModelParser.getInstance());

                        // A malformed stored JSON string throws JSONException here. It is caught
                        // below, and the record is then neither saved, deleted nor broadcast while
                        // the loop moves on.
                        response = serverAPI.newRecord(context, model.getCollectionId(), new JSONObject(model.getJson()));

                        final long currUploadTime = System.currentTimeMillis() - uploadStartTime;
                        // The upload time in milliseconds is added to analytics whatever the
                        // outcome.
                        prefs.incAnalyzeTime(currUploadTime);

                        if (response.isSuccess()) {
                            delete = true;
                            model.setStatus(OfflineRecordModel.Status.SUCCESS);
                            recordModel = (RecordModel) response.getModel();
                            model.setWaveLengthModel(recordModel.getWaveLengths());
                            model.setSpectrum(recordModel.getSpectrum());
                            log.d("response ok");

                        } else if (response.isUnAuthorized()) {
                            // Logging out ends the whole run. This record is neither saved nor
                            // broadcast, later records stay untouched, and the finally block still
                            // releases the lock.
                            Utils.performLogout(context);
                            return this;

                        } else if (response.isConnectionError()) {
                            // Saved below with this status. On a later start, a record in any
                            // status other than pending is deleted rather than retried.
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
                                // The error type becomes a string resource name by dropping spaces
                                // and underscores, e.g. "sample too_dark" becomes "sampletoodark".
                                // Any failure in this block falls back to the general message.
                                msg = StringUtils.getString(context, error.getErrorType().replace(" ", "_").replace("_", ""));
                                Iterator<String> iter = error.getErrorJson().keys();
                                while (iter.hasNext()) {
                                    String key = iter.next().replace(" ", "");
                                    // Each key of the error JSON can fill a "{key}" placeholder
                                    // with its value or a "[key]" placeholder with its array.
                                    // Values that resolve as string resource names are replaced by
                                    // that text.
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
                                        // An array ["a", "b"] yields "(a, b)", and an empty array
                                        // yields "()".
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
                            }
                            model.setError(msg);

                        } else if (response.isFail()) {
                            Crashlytics.log(response.getHcasString());
                            log.d("server error");
                            // If none of the response flags above is set, the record stays pending
                            // and is saved unchanged.
                            prefs.incUploadErrorNum();
                            model.setStatus(OfflineRecordModel.Status.FAILED_SERVER);
                            model.setError(context.getString(R.string.quick_scan_failed_unknown));
                        }
                    }

                    // save or delete model
                    if (delete) {
                        // delete is true here after a successful upload or for a record that was
                        // not pending.
                        offlineRecordsStorage.deleteRecord(model.getId());
                    } else {
                        offlineRecordsStorage.update(model);
                    }

                    // A broadcast goes out for every record handled, including deleted non-pending
                    // ones. scan_id is the server record id only after a successful upload and is
                    // null otherwise.
                    broadcastRecordUpdated(model, recordModel != null ? recordModel.getId() : null);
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
	 * The extras carry the model's values after the updates in start, with the status sent by enum
	 * name.
	 */
	private final void broadcastRecordUpdated(OfflineRecordModel model, String scanId) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(ACTION_RECORD_UPDATED);
		intent.putExtra("id", model.getId());
		intent.putExtra("status",  model.getStatus().name());
		intent.putExtra("error", model.getError());
		intent.putExtra("spectrum", model.getSpectrum());
		intent.putExtra("wavelength", model.getWaveLengthModel());
		intent.putExtra("scan_id", scanId);

		broadcastManager.sendBroadcast(intent);
	}
}
