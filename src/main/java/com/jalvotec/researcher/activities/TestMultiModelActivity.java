/*
 * Shows the results of several prediction models for one collection and lets the user keep
 * scanning with the connected spectrometer, adding each new result as it comes back. onCreate
 * reads the first result from the launching intent and builds two structures from it: the results
 * map, with one entry per model name holding a list of result groups where new groups go in at the
 * front, and the records list that feeds the spectrum chart. It then renders both. A scan runs
 * through doScan, performScan and the device callbacks into saveScanForOfflineProcessing, which
 * stores the request as a pending offline record and starts the background service. That service's
 * broadcast reaches handleRecordUpdate, which merges the parsed results into the map and calls
 * redraw; redraw rebuilds every row from the map and the isProcessing flag.
 */
package com.jalvotec.researcher.activities;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.ModelNameModel;
import com.jalvotec.common.model.ModelResultModel;
import com.jalvotec.common.model.ModelsNameModel;
import com.jalvotec.common.model.SpectrumHolderModel;
import com.jalvotec.common.model.TestModelResultModel;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.db.OfflineRecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.services.BackgroundIntentService;
import com.jalvotec.researcher.services.LastLocationService;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.utils.SoundUtils;
import com.jalvotec.researcher.utils.Utils;
import com.jalvotec.researcher.widgets.ChartView;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Relies on inherited helpers such as isConnected, setWorking, requestScioTimout,
 * clearScioTimoutAll, isActivityActive and getTitleBarView for device state, scan timeouts and the
 * title bar.
 */
public class TestMultiModelActivity extends BaseScioAwareActivity {


    /**
     * Chart colours: earlier spectra are drawn in the light grey, and the newest one in the blue
     * at double width (see drawChart and addSpectrumToChart).
     */
    private final static int GRAPH_OTHERS_COLOR = Color.parseColor("#E1E1E1");
    private final static int GRAPH_NEW_COLOR = Color.parseColor("#08B4E7");
    /**
     * HH gives a 24-hour hour while aa still appends the locale's AM/PM marker, so 14:05 prints as
     * "14:05 PM" in an English locale.
     */
    private static final String SCAN_DATE_TIME_FORMAT = "HH:mm aa";

    /**
     * Created in onCreate with the device's default locale and used to format every time label in
     * the result rows.
     */
    private SimpleDateFormat TODAY_DATE_FORMAT;


