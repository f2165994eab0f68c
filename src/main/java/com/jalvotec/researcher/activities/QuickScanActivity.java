/*
 * Runs repeated scans of one sample within a batch and queues each reading for upload. A scan is
 * requested from the connected device, and the callback stores the dark, sample and gradient
 * readings in fields. saveScanForOfflineProcessing then combines them with white reference data,
 * location, photo and record attributes into JSON, stores that as a pending offline record and
 * starts the background service. The service reports progress through a local broadcast, and the
 * receiver applies it to the matching list row. The receiver is registered only between onStart
 * and onStop. doScan must pass the Bluetooth, connection and working checks before performScan
 * checks calibration and starts the device.
 */
package com.jalvotec.researcher.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.QuickScanRecordsListAdapter;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.db.OfflineRecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.model.OfflineRecordsModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.services.BackgroundIntentService;
import com.jalvotec.researcher.services.LastLocationService;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.ImageUtils;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.utils.SoundUtils;
import com.jalvotec.researcher.utils.Utils;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Collection;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickScanActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(QuickScanActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * Status texts shown in this order while a scan runs; changeProcessText shows each for 2000
     * ms, and the last one stays until resetScreen hides the scanning view.
     */
    private static final int[] PROCESS_TEXT = {R.string.process_sampling, R.string.process_create_spectrum};

    private ListView list;

    private View scanning;
    private ImageView imgSpinner;
    private AnimationDrawable spinnerAnimation;

    private TextView txtProcessText;
    private TextView sampleAttributes;

    private TextView txtTake3;
    private View txtTake3Wrapper;

    private RecordModel record;
    /**
     * Batch identifier from the intent; it keys the persisted batch counter and is written into
     * every scan payload and delete request.
     */
    private String batchId;

    /**
     * Reading fields filled by onSuccess and read right after by saveScanForOfflineProcessing;
     * each successful scan overwrites them.
     */
    private String sampleDark = null;
    private String sample = null;
    private String sampleGradient = null;
    /**
     * Value returned by the persisted per-batch counter; it decides whether the take-3 hint shows
     * and is the divisor for the average scan response time in analytics.
     */
    private int batchCounter = 0;

    private CollectionModel collection;
    private boolean isNeedCalibrate = false;
    /**
     * Set when doScan runs while the device is disconnected, so onScioConnected can start the
     * deferred scan once and then clear it.
     */
    private boolean isScanOnConnect = false;
    /**
     * Read from the intent with a default of true, so an absent extra starts a scan on the first
     * onResume; it is cleared after that scan.
     */
    private boolean isAutoScan;

    private boolean isNewBatch = true;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Counts readings that reached onSuccess in this activity instance and is reported as the
     * number of quick scans.
     */
    private int quickScanScanCount = 0;
    private Uri imageFileUri;

    private String sampleDateTime;

    private int status;
    private String photoUrl;

    /**
     * Index of the next PROCESS_TEXT entry to show; reset to 0 when a scan starts and when the
     * screen resets.
     */
    private int processTextIndex = 0;
    /**
     * Set to the exit path just before reportToAnalyticsUploadedSample reads it.
     */
    private String trigger;

    private QuickScanRecordsListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A local image file is used only when the extra is present; when set,
        // saveScanForOfflineProcessing sends the image data and ignores photoUrl.
        if (intent.hasExtra("image.file.uri")) {
            imageFileUri = intent.getParcelableExtra("image.file.uri");
        }

        isAutoScan = intent.getBooleanExtra("auto.action", true);
        batchId = intent.getStringExtra("batch.id");
        record = (RecordModel) intent.getSerializableExtra("record.model");
        collection = (CollectionModel) intent.getSerializableExtra("collection.model");
        String scan_id = (String) intent.getSerializableExtra("scan.id");

        if(scan_id!=null){
            record.setId(scan_id);
        }

        // The record's existing photo URL is sent only when no local image file was passed.
        if (record != null) {
            photoUrl = record.getPhotoUrl();
        }

        setContentView(R.layout.activity_quick_scan);

        list = viewById(R.id.list);
        scanning = viewById(R.id.scanning);

        adapter = new QuickScanRecordsListAdapter(this);

        list.setAdapter(adapter);
        list.setLongClickable(true);
        // Long press acts by row status: a server failure shows an error that ends in removing the
        // row, a missing connection shows the error only, and a success with a scan id asks to
        // delete the scan.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // The position indexes the adapter's record list directly, where row 0 is the
                // entry for the current record added in onResume.
                final OfflineRecordModel recordsToShow = adapter.getData().getRecords().get(position);
                if (recordsToShow.getStatus() ==  OfflineRecordModel.Status.FAILED_SERVER ){
                    MessagePopup popup =  new MessagePopup(getActivity(), MessagePopup.Type.ERROR,getRootView());
                    popup.setTitle(getActivity().getString(R.string.quick_scan_failed_popup_title));
                    popup.setHtmlMessage(recordsToShow.getError()+getString(R.string.quick_scan_failed_message_additional));

                    // The popup can only be dismissed with OK, and OK removes the failed row from
                    // the adapter's list.
                    popup.disableClosePopup();
                    popup.setOkOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes by the position captured at long-press time, on the
                                    // UI thread, and then refreshes the list.
                                    adapter.getData().getRecords().remove(position);
                                    adapter.notifyDataSetChanged();

                                }
                            });
                        }
                    });
                    popup.show();
                }


                else if (recordsToShow.getStatus() ==  OfflineRecordModel.Status.FAILED_NO_CONNECTION ){
                    MessagePopup popup =  new MessagePopup(getActivity(), MessagePopup.Type.ERROR,getRootView());
                    popup.setTitle(getActivity().getString(R.string.quick_scan_failed_popup_title));
                    popup.setHtmlMessage(recordsToShow.getError());
                    popup.show();
                }

                // Rows whose status is SUCCESS include the initial entry, whose scan id is the
                // current record's id. Rows without a scan id are ignored.
                if(recordsToShow.getStatus() ==  OfflineRecordModel.Status.SUCCESS){
                    if (recordsToShow.getScanId()!=null){
                        deleteScan(recordsToShow,position);
                    }
                }
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        imgSpinner = viewById(R.id.imgSpinner);
        // The image view's drawable must be an AnimationDrawable, or this cast throws.
        this.spinnerAnimation = (AnimationDrawable) imgSpinner.getDrawable();
        this.spinnerAnimation.setEnterFadeDuration(500);
        this.spinnerAnimation.setExitFadeDuration(500);

        txtProcessText = viewById(R.id.txtProcessText);
        txtProcessText.setText("");
        processTextIndex = 0;

        sampleAttributes = viewById(R.id.txtAttString);
        sampleAttributes.setText(record.getInternalSampleAttributesString(this, collection, true));

        // The counter is incremented once per creation of the screen. For example, a returned
        // value of 3 hides the take-3 hint below.
        batchCounter = getPrefs().incBatchIdCounter(batchId);

        analyticsPrefs = new AnalyticsPrefs(getActivity());
        analyticsPrefs.setResTime(0L);
        analyticsPrefs.resetAnalyzeTime();

        // A counter of 0 or 1 is treated as the start of a batch, so the deleted-sample analytics
        // count is reset.
        if (batchCounter <= 1) {
            analyticsPrefs.resetDeletedSamples();
        }

        log.d("batch id and counter: " + batchId + ": " + batchCounter);

        txtTake3Wrapper = viewById(R.id.txtTake3Wrapper);
        txtTake3 = viewById(R.id.txtTake3);
        // The hint shows only while the counter is below 3 and the intent carries first.time set
        // to true. For example, counter 2 with first.time shows it, and counter 2 without it hides
        // it.
        if (batchCounter >= 3) {
            ViewUtils.setVisibility(View.GONE, txtTake3, txtTake3Wrapper);
        } else if (intent.getBooleanExtra("first.time", false)) {
            ViewUtils.setVisibility(View.VISIBLE, txtTake3, txtTake3Wrapper);
            txtTake3.setText(R.string.results_take_3);
        } else {
            ViewUtils.setVisibility(View.GONE, txtTake3, txtTake3Wrapper);
        }
        // The title bar's back control is disabled, so the screen is left through Done or the
        // system back key, and both report analytics.
        getTitleBarView().setTitle(getString(R.string.sample_name, record.getSampleName())).setBackEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means record updates reach this screen only
        // while it is started. The action string must match the one the service broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(recordUpdatedReceiver, new IntentFilter("com.jalvotec.consumer.action.RECORD_UPDATED"));
        // Processing is also started on each start, so records still pending from earlier scans
        // get picked up.
        BackgroundIntentService.startProcessingOfflineRecords(this);
    }

    @Override
    protected void onResume() {
        // Each resume replaces the adapter data with a single entry for the current record, so
        // rows added by earlier scans are no longer listed after the screen returns, for example
        // from calibration.
        super.onResume();

        // The current record is shown as the first entry of the list
        OfflineRecordModel emptyRecord = new OfflineRecordModel();
        emptyRecord.setUserId(getPrefs().getUserID());
        emptyRecord.setCollectionId(this.record.getCollectionId());
        emptyRecord.setSampleName(this.record.getSampleName());
        emptyRecord.setCreatedAt(DateUtils.getNow());
        // Marked SUCCESS with the record's id as its scan id, so a long press on it offers
        // deletion like any finished scan.
        emptyRecord.setStatus(OfflineRecordModel.Status.SUCCESS);
        emptyRecord.setScanId(record.getId());

        OfflineRecordsModel model  = new OfflineRecordsModel();
        model.add(emptyRecord);
        adapter.setData(model);
        scrollToEndOfList();

        // Only the first resume scans automatically, because the flag is cleared right after.
        if (isAutoScan) {
            doScan();
            this.isAutoScan = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordUpdatedReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled calibration closes this screen. A successful one re-checks the calibration
        // status and updates the title bar indicator, but does not restart the scan.
        if (requestCode == C.REQ_CALIBRATE) {
            if (resultCode != Activity.RESULT_OK) {
                finish();
                return;
            }
            isNeedCalibrate = isCalibrateNeeded() != CalibrateStatus.NO_NEED;
            getTitleBarView().showNeedCalibrate(true, isNeedCalibrate);
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.txtWarningWhy: {
                startActivity(new Intent(this, WeakSignalActivity.class));
                break;
            }
            case R.id.btnScan: {
                // The button checks the connection itself and shows a message, unlike doScan,
                // which would silently defer the scan until connect.
                if (!isConnected()) {
                    showScioNotConnectedMessage();
                    return;
                }
                doScan();
                break;
            }
            case R.id.btnDone:
                // Done and the back key take the same exit: analytics report, the SampleActivity
                // close flag, RESULT_OK and finish.
                trigger = "done_button";
                reportToAnalyticsUploadedSample();
                SampleActivity.needToClose = true;
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.btnDeleteLastScreen:
                break;
            default:
                super.clickHandler(view);
        }
    }

    @Override
    public void onBackPressed() {
        trigger = "back_button";
        reportToAnalyticsUploadedSample();
        SampleActivity.needToClose = true;
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onScioButton() {
        super.onScioButton();
        // The device button starts a scan only while this activity is active, so presses while
        // another screen is in front do nothing here.
        if (isActivityActive()) {
            doScan();
        }
    }

    @Override
    protected void onScioTimeout(int requestCode) {
        super.onScioTimeout(requestCode);
        // Reached when the timeout armed in performScan expires before the device answers; the
        // screen is reset so a new scan can be started.
        showScioTimeout();
        resetScreen();
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        resetScreen();
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        // Runs the scan deferred by doScan only if the connection is still up when this callback
        // runs.
        if (this.isScanOnConnect && isConnected()) {
            log.d("scan on connected true");
            this.isScanOnConnect = false;
            doScan();
        }
    }

    private void doScan() {
        // The press time is recorded before any check, so even an ignored press overwrites it.
        // onSuccess measures response time from the latest recorded press.
        analyticsPrefs.setScannedPressed(System.currentTimeMillis());

        if (!hasBT()) {
            showNoBluetoothMessage();
            return;
        }

        if (!isConnected()) {
            log.d("do scan ignore: not connected");
            // No message is shown; the scan waits for onScioConnected.
            this.isScanOnConnect = true;
            return;
        }

        // The working flag is set by performScan and cleared only by resetScreen, which prevents a
        // second scan from overlapping a running one.
        if (isWorking()) {
            log.d("do scan ignored: working");
            return;
        }

        performScan();
    }

    private void performScan() {
        // When calibration is needed, the screen is reset and the calibration screen is launched
        // instead of scanning; its result arrives in onActivityResult.
        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            log.d("calibration needed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetScreen();
                    startCalibrate();
                }
            });
            return;
        }

        // Arms the base class timeout before the device is asked to scan; each completion path
        // below clears it again.
        requestScioTimout(1);
        setWorking(true);

        showBlockContent(true, false, true);

        scanning.setVisibility(View.VISIBLE);
        this.spinnerAnimation.setEnterFadeDuration(500);
        this.spinnerAnimation.setExitFadeDuration(500);
        this.spinnerAnimation.start();

        // Restarts the status text sequence from its first entry for this scan.
        processTextIndex = 0;
        changeProcessText();

        analyticsPrefs.setBTSend(System.currentTimeMillis());

        // Callbacks that touch views post their work to the UI thread with runOnUiThread.
        getScioDevice().scan(new ScioDeviceScanHandler() {
            @Override
            public void onLightOff() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                        SoundUtils.getInstance().playResultReadySound(QuickScanActivity.this);
                    }
                });
            }

            @Override
            public void onSuccess(ScioReading scioReading) {

                // Response time is the result time minus the last press time, added to the running
                // total. For example, a press at 10,000 ms and a result at 12,500 ms add 2,500 ms.
                clearScioTimoutAll();
                analyticsPrefs.setResultReceived(System.currentTimeMillis());
                long responseWaitTime = analyticsPrefs.getResultReceived() - analyticsPrefs.getScannedPressed();

                analyticsPrefs.incResTime(responseWaitTime);
                clearScioTimoutAll();
                analyticsPrefs.setBTReceived(System.currentTimeMillis());

                // The reading must be copied into fields before saveScanForOfflineProcessing runs,
                // because that method builds the payload from these fields.
                sampleDark = scioReading.getDarkSample();
                sample = scioReading.getSample();
                sampleDateTime = DateUtils.getNow();
                sampleGradient = scioReading.getSampleGradient();

                status = scioReading.getStatus();

                quickScanScanCount++;
                saveScanForOfflineProcessing();
                // The screen is reset only after the save, so the working flag stays set and
                // blocks another scan while the payload is being built.
                resetScreen();
            }

            @Override
            public void onNeedCalibrate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Launches calibration without resetting the screen; onActivityResult
                        // handles the outcome.
                        startCalibrate();
                        log.d("startCalibrate onNeedCalibrate " + isCalibrateNeeded());
                    }
                });
            }

            // Error and timeout clear the timer, show a message and reset the working state and
            // the spinner.
            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearScioTimoutAll();
                        showScioTimeout();
                        resetScreen();
                    }
                });
            }

            @Override
            public void onTimeout() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearScioTimoutAll();
                        showScioTimeout();
                        resetScreen();
                    }
                });
            }
        });
    }

    private void startCalibrate() {
        Intent i = new Intent(this, CalibrateActivity.class);
        // Tags the launch with its origin screen for the calibration screen's analytics.
        i.putExtra("analytics.from.screen", "new_record");
        startActivityForResult(i, C.REQ_CALIBRATE);
    }

    /**
     * Runs on the thread that delivered onSuccess. It builds the upload payload, stores it as a
     * PENDING_PROCESS offline record, appends that record to the list and starts the background
     * service.
     */
    private void saveScanForOfflineProcessing() {

        Performance.start("saveScanForOfflineProcessing", null);

        clearScioTimoutAll();

        // The sound plays on its own thread so it does not delay building and storing the payload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SoundUtils.getInstance().playResultReadySound(QuickScanActivity.this);
            }
        }).start();

        try {

            final Prefs prefs = getPrefs();
            // White reference samples and their timestamp come from the stored device preferences
            // and are sent alongside this reading.
            final ScioDevicePreferences devicePreferences = new ScioDevicePreferences(this);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("batch_id", batchId);
            jsonObject.put("device_id", prefs.getSCiOId());
            jsonObject.put("sampled_at", sampleDateTime);
            // The stored white reference timestamp is cast to long and formatted as an ISO date
            // string.
            jsonObject.put("sampled_white_at", DateUtils.asISODate((long) devicePreferences.getWhiteReferenceTimestamp()));
            jsonObject.put("scio_edition", "scio_edition");

            jsonObject.put("collection_id", record.getCollectionId());

            // The local image is decoded from its file path, rotated to match its orientation,
            // scaled for the server and encoded as Base64 JPEG at quality 100 with no line
            // wrapping.
            if (imageFileUri != null) {
                Bitmap bitmap = ImageUtils.scaleBitmapToServer(BitmapFactory.decodeFile(imageFileUri.getPath()), ImageUtils.getRotationBasedOnOrientation(imageFileUri.getPath()));
                String photo = ImageUtils.encodeTobase64(bitmap, Bitmap.CompressFormat.JPEG, 100, Base64.NO_WRAP);
                log.d("add photo length: " + photo.length());
                jsonObject.put("photo", photo);
            } else if (photoUrl != null) {
                jsonObject.put("photo_url", photoUrl);
            }

            Location location = LastLocationService.getLastKnownLocation();
            jsonObject.put("mobile_GPS", LastLocationService.getLocationJSONObject(LastLocationService.getLastKnownAddress(), location));

            jsonObject.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));
            jsonObject.put("sample", sample);
            jsonObject.put("sample_dark", sampleDark);

            jsonObject.put("sample_white", devicePreferences.getWhiteReferenceSample());
            jsonObject.put("sample_white_dark", devicePreferences.getWhiteReferenceDarkSample());
            // Gradient fields are added in pairs, for the sample and the white reference, and only
            // when the reading carried a gradient.
            if (this.sampleGradient != null) {
                jsonObject.put("sample_gradient", sampleGradient);
                jsonObject.put("sample_white_gradient", devicePreferences.getWhiteReferenceSampleGradient());
            }

            jsonObject.put("i2s_tag_config", prefs.getDeviceI2STag());

            JSONArray attributesArray = new JSONArray();
            Collection<RecordAttributeModel> attributeModels = record.getAttributeModels().values();

            // Attributes with a null or empty value are skipped. Those not found in the
            // collection's internal attribute map are sent as the raw string; known ones are
            // converted by their type below.
            for (RecordAttributeModel model : attributeModels) {

                if (model.getValue() == null || "".equals(model.getValue())) {
                    continue;
                }

                JSONObject recordObject = new JSONObject();

                recordObject.put("collection_attribute_id", model.getCollectionAttributeId());

                CollectionAttributeModel internalAttributes = collection.getInternalAttributesMap().get(model.getCollectionAttributeId());

                if (internalAttributes == null) {
                    recordObject.put("value", model.getValue());
                    attributesArray.put(recordObject);
                    continue;
                }

                if (internalAttributes.isBoolean()) {
                    String value = model.getValue();
                    // This check cannot be reached with null, because null values were already
                    // skipped above.
                    if (value == null) {
                        continue;
                    }
                    // A boolean is true only when the value equals the localized yes string. For
                    // example, a stored value equal to R.string.boolean_yes sends true, and any
                    // other text sends false.
                    recordObject.put("value", value.equals(this.getString(R.string.boolean_yes)));
                } else if (internalAttributes.isNumeric()) {
                    // A numeric value that getValueAsNumber cannot turn into a Float is left out
                    // of the array entirely.
                    Float avalueAsNumber = model.getValueAsNumber();
                    if (avalueAsNumber == null) {
                        continue;
                    }
                    recordObject.put("value", avalueAsNumber);
                } else if (internalAttributes.isDate()) {
                    recordObject.put("value", model.getValue());
                } else if (internalAttributes.isDatetime()) {
                    recordObject.put("value", model.getValue());
                } else {
                    recordObject.put("value", model.getValue());
                }

                attributesArray.put(recordObject);
            }

            jsonObject.put("attributes", attributesArray);

            log.d("new record json:\n" + jsonObject);

            // handleRecordUpdate finds rows by getId(), so the row added here is updated only when
            // its id matches the id the service broadcasts for it.
            OfflineRecordsStorage db = (OfflineRecordsStorage) StorageManager.getStorage(this, OfflineRecordsStorage.class);
            final OfflineRecordModel offlineRecordModel = new OfflineRecordModel();
            offlineRecordModel.setUserId(prefs.getUserID());
            offlineRecordModel.setCollectionId(this.record.getCollectionId());
            offlineRecordModel.setJson(jsonObject.toString());
            offlineRecordModel.setSampleName(this.record.getSampleName());
            offlineRecordModel.setCreatedAt(DateUtils.getNow());
            offlineRecordModel.setStatus(OfflineRecordModel.Status.PENDING_PROCESS);
            db.add(offlineRecordModel);

            // The adapter is changed on the UI thread because this method may run on the device
            // callback thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.getData().add(offlineRecordModel);
                    adapter.notifyDataSetChanged();
                    scrollToEndOfList();
                }
            });

            BackgroundIntentService.startProcessingOfflineRecords(this);
            log.d("response ok");

        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        Performance.end("saveScanForOfflineProcessing");
    }

    private void scrollToEndOfList() {
        // Posting delays the selection until the list has handled the data change; count minus 1
        // selects the last row.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Every path that ends a scan funnels here: success, error, timeout, disconnect and
     * calibration. It clears the timeout, releases the working flag and hides the spinner and the
     * stop hint, always on the UI thread.
     */
    private void resetScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBlockContent(false, false, false);
                clearScioTimoutAll();
                setWorking(false);
                processTextIndex = 0;
                scanning.setVisibility(View.GONE);
                spinnerAnimation.stop();
                viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
            }
        });
    }

    private BroadcastReceiver recordUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleRecordUpdate(intent);
        }
    };

    private void handleRecordUpdate(Intent intent) {
        // An id of -1 means the broadcast carried no id, and then nothing is updated. The status
        // extra must be the name of a Status constant for valueOf to succeed.
        long id = intent.getLongExtra("id", -1);
        OfflineRecordModel.Status status = OfflineRecordModel.Status.valueOf(intent.getStringExtra("status"));
        String error = intent.getStringExtra("error");
        Float[] spectrum = (Float[]) intent.getExtras().get("spectrum");
        WaveLengthModel wavelengthModel = (WaveLengthModel) intent.getSerializableExtra("wavelength");

        String scan_id = intent.getStringExtra("scan_id");

        log.d("received offline record update: id=" + id + ", status=" + status.name());
        if (id != -1) {
            // Only the first row with a matching id is updated; the loop stops after it.
            for (OfflineRecordModel recordsToShow : adapter.getData().getRecords()) {
                if (recordsToShow.getId() == id) {
                    log.d("updating record status");
                    recordsToShow.setStatus(status);
                    recordsToShow.setSpectrum(spectrum);
                    recordsToShow.setError(error);
                    recordsToShow.setScanId(scan_id);
                    recordsToShow.setWaveLengthModel(wavelengthModel);
                    adapter.notifyDataSetChanged();
                    // On success the local counter is bumped so the take-3 hint hides once it
                    // reaches 3. It is then replaced by the persisted counter's new value. For
                    // example, 2 becomes 3 and hides the hint, then takes whatever
                    // incBatchIdCounter returns.
                    if (OfflineRecordModel.Status.SUCCESS == status) {
                        batchCounter += 1;
                        if (batchCounter >= 3) {
                            ViewUtils.setVisibility(View.GONE, txtTake3, txtTake3Wrapper);
                        }
                        batchCounter = getPrefs().incBatchIdCounter(batchId);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Gathers the batch statistics for the Quick Scan Uploaded Sample event from the analytics
     * preferences and this screen's counters.
     */
    private void reportToAnalyticsUploadedSample() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Quick Scan Uploaded Sample");
        event.setValue("sample_type", analyticsPrefs.getNewScanMode());
        event.setValue("triggered_by", trigger);
        event.setValue("number_of_scans_in_quick", quickScanScanCount);
        event.setValue("number_of_samples", batchCounter);
        event.setValue("number_of_deleted_samples", analyticsPrefs.getDeletedSamples());
        event.setValue("number_of_samples_error_weak_intensity", analyticsPrefs.getWeakSamples());
        event.setValue("number_of_samples_error_high_ambient", analyticsPrefs.getHighSamples());
        // The error count is the sum of the high-ambient and weak-intensity sample counts.
        event.setValue("number_of_samples_error", analyticsPrefs.getHighSamples() + analyticsPrefs.getWeakSamples());
        // The average scan response time is the running total divided by the batch counter. For
        // example, 7,500 ms over a counter of 3 gives 2,500 ms. A counter of 0 reports 0 instead
        // of dividing.
        event.setValue("average_response_time_of_scans", batchCounter == 0 ? 0L : analyticsPrefs.getResTime() / batchCounter);
        event.setValue("average_response_time_of_analyze", analyticsPrefs.getAnalyzedSamples() == 0 ? 0L : analyticsPrefs.getAnalyzeTime() / analyticsPrefs.getAnalyzedSamples());
        event.setValue("User ID", getPrefs().getUserID());
    }

    /**
     * Shows the current entry, advances the index and schedules the next entry 2000 ms later only
     * if one remains. With two entries, sampling shows at 0 ms and creating the spectrum at 2000
     * ms, then nothing more is scheduled.
     */
    private void changeProcessText() {
        // Stops the sequence once the activity is no longer active, so no delayed call touches its
        // views.
        if (!isActivityActive()) {
            return;
        }

        if (this.processTextIndex >= PROCESS_TEXT.length) {
            return;
        }

        int textId = PROCESS_TEXT[processTextIndex];
        processTextIndex++;

        txtProcessText.setText(textId);

        if (processTextIndex < PROCESS_TEXT.length) {
            txtProcessText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeProcessText();
                }
            }, 2000);
        }
    }

    @Override
    public void setupContextualSettings() {
        ContextualSettingsItem scioSettingsMenuItem = new ContextualSettingsItem(
                R.drawable.settings_rename_scio,
                getString(R.string.contextual_settings_scio_settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(QuickScanActivity.this, ScioSettingsActivity.class));
                    }
                });

        getTitleBarView().addContexualSettingsItem(scioSettingsMenuItem, true);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);
    }


    /**
     * Builds a minimal RecordModel carrying the collection id and name, the batch id and the row's
     * scan id as record id, then sends the delete request to the server in the background.
     */
    private void deleteRecord(final OfflineRecordModel model){

        showLoading(true);

        final RecordModel record = new RecordModel();

        record.setCollectionId(collection.getId());
        record.setInternalCollectionName(collection.getName());

        Set<String> keys = record.getAttributeModels().keySet();

        for (String key : keys) {
            RecordAttributeModel newAttModel = new RecordAttributeModel();
            newAttModel.setCollectionAttributeId(key);
            newAttModel.setValue(record.getAttributeModels().get(key).getValue());
            record.addAttribute(newAttModel);
        }
        record.setBatchId(batchId);

        // The server identifies the scan to delete by this id, taken from the list row.
        record.setId(model.getScanId());

        SimpleAsyncTask.execute(new ServerAsyncTask() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // The server call runs in doInBackground; its response is handled in
                // onPostExecute.
                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                BaseServerResponse response = serverAPI.deleteRecord(getApplicationContext(), record);
                return response;
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {

                // An unauthorized response logs the user out and returns before the loading
                // indicator is hidden.
                if (response.isUnAuthorized()) {
                    Utils.performLogout(getBaseContext());
                    return;
                }

                // On failure the error is logged and a toast is shown; the row already removed in
                // deleteScan is not added back.
                if (response.isFail()) {
                    ServerApiException exception = new ServerApiException(response);
                    Crashlytics.logException(exception);
                    log.w("failed to delete record");
                    Utils.toast(getApplicationContext(), R.string.toast_failed_to_delete);
                    showLoading(false);
                    return;
                }

                if (response.isSuccess()) {
                    // On success the screen closes only when no rows remain, taking the same exit
                    // as Done but without the analytics report.
                    if (QuickScanActivity.this.adapter.getData().getRecords().size() == 0) {
                        showLoading(false);
                        SampleActivity.needToClose = true;
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                log.d("delete record success");
                showLoading(false);

            }
        });

    }


    /**
     * Asks for confirmation first. On OK the row is removed from the list at once, and then the
     * server delete is started, without waiting for its result.
     */
    public void deleteScan(final OfflineRecordModel scanToDelete, final int position){
        new MessagePopup(getActivity(), MessagePopup.Type.OK,getTitleBarView())
                .setTitle(R.string.message_delete_title)
                .setMessage(R.string.message_are_you_sure)
                .setDefaultCancel().setOkOnClick(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.getData().getRecords().remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        deleteRecord(scanToDelete);
                    }
                }).show();
    }
}