    private static final Logger log = Logger.getLogger(TestMultiModelActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * Filled from the launching intent by handleIntentParameters; record carries the first scan's
     * results and spectrum, and collectionModels holds the model list that seeds the results map.
     */
    private String          collectionId;
    private TestModelResultModel record;
    private CollectionModel collection;
    private ModelsNameModel collectionModels;


    /**
     * Raw readings from the last successful scan, set in the onSuccess callback and read straight
     * after by saveScanForOfflineProcessing; sampleGradient may stay null, in which case both
     * gradient fields are left out of the request.
     */
    private String sampleDark = null;
    private String sample = null;
    private String sampleGradient = null;
    /**
     * Recomputed after a successful calibration and passed to the title bar's need-calibrate
     * indicator.
     */
    private boolean isNeedCalibrate = false;
    private String state;


    /**
     * Status lines that changeProcessText shows in turn during a scan, one every 2000 ms.
     */
    private static final int[] PROCESS_TEXT = {
            R.string.process_sampling, R.string.process_create_spectrum
    };

    /**
     * Next position in PROCESS_TEXT; reset to 0 at the start of each scan and in resetScreen.
     */
    private int processTextIndex = 0;
    /**
     * Set with DateUtils.getNow() when a scan succeeds and sent as sampled_at.
     */
    private String sampleDateTime;
    private RelativeLayout root;
    private LinearLayout mainLin;

    /**
     * Overlay shown while a scan runs; performScan makes it visible and resetScreen hides it
     * again.
     */
    private View scanning;
    private AnimationDrawable spinnerAnimation;
    private ImageView imgSpinner;
    private TextView txtProcessText;

    /**
     * Receives the background service's result broadcasts; onStart registers it and onStop
     * unregisters it, so updates sent while the activity is stopped do not reach this screen.
     */
    private BroadcastReceiver recordUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            handleRecordUpdate(intent);

        }
    };

    //records array  to be used as input to draw the chart
    private Map<ModelWrapper, List<ModelResultWrapper>> results = new HashMap<>();
    /**
     * Holds the first scan, added by handleFirstScan, followed by each scan this screen saves;
     * drawChart uses the position in this list to pick the highlighted spectrum, and
     * handleRecordUpdate finds entries in it by id.
     */
    private List<OfflineRecordModel> records = new ArrayList<>();
    private ChartView chartView;
    /**
     * True from the moment a scan is stored until the next update broadcast arrives; while it is
     * set, redraw adds spinning pending rows for the result not yet returned.
     */
    private boolean isProcessing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TODAY_DATE_FORMAT = new SimpleDateFormat(SCAN_DATE_TIME_FORMAT, Locale.getDefault());
        // The order matters: the results map must exist before handleFirstScan adds to it,
        // setContentView must come before initChart and setupUI look up views, and redraw needs
        // mainLin from setupUI.
        handleIntentParameters();
        initModelsResultMap();
        handleFirstScan();
        setContentView(R.layout.activity_test_multi_model);

        initChart();
        setupUI();


        // Draws the first scan's results at once, before any scan is made on this screen.
        redraw();

        processTextIndex = 0;



    }

    /**
     * Looks up the layout's views; the spinner's drawable must be an AnimationDrawable, or the
     * cast throws.
     */
    private void setupUI() {

        root = (RelativeLayout) viewById(R.id.root);
        mainLin = (LinearLayout) viewById(R.id.mainLin);

        scanning = viewById(R.id.scanning);
        imgSpinner = (ImageView) viewById(R.id.imgSpinner);

        //animations
        spinnerAnimation = (AnimationDrawable) imgSpinner.getDrawable();
        // Cross-fades of 500 ms between spinner frames; performScan sets the same values again
        // before each start.
        spinnerAnimation.setEnterFadeDuration(500);
        spinnerAnimation.setExitFadeDuration(500);

        txtProcessText = (TextView) viewById(R.id.txtProcessText);
        txtProcessText.setText("");


    }

    /**
     * Feeds the scan that opened this screen into the chart list and the results map, so the first
     * redraw has something to show.
     */
    private void handleFirstScan() {
        OfflineRecordModel recordToAdd = new OfflineRecordModel();
        // Marked SUCCESS with its spectrum and wavelengths set, so drawChart includes it like a
        // processed scan.
        recordToAdd.setSpectrum(record.getSpectrum());
        recordToAdd.setStatus(OfflineRecordModel.Status.SUCCESS);
        recordToAdd.setWaveLengthModel(record.getWaveLengths());
        records.add(recordToAdd);

        for (ModelResultModel modelResultModel : record.getModelsResultModel().getModels()) {

            // Results get the current time, which the rows later show as the scan time.
            modelResultModel.setTimestamp(System.currentTimeMillis());

            ModelWrapper modelWrapper = new ModelWrapper();
            modelWrapper.modelName = modelResultModel.getName();

            // A key holding only the name is enough for the lookup, because ModelWrapper compares
            // and hashes by modelName alone.
            List<ModelResultWrapper> temp = results.get(modelWrapper);
            if (temp == null) {

                Timber.e("Collection models returned model list without "+modelWrapper.modelName+" model. WHY? Applying patch...");

                //apply a patch if the collection models returned a scan whose model is missing from the list
                temp = new ArrayList<>();
                ModelResultWrapper wrapper = new ModelResultWrapper();
                wrapper.isCollapsed = false;
                wrapper.minScans = modelResultModel.getMinScans();
                wrapper.modelResultModels = new ArrayList<ModelResultModel>();
                temp.add(wrapper);

                ModelWrapper patchModelWrapper = new ModelWrapper();
                patchModelWrapper.modelName = modelResultModel.getName();
                patchModelWrapper.minScans = modelResultModel.getMinScans();
                // More than one required scan marks the model as aggregated: minScans 3 gives true
                // and minScans 1 gives false. initModelsResultMap and handleRecordUpdate use the
                // same rule.
                patchModelWrapper.isAggregated = modelResultModel.getMinScans() > 1;
                results.put(patchModelWrapper, temp);
            }

            // The result joins the first group in the entry's list, which at this point is the
            // empty group created above or in initModelsResultMap.
            results.get(modelWrapper).get(0).modelResultModels.add(modelResultModel);
        }
    }

    /**
     * Reads the four extras passed by the launching screen; record must not be null, since its
     * state is read straight away.
     */
    private void handleIntentParameters() {

        Intent intent = getIntent();
        collectionId = intent.getStringExtra("collection.model.id");
        record = (TestModelResultModel) intent.getSerializableExtra("record.model");
        collection = (CollectionModel) intent.getSerializableExtra("collection.model");
        collectionModels = (ModelsNameModel) intent.getSerializableExtra("collection.models");
        state = record.getState();
    }




    /**
     * Creates one map entry per collection model, each with a single empty, expanded result group
     * whose minScans matches the model. For example, a model with minScans 3 gets isAggregated
     * true and a group in which its scans accumulate.
     */
    private void initModelsResultMap() {

        for (ModelNameModel modelName : collectionModels.getRecords()) {
            List<ModelResultWrapper> values = new ArrayList<>();
            ModelResultWrapper wrapper = new ModelResultWrapper();
            wrapper.isCollapsed = false;
            wrapper.minScans = modelName.getMinScans();
            wrapper.modelResultModels = new ArrayList<>();
            values.add(wrapper);

            ModelWrapper modelWrapper = new ModelWrapper();
            modelWrapper.modelName = modelName.getName();
            modelWrapper.minScans = modelName.getMinScans();
            modelWrapper.isAggregated = modelName.getMinScans() > 1;

            results.put(modelWrapper, values);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();


        // The receiver is registered before the service is started below, so results the service
        // produces while this activity is started can be shown here.
        LocalBroadcastManager.getInstance(this).registerReceiver(recordUpdatedReceiver,
                new IntentFilter("com.jalvotec.consumer.action.TEST_MODEL_UPDATED"));


        //start processing offline records that are pending
        BackgroundIntentService.startProcessingOfflineTestModels(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordUpdatedReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the calibration request is handled here; other request codes go to the base class.
        if (requestCode == C.REQ_CALIBRATE) {

            if (resultCode != RESULT_OK) {

                // if finished with RESULT_CANCELED then exit also
                finish();
                return;
            } else {
                // Even after a successful calibration, the device may still report a need, and the
                // title bar shows it.
                isNeedCalibrate = isCalibrateNeeded() != CalibrateStatus.NO_NEED;
                getTitleBarView().showNeedCalibrate(true, isNeedCalibrate);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnSpectrum:
                toggleChart();
                break;
            case R.id.btnScan:

                // The scan button checks the connection first, so a disconnected device gives a
                // message instead of the silent log in doScan.
                if (!isConnected()) {
                    showScioNotConnectedMessage();
                    return;
                }

                doScan();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    /**
     * Back is overridden so that the screen ends with RESULT_OK and with
     * SampleActivity.needToClose set to true, rather than with the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        SampleActivity.needToClose = true;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onScioButton() {
        super.onScioButton();

        // call ignored if device not ready or not connected
        if (isActivityActive()) {
            doScan();
        }
    }


    @Override
    protected void onScioTimeout(int requestID) {

        super.onScioTimeout(requestID);
        showScioTimeout();


        // A device timeout shows a message and returns the screen to its idle state.
        resetScreen();
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        resetScreen();
    }

    /**
     * Checks run in order: missing Bluetooth shows a message, while a missing connection or a scan
     * already in progress is only logged.
     */
    private void doScan() {
        if (!hasBT()) {
            showNoBluetoothMessage();
        } else if (!isConnected()) {
            log.d("do scan ignore: not connected");
        } else if (isWorking()) {
            log.d("do scan ignored: working");
        } else {
            performScan();
        }
    }

    /**
     * Either sends the user to calibration or starts a scan with a timeout, a blocking overlay and
     * status text. UI work in the device callbacks is posted with runOnUiThread; resetScreen and
     * saveScanForOfflineProcessing do their own posting, so onSuccess calls them directly.
     */
    private void performScan() {

        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            log.d ("calibration needed");


            // Calibration runs in CalibrateActivity, whose result comes back through
            // onActivityResult.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetScreen();
                    startCalibrate();
                }
            });

        } else {
            // Registers a device timeout that onScioTimeout handles; the success, error and
            // timeout paths below clear it with clearScioTimoutAll.
            requestScioTimout(1);
            setWorking(true);

            showBlockContent(true, false, true);
            scanning.setVisibility(View.VISIBLE);

            spinnerAnimation.setEnterFadeDuration(500);
            spinnerAnimation.setExitFadeDuration(500);
            spinnerAnimation.start();
            processTextIndex = 0;
            // Starts the two-step status text at its first entry.
            changeProcessText();
            getScioDevice().scan(new ScioDeviceScanHandler() {


                @Override
                public void onLightOff() {

                    // When the device light turns off, shows the stop-pointing hint and plays the
                    // ready sound.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // update UI
                            viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                            // play "success" sound
                            SoundUtils.getInstance().playResultReadySound(TestMultiModelActivity.this);
                        }
                    });

                }

                @Override
                public void onSuccess(ScioReading reading) {

                    clearScioTimoutAll();
                    clearScioTimoutAll();

                    // Readings are kept in fields for saveScanForOfflineProcessing, which builds
                    // the request from them.
                    sampleDark = reading.getDarkSample();
                    sample = reading.getSample();
                    sampleDateTime = DateUtils.getNow();
                    sampleGradient = reading.getSampleGradient();

                    // Saving runs before resetScreen, so isProcessing is already true for the
                    // redraw that saving posts.
                    saveScanForOfflineProcessing();

                    resetScreen();


                }

                @Override
                public void onNeedCalibrate() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCalibrate();
                            log.d("startCalibrate onNeedCalibrate "+isCalibrateNeeded());
                        }
                    });
                }


                @Override
                public void onError() {
                    // Errors and timeouts are handled alike: clear the timeout, show the timeout
                    // message and reset the screen.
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
    }

    /**
     * Opens calibration tagged with the source screen; the result arrives in onActivityResult
     * under C.REQ_CALIBRATE.
     */
    private void startCalibrate() {
        Intent calibrateIntent = new Intent(TestMultiModelActivity.this, CalibrateActivity.class);
        calibrateIntent.putExtra("analytics.from.screen", "new_record");
        startActivityForResult(calibrateIntent, C.REQ_CALIBRATE);
    }

    /**
     * Builds the scan request as JSON, stores it as a PENDING_PROCESS offline record and shows it
     * at once with pending indicators, leaving the sending to BackgroundIntentService, whose
     * broadcast later completes the record. A JSONException ends the work before the record is
     * stored.
     */
    private void saveScanForOfflineProcessing() {

        Performance.start("saveScanForOfflineProcessing", null);
        // cancel scio intent
        clearScioTimoutAll();
        try {

            // generate request json
            Prefs prefs = getPrefs();
            // White-reference values and their timestamp are read from the device preferences, not
            // from this scan.
            ScioDevicePreferences devicePrefs = new ScioDevicePreferences(this);

            JSONObject reqJson = new JSONObject();
            reqJson.put("device_id", prefs.getSCiOId());
            reqJson.put("sampled_at", sampleDateTime);
            reqJson.put("sampled_white_at", DateUtils.asISODate(devicePrefs.getWhiteReferenceTimestamp()));
            reqJson.put("scio_edition", "scio_edition");
            reqJson.put("collection_id", collectionId);

            Location location = LastLocationService.getLastKnownLocation();
            Address address = LastLocationService.getLastKnownAddress();
            // Location and address are LastLocationService's last known values; no new fix is
            // requested here.
            reqJson.put("mobile_GPS", LastLocationService.getLocationJSONObject(address, location));

            reqJson.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));

            reqJson.put("sample", sample);
            reqJson.put("sample_dark", sampleDark);
            reqJson.put("sample_white", devicePrefs.getWhiteReferenceSample());
            reqJson.put("sample_white_dark", devicePrefs.getWhiteReferenceDarkSample());

            //the gradient values are sent only when existing
            if (sampleGradient != null) {
                reqJson.put("sample_gradient", sampleGradient);
                reqJson.put("sample_white_gradient", devicePrefs.getWhiteReferenceSampleGradient());
            }

            reqJson.put("i2s_tag_config", prefs.getDeviceI2STag());


            // add "empty" property "attributes"
            reqJson.put("attributes", new JSONArray());

            log.d("new record json:\n" + reqJson);

            // The stored record holds the whole request as a string. Its PENDING_PROCESS status
            // keeps drawChart from drawing it until an update sets SUCCESS.
            OfflineRecordsStorage offlineRecordsStorage = StorageManager.getStorage(this, OfflineRecordsStorage.class);
            final OfflineRecordModel offlineRecordModel = new OfflineRecordModel();
            offlineRecordModel.setUserId(prefs.getUserID());
            offlineRecordModel.setCollectionId(collectionId);
            offlineRecordModel.setJson(reqJson.toString());
            offlineRecordModel.setSampleName("testModel" + "TestModel");
            offlineRecordModel.setCreatedAt(DateUtils.getNow());
            offlineRecordModel.setStatus(OfflineRecordModel.Status.PENDING_PROCESS);
            offlineRecordsStorage.add(offlineRecordModel);

            // Set before the posted redraw runs, so that redraw adds the pending rows.
            isProcessing = true;
            // update UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The object added to records is the same one that was stored, so
                    // handleRecordUpdate can update it in place when an update carries its id.
                    records.add(offlineRecordModel);

                    redraw();
                }
            });


            //start an intent service that is responsible for the processing


            BackgroundIntentService.startProcessingOfflineTestModels(this);

            log.d("response ok");
        } catch (JSONException ex) {
            // JSON errors go to the crash reporter; no record is stored or shown for this scan.
            Crashlytics.logException(ex);
        }

        // Reached on both the normal path and the JSONException path, so the timing measure is
        // closed either way.
        Performance.end("saveScanForOfflineProcessing");
    }

    /**
     * Throws away the whole result list and rebuilds it from results, so the collapse state has to
     * live in ModelWrapper and ModelResultWrapper rather than in the views. Models appear in
     * HashMap iteration order, which is not defined and may change as entries are added.
     */
    private void redraw() {

        mainLin.removeAllViews();


        for (ModelWrapper modelWrapper : results.keySet()) {

            // One header per model: clicking lineWrapper runs handleClickAnimation, and its lin
            // container receives the result rows.
            View itemView = getLayoutInflater().inflate(R.layout.list_item_test_multi_model_header, root, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lineWrapper = (LinearLayout) ViewUtils.viewById(itemView, R.id.lineWrapper);
            viewHolder.arrow = (ImageView) ViewUtils.viewById(itemView, R.id.arrow);
            viewHolder.name = (TextView) ViewUtils.viewById(itemView, R.id.name);
            viewHolder.lin = (LinearLayout) ViewUtils.viewById(itemView, R.id.lin);

            itemView.setTag(viewHolder);



            viewHolder.lineWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClickAnimation(viewHolder, modelWrapper);
                }
            });


            // Rotation 180 marks collapsed and 270 marks expanded; handleClickAnimation turns the
            // arrow 90 degrees between them.
            if (modelWrapper.isCollapsed) {
                viewHolder.lin.setVisibility(View.GONE);
                viewHolder.arrow.setRotation(180);
            } else {
                viewHolder.lin.setVisibility(View.VISIBLE);
                viewHolder.arrow.setRotation(270);
            }

            viewHolder.lin.removeAllViews();
            viewHolder.name.setText(modelWrapper.modelName);

            // The pending row is added before the result groups, so it sits at the top, where
            // newly inserted groups also appear.
            if (isProcessing) {
                addProcessingIndication(root, viewHolder, modelWrapper);
            }

            for (ModelResultWrapper wrapper : results.get(modelWrapper)) {

                // Each result group gets one row followed by a 2-pixel spacer.
                RelativeLayout modelItemWrapper = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_item_test_multi_model, root, false);
                viewHolder.lin.addView(modelItemWrapper);
                LinearLayout linDivider = new LinearLayout(getActivity());
                linDivider.setMinimumHeight(2);
                viewHolder.lin.addView(linDivider);


                View valueWrapper = ViewUtils.viewById(modelItemWrapper, R.id.valueWrapper);
                TextView text = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.text);
                TextView initialText = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.initialText);
                LinearLayout assuranceWrapper = (LinearLayout) ViewUtils.viewById(modelItemWrapper, R.id.assuranceWrapper);
                TextView centerText = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.centerText);
                TextView time = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.time);
                final ImageView status = (ImageView) ViewUtils.viewById(modelItemWrapper, R.id.status);
                TextView assuranceValue = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.assuranceValue);
                TextView valueType = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.valueType);
                View statusWrapper =  ViewUtils.viewById(modelItemWrapper, R.id.statusWrapper);
                View aggregatedArrowWrapper = ViewUtils.viewById(modelItemWrapper, R.id.aggregatedArrowWrapper);

                if (wrapper.minScans == 1) {
                    //here we draw a single scan (not aggregated model)

                    handleSingleScanModel(wrapper, valueWrapper, text, initialText, assuranceWrapper, centerText, time, status, assuranceValue, valueType, statusWrapper);

                } else {
                    //here we draw an aggregation model. there are two options.
                    //option 1: we didn't complete the scans requirement yet. so we draw an initial text with the option to "show more information"
                    //option 2: we already completed the scans requirement.


                    handleAggregationModel(root, viewHolder, wrapper, modelItemWrapper, valueWrapper, text, initialText, assuranceWrapper, centerText, time, status, valueType, statusWrapper, aggregatedArrowWrapper);

                }

            }
            mainLin.addView(itemView);
        }
    }

    /**
     * Returns the screen to idle; because the work is posted to the UI thread, scan callbacks can
     * call this from their own thread.
     */
    private void resetScreen() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hide panel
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

    /**
     * Showing the chart rebuilds it from records, so it includes spectra that arrived while it was
     * hidden, which addSpectrumToChart skips.
     */
    private void toggleChart() {

        if (chartView.getVisibility() == View.VISIBLE) {

            chartView.setVisibility(View.GONE);

        } else {

            chartView.setVisibility(View.VISIBLE);

            // load data and draw chart
            drawChart();
        }
    }

    private void drawChart() {

        // ignore if chart is not visible
        if (chartView.getVisibility() != View.VISIBLE) {
            log.d("draw chart ignore - chart not visible");
            return;
        }

        log.d("draw chart");
        Performance.start("drawChart", null);

        // Collects spectra in the background and hands them to the chart in onPostExecute; the two
        // fields of this task carry the data between those steps.
        SimpleAsyncTask.execute(new SimpleAsyncTask<Void>() {

            private LinkedList<SpectrumHolderModel> spectrumHolderModels = new LinkedList<>();
            private WaveLengthModel waveLengthModel = null;

            @Override
            protected void onPreExecute() {
                showLoading(true);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // get and prepare data
                int size = records.size();
                // ignore if no records
                if (size == 0) {
                    log.d("draw chart - no records");
                    return null;
                }

                // Example with records [first scan SUCCESS, scan A SUCCESS, scan B
                // PENDING_PROCESS]: i=0 and i=1 are drawn grey, i=2 is skipped, and no spectrum is
                // highlighted, because highlighting goes by list position.
                for (int i = 0; i < size; i++) {

                    OfflineRecordModel savedRecord = records.get(i);

                    // Only SUCCESS records with a spectrum are drawn; pending and failed scans are
                    // skipped.
                    if (savedRecord == null || savedRecord.getStatus() != OfflineRecordModel.Status.SUCCESS) {
                        log.e("draw chart - record at position " + i + " is null - ignored");
                        continue;
                    }

                    if (savedRecord.getSpectrum() == null) {
                        log.d("draw chart - record at position " + i + " spectru, is null - ignored");
                        continue;
                    }

                    // The wavelength axis comes from the first drawable record; the wavelengths of
                    // later records are not used.
                    if (waveLengthModel == null) {
                        waveLengthModel = savedRecord.getWaveLengthModel();
                    }


                    SpectrumHolderModel spectrumHolderModel = new SpectrumHolderModel();
                    spectrumHolderModel.setSpectrum(savedRecord.getSpectrum());

                    if (i + 1 >= size) {
                        // show last drawing with wider width
                        spectrumHolderModel.setWidth(2f);
                        spectrumHolderModel.setColor(GRAPH_NEW_COLOR);
                    } else {
                        // set default color for previous drawing
                        spectrumHolderModel.setColor(GRAPH_OTHERS_COLOR);
                    }

                    spectrumHolderModels.add(spectrumHolderModel);

                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // ignore if completed after activity is inactive
                if (!isActivityActive()) {
                    return;
                }

                // set data
                chartView.setSpectrums(spectrumHolderModels);
                chartView.setWaveLengths(waveLengthModel);


                // set legend
                if (spectrumHolderModels.size() > 0) {
                    chartView.setLegend(records);
                } else {
                    log.d("no records to show");
                }

                // invalidate
                chartView.invalidate();

                // hide loading
                showLoading(false);

                log.d("draw chart - done");
                Performance.end("drawChart");
            }
        });
    }


    /**
     * Applies one result broadcast. It updates the matching record in records and adds its
     * spectrum to a visible chart. For SUCCESS or FAILED_SERVER, it also parses the server
     * response into the results map before redrawing. It stops after the first matching record; if
     * none matches, nothing is redrawn.
     */
    private void handleRecordUpdate(Intent intent) {


        // Any broadcast clears the pending state, even one with id -1 or for a record that is not
        // in this screen's list.
        isProcessing = false;
        long recordId = intent.getLongExtra("id", -1);
        OfflineRecordModel.Status status = OfflineRecordModel.Status.valueOf(intent.getStringExtra("status"));
        WaveLengthModel waveLengthModel = (WaveLengthModel) intent.getSerializableExtra("wavelength");
        // The spectrum is read from the extras as a Float array; these values overwrite the
        // record's fields as they are, including nulls.
        Float[] spectrum = (Float[]) intent.getExtras().get("spectrum");
        String error = intent.getStringExtra("error");
        String response = intent.getStringExtra("response");


        log.d("received offline test model result update: id=" + recordId + ", status=" + status.name());


        // A missing id is read as -1, and the broadcast is then ignored.
        if (recordId == -1) {
            return;
        }

        //find record with given id and update status
        for (OfflineRecordModel offlineRecordModel : records) {
            if (offlineRecordModel.getId() == recordId) {
                //update model status
                log.d("updating record status");
                offlineRecordModel.setStatus(status);
                offlineRecordModel.setSpectrum(spectrum);
                offlineRecordModel.setError(error);
                offlineRecordModel.setResponse(response);
                offlineRecordModel.setWaveLengthModel(waveLengthModel);


                // The chart update runs for every status, but addSpectrumToChart acts only on
                // SUCCESS.
                addSpectrumToChart(status, offlineRecordModel);


                if (offlineRecordModel.getStatus().equals(OfflineRecordModel.Status.SUCCESS) || offlineRecordModel.getStatus().equals(OfflineRecordModel.Status.FAILED_SERVER)) {
                    try {
                        // The response string becomes either a TestModelResultModel with per-model
                        // results or a BaseErrorModel; other types leave the map unchanged.
                        BaseModel baseModel = ResearcherModelParser.getInstance().parse(offlineRecordModel.getResponse());

                        if (baseModel instanceof TestModelResultModel) {
                            for (ModelResultModel modelResultModel : ((TestModelResultModel) baseModel).getModelsResultModel().getModels()) {


                                modelResultModel.setTimestamp(System.currentTimeMillis());

                                ModelWrapper wrapperKey = new ModelWrapper();
                                wrapperKey.modelName = modelResultModel.getName();

                                // A model missing from the map gets an entry here. Aggregated
                                // models start with one empty group, so existing.get(0) below
                                // finds it; single-scan models start with an empty list that the
                                // next branch fills.
                                if (results.get(wrapperKey) == null) {
                                    List<ModelResultWrapper> patchList = new ArrayList<>();
                                    if (modelResultModel.isAggregated()) {
                                        ModelResultWrapper patchWrapper = new ModelResultWrapper();
                                        patchWrapper.minScans = modelResultModel.getMinScans();
                                        patchWrapper.modelResultModels = new ArrayList<ModelResultModel>();
                                        patchList.add(patchWrapper);
                                    }
                                    wrapperKey.minScans = modelResultModel.getMinScans();
                                    wrapperKey.isAggregated = modelResultModel.getMinScans() > 1;
                                    results.put(wrapperKey, patchList);
                                }

                                // Each single-scan result gets its own group, inserted at index 0
                                // so the newest appears at the top.
                                if (!modelResultModel.isAggregated()) {
                                    ModelResultWrapper wrapper = new ModelResultWrapper();
                                    wrapper.minScans = 1;
                                    wrapper.modelResultModels = new ArrayList<ModelResultModel>();
                                    wrapper.modelResultModels.add(0, modelResultModel);
                                    results.get(wrapperKey).add(0, wrapper);
                                } else {

                                    // Aggregated results fill the newest group until a result with
                                    // a value completes it. Example with minScans 3: two results
                                    // without a value are appended to group 0, the third arrives
                                    // with a value and marks the group complete, and a fourth
                                    // opens a new group at index 0.
                                    List<ModelResultWrapper> existing = results.get(wrapperKey);

                                    ModelResultWrapper modelResultWrapper = existing.get(0);
                                    if (!modelResultWrapper.isComplete) {
                                        modelResultWrapper.modelResultModels.add(modelResultModel);

                                        if (!StringUtils.isEmpty(modelResultModel.getValue())) {
                                            modelResultWrapper.isComplete = true;
                                        }
                                    } else {
                                        ModelResultWrapper wrapper = new ModelResultWrapper();
                                        wrapper.minScans = results.get(wrapperKey).get(0).minScans;
                                        wrapper.modelResultModels = new ArrayList<ModelResultModel>();
                                        wrapper.modelResultModels.add(0, modelResultModel);
                                        results.get(wrapperKey).add(0, wrapper);
                                    }
                                }


                            }

                        } else if (baseModel instanceof BaseErrorModel) {


                            // A server error is fanned out to every model with the same grouping
                            // rules as a normal result, so each model shows a failed entry for
                            // this scan.
                            BaseErrorModel baseErrorModel = (BaseErrorModel) baseModel;

                            for (Map.Entry<ModelWrapper, List<ModelResultWrapper>> entry : results.entrySet()) {
                                ModelWrapper modelWrapper = entry.getKey();

                                ModelResultWrapper modelResultWrapper = entry.getValue().get(0);

                                ModelResultModel modelResultModel = new ModelResultModel();
                                modelResultModel.setError(baseErrorModel);
                                modelResultModel.setTimestamp(System.currentTimeMillis());

                                // This branch groups by the key's isAggregated flag, set when the
                                // entry was created, rather than by a flag on the result.
                                if (!modelWrapper.isAggregated) {

                                    ModelResultWrapper modelResultWrapperToInsert = new ModelResultWrapper();
                                    modelResultWrapperToInsert.minScans = 1;
                                    modelResultWrapperToInsert.modelResultModels = new ArrayList<ModelResultModel>();
                                    modelResultWrapperToInsert.modelResultModels.add(0, modelResultModel);
                                    entry.getValue().add(0, modelResultWrapperToInsert);

                                } else if (modelResultWrapper.isComplete) {

                                    ModelResultWrapper modelResultWrapperToInsert = new ModelResultWrapper();
                                    modelResultWrapperToInsert.minScans = modelResultWrapper.minScans;
                                    modelResultWrapperToInsert.modelResultModels = new ArrayList<ModelResultModel>();
                                    modelResultWrapperToInsert.modelResultModels.add(0, modelResultModel);
                                    entry.getValue().add(0, modelResultWrapperToInsert);

                                } else {
                                    // An incomplete aggregated group takes the error entry as one
                                    // more scan; the completeness check mirrors the success
                                    // branch.
                                    modelResultWrapper.modelResultModels.add(modelResultModel);

                                    if (!StringUtils.isEmpty(modelResultModel.getValue())) {
                                        modelResultWrapper.isComplete = true;
                                    }
                                }
                            }
                        }

                    } catch (ModelParserException ex) {
                        log.e("failed to get model from response: " + ex.getMessage());
                    }
                }
                // Redraws once the matching record has been handled, also when parsing failed or
                // when the status had no response to parse.
                redraw();
                return;
            }
        }
    }

    /**
     * Adds a newly successful spectrum to a visible chart without a full drawChart: earlier
     * spectra drop to grey at width 1, and the new one is drawn blue at width 2. A hidden chart is
     * left untouched, and toggleChart rebuilds it from records later.
     */
    private void addSpectrumToChart(OfflineRecordModel.Status status, OfflineRecordModel offlineRecordModel) {
        // if success - add spectrum and redraw chart
        if (OfflineRecordModel.Status.SUCCESS == status && chartView.getVisibility() == View.VISIBLE) {

            SpectrumHolderModel holderModel = new SpectrumHolderModel();
            holderModel.setSpectrum(offlineRecordModel.getSpectrum());
            holderModel.setColor(GRAPH_NEW_COLOR);
            holderModel.setWidth(2);

            for (SpectrumHolderModel model : chartView.getSpectrumHolderModels()) {
                // reset previous selected spectrum
                model.setColor(GRAPH_OTHERS_COLOR);
                model.setWidth(1);
            }


            chartView.getSpectrumHolderModels().add(holderModel);

            chartView.invalidate();
        }


    }

    /**
     * The chart starts hidden, so drawChart and addSpectrumToChart do nothing until the user shows
     * it.
     */
    private void initChart() {

        chartView = (ChartView) viewById(R.id.wrapperChart);

        // hide chart
        chartView.setVisibility(View.GONE);
        chartView.setScio11AndAbove(collection.isScio11AndAbove());
    }

    /**
     * Shows the next status string and, while entries remain, schedules itself again after 2000
     * ms. Example: index 0 shows the sampling text and becomes 1; a call 2 s later shows the
     * spectrum text and becomes 2, and no further call is scheduled. It stops early if the
     * activity is no longer active.
     */
    private void changeProcessText() {

        if (!isActivityActive()) {
            return;
        }

        if (processTextIndex >= PROCESS_TEXT.length)
            return;

        final int index = processTextIndex++;
        int resId = PROCESS_TEXT[index];
        txtProcessText.setText(resId);

        if (processTextIndex < PROCESS_TEXT.length) {
            txtProcessText.postDelayed(new Runnable() {
                @Override
                public void run() {

                    changeProcessText();
                }
            }, 2000);
        }
    }

    /**
     * Adds three title-bar menu items: device settings, which opens ScioSettingsActivity and is
     * passed true, then feedback and help, both passed false.
     */
    @Override
    public void setupContextualSettings() {


        ContextualSettingsItem scioSettingsItem = new ContextualSettingsItem(R.drawable.settings_rename_scio, getString(R.string.contextual_settings_scio_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TestMultiModelActivity.this, ScioSettingsActivity.class));
            }
        });

        getTitleBarView().addContexualSettingsItem(scioSettingsItem, true);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);
    }




    /**
     * Toggles one model's result list. Collapsing shrinks lin and turns the arrow from 270 to 180
     * degrees. Expanding grows it back and, if the grown header would end below the visible part
     * of the scroll view, scrolls it into view. isTopAnimation ignores clicks while the arrow is
     * turning.
     */
    private void handleClickAnimation(final ViewHolder viewHolder, final ModelWrapper modelWrapper) {

        if (viewHolder.isTopAnimation) {
            return;
        }
        if (!modelWrapper.isCollapsed) {

            // Both directions take 500 ms, matching the arrow's duration.
            ViewUtils.collapse(viewHolder.lin, 500);

            viewHolder.arrow.animate().rotationBy(-90).setInterpolator(new LinearInterpolator()).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    viewHolder.isTopAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewHolder.isTopAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        } else {

            // The header level uses the common ViewUtils.expand, whose returned value is added to
            // the header's bottom edge to tell where the expanded header will end.
            int expand = com.jalvotec.android.common.utils.ViewUtils.expand(viewHolder.lin, 500);
            final ViewGroup parent = (ViewGroup) viewHolder.lin.getParent();
            final ScrollView scroll = (ScrollView) viewById(R.id.scroll);


            // Example: header bottom 900 plus expand 300 gives 1200, against scrollY 0 plus height
            // 1000; since 1200 > 1000, the view has to scroll.
            if (parent.getBottom() + expand > scroll.getScrollY() + scroll.getHeight()) {

                scroll.post(new Runnable() {
                    @Override
                    public void run() {

                        // Waits 500 ms, the length of the expand, so the measured heights used
                        // below include the expanded list.
                        scroll.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target scrollY puts the header's bottom at the bottom of the
                                // viewport: top 700, viewport 1000 and header 500 give 700 - (1000
                                // - 500) = 200.
                                scroll.smoothScrollTo(0, parent.getTop() - (scroll.getMeasuredHeight() - parent.getMeasuredHeight()));
                            }
                        }, 500);

                    }
                });
            }

            viewHolder.arrow.animate().rotationBy(90).setInterpolator(new LinearInterpolator()).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    viewHolder.isTopAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewHolder.isTopAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }

        // The flag flips at once, not when the animation ends, so a redraw in the meantime draws
        // the new state.
        modelWrapper.isCollapsed = !modelWrapper.isCollapsed;
    }

    /**
     * While a scan is out, adds a spinning pending row at the top of a model's list, for
     * single-scan models or for aggregated ones whose newest group is complete. For an incomplete
     * group, the pending row goes inside that group through addProcessingAnimationSecondLevel.
     */
    private void addProcessingIndication(ViewGroup root, ViewHolder viewHolder, ModelWrapper modelWrapper) {

        List<ModelResultWrapper> modelResultWrappers = results.get(modelWrapper);
        // Only the first group, the newest, is checked.
        if (modelResultWrappers.get(0).isComplete || modelResultWrappers.get(0).minScans == 1) {

            RelativeLayout modelItemWrapper = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_item_test_multi_model, root, false);


            TextView text = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.text);
            TextView initialText = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.initialText);
            TextView centerText = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.centerText);
            TextView time = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.time);
            final ImageView status = (ImageView) ViewUtils.viewById(modelItemWrapper, R.id.status);
            TextView valueType = (TextView) ViewUtils.viewById(modelItemWrapper, R.id.valueType);


            initialText.setVisibility(View.GONE);

            text.setText("");
            centerText.setText("");
            valueType.setText("");

            // Shows the time of drawing, since the pending scan has no result yet.
            time.setText(TODAY_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
            status.setImageResource(R.drawable.quickscan_before_sent);
            status.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pending_rotate));

            viewHolder.lin.addView(modelItemWrapper);
            LinearLayout linDivider = new LinearLayout(getActivity());
            linDivider.setMinimumHeight(2);
            viewHolder.lin.addView(linDivider);
        }
    }

    /**
     * Draws one aggregated group: a summary row and a nested list of the group's scans, which a
     * click on the summary row collapses. The summary shows the value once enough valid scans are
     * in, and progress text before that.
     */
    private void handleAggregationModel(ViewGroup root, ViewHolder viewHolder, final ModelResultWrapper wrapper, RelativeLayout modelItemWrapper, View valueWrapper, TextView text, TextView initialText, LinearLayout assuranceWrapper, TextView centerText, TextView time, ImageView status, TextView valueType, View statusWrapper, View aggregatedArrowWrapper) {
        aggregatedArrowWrapper.setVisibility(View.VISIBLE);
        statusWrapper.setVisibility(View.GONE);

        // Counts results that have a value, or that are aggregated and not outliers; the value
        // shown is that of the last result with a value. Example, minScans 3: for [aggregated, no
        // value; outlier, no value; value "12.5"], validScans is 2, so the progress text shows 2
        // of 3 with 1 more needed.
        int validScans = 0;
        ModelResultModel modelResultModelToShow = null;
        for (ModelResultModel modelResultModel : wrapper.modelResultModels) {
            if (!StringUtils.isEmpty(modelResultModel.getValue()) || (modelResultModel.isAggregated() && !modelResultModel.isOutlier())) {
                validScans++;
                //update the model to show only when we have a value (not a spectrum)
                if (!StringUtils.isEmpty(modelResultModel.getValue())) {
                    modelResultModelToShow = modelResultModel;
                }
            }
        }

        // Both conditions must hold: enough valid scans and at least one value.
        if (validScans >= wrapper.minScans && modelResultModelToShow != null) {

            centerText.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);
            assuranceWrapper.setVisibility(View.GONE);
            text.setText(modelResultModelToShow.getValue());
            centerText.setText("");
            status.setImageResource(R.drawable.quickscan_sent_success);
            time.setText(TODAY_DATE_FORMAT.format(new Date(modelResultModelToShow.getTimestamp())));
            valueType.setText(modelResultModelToShow.getName());
        } else {
            statusWrapper.setVisibility(View.INVISIBLE);

            valueType.setVisibility(View.GONE);
            centerText.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);
            valueType.setText("");
            // The progress text gets validScans and minScans; the second line gets the number of
            // scans still needed, minScans - validScans.
            text.setText(getString(R.string.multi_model_scan_out_of, validScans, wrapper.minScans));
            initialText.setVisibility(View.GONE);
            centerText.setVisibility(View.VISIBLE);
            centerText.setText(getString(R.string.multi_model_scan_more_times, (wrapper.minScans - validScans)));

            if (isProcessing) {
                status.setImageResource(R.drawable.quickscan_before_sent);
                status.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pending_rotate));
            }
        }


        LinearLayout linLevelTwo = (LinearLayout) ViewUtils.viewById(modelItemWrapper, R.id.linLevelTwo);
        ImageView arrow = (ImageView) ViewUtils.viewById(modelItemWrapper, R.id.arrow);


        handleClickAnimationSecondLevel(viewHolder, wrapper, modelItemWrapper, linLevelTwo, arrow);


        // ModelResultWrapper.isCollapsed defaults to true, so groups made in handleRecordUpdate
        // start collapsed, while the initial groups are created expanded.
        if (wrapper.isCollapsed) {
            linLevelTwo.setVisibility(View.GONE);
            arrow.setRotation(180);
        } else {
            linLevelTwo.setVisibility(View.VISIBLE);
            arrow.setRotation(270);
        }

        // i numbers the scans from 1 for the scan labels and decides the dividers: there is none
        // after the last row, so a pending row can add its own.
        int i = 1;
        for (final ModelResultModel modelResultModel : wrapper.modelResultModels) {
            RelativeLayout modelItemWrapperLevelTwo = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_item_test_multi_model, root, false);
            modelItemWrapperLevelTwo.setBackgroundColor(Color.WHITE);
            linLevelTwo.addView(modelItemWrapperLevelTwo);


            if (i != wrapper.modelResultModels.size()) {
                LinearLayout linDivider = new LinearLayout(getActivity());
                linDivider.setMinimumHeight(2);
                linDivider.setBackgroundColor(getResources().getColor(R.color.grey_light));
                linLevelTwo.addView(linDivider);
            }

            View valueWrapperLevelTwo = ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.valueWrapper);
            TextView textLevelTwo = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.text);
            TextView initialTextLevelTwo = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.initialText);
            TextView centerTextLevelTwo = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.centerText);
            TextView timeLevelTwo = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.time);
            final ImageView statusLevelTwo = (ImageView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.status);
            TextView valueTypeLevelTwo = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.valueType);
            View statusWrapperLevelTwo =  ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.statusWrapper);


            valueTypeLevelTwo.setVisibility(View.GONE);
            initialTextLevelTwo.setVisibility(View.GONE);
            valueWrapperLevelTwo.setVisibility(View.VISIBLE);
            centerTextLevelTwo.setVisibility(View.GONE);
            valueWrapperLevelTwo.setVisibility(View.VISIBLE);


            textLevelTwo.setText(getString(R.string.multi_model_scan) + " " + i);
            statusWrapperLevelTwo.setOnClickListener(null);
            // Outliers are checked before errors. Both show the invalid-scan text in red, and
            // tapping the status icon opens a dialog: a fixed message for an outlier, the server
            // error for an error.
            if (modelResultModel.isOutlier()) {
                statusLevelTwo.setImageResource(R.drawable.quickscan_error);
                textLevelTwo.setTextColor(getResources().getColor(R.color.red));
                centerTextLevelTwo.setText(getString(R.string.test_multi_model_invalid_scan));
                centerTextLevelTwo.setVisibility(View.VISIBLE);
                centerTextLevelTwo.setTextColor(getResources().getColor(R.color.red));
                timeLevelTwo.setTextColor(getResources().getColor(R.color.red));
                statusWrapperLevelTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ErrorUtils.showError(TestMultiModelActivity.this, getString(R.string.test_multi_model_error_title), getString(R.string.test_multi_model_outlier_message));
                    }
                });
            } else if (modelResultModel.getError() != null) {
                statusLevelTwo.setImageResource(R.drawable.quickscan_error);
                textLevelTwo.setTextColor(getResources().getColor(R.color.red));
                centerTextLevelTwo.setText(getString(R.string.test_multi_model_invalid_scan));
                centerTextLevelTwo.setVisibility(View.VISIBLE);
                centerTextLevelTwo.setTextColor(getResources().getColor(R.color.red));
                timeLevelTwo.setTextColor(getResources().getColor(R.color.red));
                statusWrapperLevelTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ErrorUtils.showServerError(TestMultiModelActivity.this, getString(R.string.test_multi_model_error_title), null, modelResultModel.getError());
                    }
                });
            } else {
                statusLevelTwo.setImageResource(R.drawable.quickscan_sent_success);
            }


            // Each nested row shows the time of the group's last result rather than its own.
            ModelResultModel lastItem = wrapper.modelResultModels.get(wrapper.modelResultModels.size() - 1);
            timeLevelTwo.setText(TODAY_DATE_FORMAT.format(new Date(lastItem.getTimestamp())));
            i++;
        }


        if (isProcessing) {
            addProcessingAnimationSecondLevel(root, wrapper, linLevelTwo);
        }

    }

    /**
     * Adds a pending row at the bottom of an incomplete group, preceded by a divider because the
     * last scan row has none.
     */
    private void addProcessingAnimationSecondLevel(ViewGroup root, ModelResultWrapper wrapper, LinearLayout linLevelTwo) {

        if (!wrapper.isComplete) {

            LinearLayout linDivider = new LinearLayout(getActivity());
            linDivider.setMinimumHeight(2);
            linDivider.setBackgroundColor(getResources().getColor(R.color.grey_light));
            linLevelTwo.addView(linDivider);

            RelativeLayout modelItemWrapperLevelTwo = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_item_test_multi_model, root, false);
            modelItemWrapperLevelTwo.setBackgroundColor(Color.WHITE);


            TextView text = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.text);
            TextView initialText = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.initialText);
            TextView centerText = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.centerText);
            TextView time = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.time);
            final ImageView status = (ImageView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.status);
            TextView valueType = (TextView) ViewUtils.viewById(modelItemWrapperLevelTwo, R.id.valueType);


            initialText.setVisibility(View.GONE);

            text.setText("");
            centerText.setText("");
            valueType.setText("");

            time.setText(TODAY_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
            status.setImageResource(R.drawable.quickscan_before_sent);
            status.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pending_rotate));

            linLevelTwo.addView(modelItemWrapperLevelTwo);


        }
    }

    /**
     * Same collapse and expand logic as handleClickAnimation, applied to one group's nested list
     * with isBottomAnimation as the guard. That flag sits on the header's ViewHolder, so one
     * running animation blocks clicks on every group under the same model.
     */
    private void handleClickAnimationSecondLevel(final ViewHolder viewHolder, final ModelResultWrapper modelResultModel, RelativeLayout modelItemWrapper, final LinearLayout linLevelTwo, final ImageView arrow) {
        modelItemWrapper.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (viewHolder.isBottomAnimation) {
                    return;
                }

                if (!modelResultModel.isCollapsed) {

                    ViewUtils.collapse(linLevelTwo, 500);
                    arrow.animate().rotationBy(-90).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            viewHolder.isBottomAnimation = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewHolder.isBottomAnimation = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).setInterpolator(new LinearInterpolator()).setDuration(500).start();
                } else {

                    // Uses the widgets ViewUtils.expand here, while the header level uses the
                    // common one.
                    int expand = ViewUtils.expand(linLevelTwo, 500);
                    // The view three parents up from the nested list is the one whose bottom is
                    // compared against the viewport and scrolled into view.
                    final ViewGroup parent = (ViewGroup) linLevelTwo.getParent().getParent().getParent();
                    final ScrollView scroll = (ScrollView) viewById(R.id.scroll);



                    if (parent.getBottom() + expand > scroll.getScrollY() + scroll.getHeight()) {

                        scroll.post(new Runnable() {
                            @Override
                            public void run() {

                                scroll.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.smoothScrollTo(0, parent.getTop() - (scroll.getMeasuredHeight() - parent.getMeasuredHeight()));
                                    }
                                }, 500);

                            }
                        });
                    }

                    arrow.animate().rotationBy(90).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            viewHolder.isBottomAnimation = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewHolder.isBottomAnimation = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).setInterpolator(new LinearInterpolator()).setDuration(500).start();
                }

                modelResultModel.isCollapsed = !modelResultModel.isCollapsed;
            }
        });
    }

    /**
     * Draws a single-scan group from its last result: value, name, time and confidence, or the
     * invalid-scan text in red when the result is an outlier or carries an error. The group must
     * hold at least one result.
     */
    private void handleSingleScanModel(ModelResultWrapper wrapper, View valueWrapper, TextView text, TextView initialText, LinearLayout assuranceWrapper, TextView centerText, TextView time, final ImageView status, TextView assuranceValue, TextView valueType, View statusWrapper) {
        initialText.setVisibility(View.GONE);
        valueWrapper.setVisibility(View.VISIBLE);
        centerText.setVisibility(View.GONE);
        valueWrapper.setVisibility(View.VISIBLE);


        final ModelResultModel modelResultModel = wrapper.modelResultModels.get(wrapper.modelResultModels.size() - 1);

        text.setText(modelResultModel.getValue());


        centerText.setText("");


        long timestamp = modelResultModel.getTimestamp();

        time.setText(TODAY_DATE_FORMAT.format(new Date(timestamp)));
        valueType.setText(modelResultModel.getName());
        // A negative confidence hides the badge; otherwise the confidence is shown as a truncated
        // percentage: 0.876 * 100 = 87.6, cast to 87, shown as "87%".
        if (modelResultModel.getConfidence() >= 0) {
            assuranceWrapper.setVisibility(View.VISIBLE);
            assuranceValue.setText(((int) (modelResultModel.getConfidence() * 100)) + "%");
        } else {
            assuranceWrapper.setVisibility(View.GONE);
        }

        // The listener is cleared first, so only the outlier and error branches leave the status
        // tappable.
        statusWrapper.setOnClickListener(null);
        if (modelResultModel.isOutlier()) {

            assuranceWrapper.setVisibility(View.GONE);

            valueType.setVisibility(View.GONE);
            initialText.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);
            centerText.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);


            status.setImageResource(R.drawable.quickscan_error);
            text.setTextColor(getResources().getColor(R.color.red));
            text.setText(getString(R.string.test_multi_model_invalid_scan));
            text.setVisibility(View.VISIBLE);
            time.setTextColor(getResources().getColor(R.color.red));
            statusWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorUtils.showError(TestMultiModelActivity.this, getString(R.string.test_multi_model_error_title), getString(R.string.test_multi_model_outlier_message));
                }
            });

        } else if (modelResultModel.getError() != null) {
            assuranceWrapper.setVisibility(View.GONE);
            valueType.setVisibility(View.GONE);
            initialText.setVisibility(View.GONE);
            centerText.setVisibility(View.GONE);
            valueWrapper.setVisibility(View.VISIBLE);
            status.setImageResource(R.drawable.quickscan_error);
            text.setTextColor(getResources().getColor(R.color.red));
            text.setText(getString(R.string.test_multi_model_invalid_scan));
            text.setVisibility(View.VISIBLE);
            statusWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorUtils.showServerError(TestMultiModelActivity.this, getString(R.string.test_multi_model_error_title), null, modelResultModel.getError());
                }
            });
            time.setTextColor(getResources().getColor(R.color.red));
        } else {
            status.setImageResource(R.drawable.quickscan_sent_success);
        }
    }


    /**
     * Views of one model header, plus two flags that ignore clicks while arrows are turning:
     * isTopAnimation for the header, isBottomAnimation for the groups under it.
     */
    private class ViewHolder {
        LinearLayout lineWrapper;
        ImageView arrow;
        TextView name;
        LinearLayout lin;
        boolean isTopAnimation = false;
        boolean isBottomAnimation = false;
    }

    /**
     * Map key for one model. equals and hashCode use modelName only, so a new instance holding
     * just the name finds the stored entry, and changing isCollapsed on a stored key does not
     * disturb the HashMap.
     */
    public class ModelWrapper {
        String modelName;
        boolean isCollapsed = false;
        boolean isAggregated = false;
        /**
         * Defaults to 1, so a lookup key holding only the name counts as single-scan until
         * minScans is set.
         */
        int minScans = 1;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            ModelWrapper that = (ModelWrapper) o;

            return modelName != null ? modelName.equals(that.modelName) : that.modelName == null;

        }

        @Override
        public int hashCode() {
            return modelName != null ? modelName.hashCode() : 0;
        }

    }

    /**
     * A group of results for one model: one result for single-scan models, or, for aggregated
     * ones, the scans collected until a value arrives. Equality is decided by the list of results.
     */
    public class ModelResultWrapper {
        int minScans;
        boolean isCollapsed = true;
        List<ModelResultModel> modelResultModels;

        /**
         * Set when an aggregated group receives a result with a non-empty value; after that, new
         * results open a new group.
         */
        boolean isComplete = false;


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            ModelResultWrapper that = (ModelResultWrapper) o;

            return modelResultModels != null ? modelResultModels.equals(that.modelResultModels) : that.modelResultModels == null;

        }

        @Override
        public int hashCode() {
            return modelResultModels != null ? modelResultModels.hashCode() : 0;
        }
    }
}
