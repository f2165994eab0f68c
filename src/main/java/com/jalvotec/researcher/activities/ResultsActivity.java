/*
 * Shows the result of one scan in a batch: the sample name and position, an optional weak-signal
 * warning, the object temperature, and a chart of the new spectrum drawn over earlier spectra of
 * the same collection. The collection, batch id and record extras come in with the intent and are
 * passed on when the user scans again. A per-batch counter kept in preferences numbers the result
 * and decides the "take 3" hint. Deleting the record decrements that counter so the rescan reuses
 * the number. Done and Back report to analytics, set RESULT_OK and finish.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.model.SpectrumHolderModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.utils.Pair;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.cache.Cache;
import com.jalvotec.researcher.db.RecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.ActivityUtils;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.MathUtils;
import com.jalvotec.researcher.utils.Utils;
import com.jalvotec.researcher.widgets.ChartView;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ResultsActivity extends BaseScioAwareActivity {
    private static final Logger log = Logger.getLogger(ResultsActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    /**
     * Grey is used for every earlier spectrum, so the current one, drawn in blue, stands out.
     */
    private static final int GRAPH_OTHERS_COLOR = Color.parseColor("#E1E1E1");

    private ChartView chartWrapper;
    private String batchId;
    /**
     * Position of this result within its batch, as returned by the preference counter after
     * incrementing; also the divisor for the average response time in the analytics event.
     */
    private int batchCounter = 0;
    private View lytWarning;
    private RecordModel record;
    private TextView txtName;
    private TextView txtTake3;
    private View txtTake3Wrapper;
    private CollectionModel collectionModel;
    private TextView txtObjTemperature;

    private AnalyticsPrefs analyticsPrefs;
    /**
     * Set just before the analytics event is built so it records whether Done or Back ended the
     * batch.
     */
    private String trigger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        // widgets
        txtName = viewById(R.id.txtName);

        // get intent params
        Intent intent = getIntent();
        // All three extras are expected to be present, since the code below and the later handlers
        // use them directly.
        collectionModel = (CollectionModel) intent.getSerializableExtra("collection.model");
        batchId = intent.getStringExtra("batch.id");
        record = (RecordModel) intent.getSerializableExtra("record.model");

        // batch id counter
        batchCounter = getPrefs().incBatchIdCounter(batchId);

        analyticsPrefs = new AnalyticsPrefs(getActivity());
        // A count of 1 or less means a new batch, so the deleted-samples tally left from an
        // earlier batch is cleared before counting starts again.
        if (batchCounter <= 1) {
            analyticsPrefs.resetDeletedSamples();
        }

        log.d("batch id and counter: " + batchId + ": " + batchCounter);

        // take 3 text view.
        txtTake3Wrapper = viewById(R.id.txtTake3Wrapper);
        txtTake3 = viewById(R.id.txtTake3);
        // The "take 3" hint appears only while the batch has fewer than three results and the
        // caller passes first.time; from the third result on it is always hidden.
        if (batchCounter >= 3) {
            ViewUtils.setVisibility(View.GONE, txtTake3, txtTake3Wrapper);
        } else {
            boolean firstTime = intent.getBooleanExtra("first.time", false);
            if (firstTime) {
                ViewUtils.setVisibility(View.VISIBLE, txtTake3, txtTake3Wrapper);
                txtTake3.setText(R.string.results_take_3);
            } else {
                ViewUtils.setVisibility(View.GONE, txtTake3, txtTake3Wrapper);
            }
        }

        // this is the bar in the middle of the screen with instructions
        // that this scan was rejects and a link (why?)
        lytWarning = viewById(R.id.lytWarning);
        ViewUtils.setVisibility(lytWarning, record.hasWarnings());

        // this link is inside the layout warning and opens the weak signal page.
        final TextView txtWarningWhy = viewById(R.id.txtWarningWhy);

        // Underlines the whole of the link's existing layout text so it reads as clickable.
        SpannableString content = new SpannableString(txtWarningWhy.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtWarningWhy.setText(content);

        txtName.setText(getString(R.string.result_title, batchCounter));
        getTitleBarView().setTitle(getString(R.string.sample_name, record.getSampleName()))
                .setBackEnabled(false);

        txtObjTemperature = viewById(R.id.txtObjTemperature);
        // The temperature is shown only when it is present, a number and non-zero, so zero counts
        // as no reading. Fahrenheit is computed from the unrounded Celsius value. Both values are
        // then rounded to zero decimals and cast to int for the string, so 21.6 °C shows as 22.
        // Otherwise the view is made invisible, not gone, so the layout keeps its space.
        if (record.getObjTemperature() != null && !record.getObjTemperature().isNaN() && record.getObjTemperature() != 0) {
            double cels = record.getObjTemperature();
            double fahr = MathUtils.toFahrenheit(cels);
            fahr = MathUtils.round(fahr, 0);
            cels = MathUtils.round(cels, 0);
            txtObjTemperature.setText(getString(R.string.results_degree, (int) cels, (int) fahr));
        } else {
            txtObjTemperature.setVisibility(View.INVISIBLE);
        }


        chartWrapper = viewById(R.id.wrapperChart);
        chartWrapper.setScio11AndAbove(collectionModel.isScio11AndAbove());

        // set spectrums from others
        SimpleAsyncTask.execute(new SimpleAsyncTask<Void>() {
            // The order of this list is the order handed to the chart: earlier records by date,
            // then the current record last.
            private LinkedList<SpectrumHolderModel> spectrumHolderModels = new LinkedList<SpectrumHolderModel>(); // we use linked list to keep order

            @Override
            protected void onPreExecute() {
                showLoading(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // get all collection records.
                    List<Pair<String, String>> params2 = new ArrayList<Pair<String, String>>();

                    // The cache key is the collection id paired with an empty parameter list. On a
                    // miss, the records are read from local storage instead, with 99 passed as the
                    // second argument.
                    RecordsModel recordsModel = Cache.getInstance().getRecords().get(new Pair<String, List<Pair<String, String>>>(collectionModel.getId(), params2));
                    if (recordsModel == null) {
                        // get from db if we don't have it.
                        recordsModel = StorageManager.getStorage(getApplicationContext(), RecordsStorage.class).getRecords(collectionModel.getId(), 99);
                    }

                    int size = recordsModel.getRecords().size();

                    // sort the records from old to new by createdAt.
                    ArrayList<RecordModel> records = recordsModel.getRecords();
                    // Sorts oldest first by parsing createdAt with the given pattern. For parsable
                    // dates the comparator never returns 0: equal times compare as 1 in both
                    // directions. If either string fails to parse it returns 0 and the pair is
                    // treated as equal.
                    Collections.sort(records, new Comparator<RecordModel>() {
                        @Override
                        public int compare(RecordModel lhs, RecordModel rhs) {
                            String left = lhs.getCreatedAt();
                            String right = rhs.getCreatedAt();
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            int c = 0;
                            try {
                                c = format.parse(left).before(format.parse(right)) ? -1 : 1;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return c;

                        }
                    });

                    for (RecordModel rec : records) {
                        SpectrumHolderModel s = new SpectrumHolderModel();
                        // Records without a spectrum are skipped so the chart receives only curves
                        // it can draw.
                        if (rec.getSpectrum() == null) {
                            log.w("record spectrum is null - ignored");
                            continue;
                        }
                        s.setRecord(record);

                        s.setSpectrum(rec.getSpectrum());
                        s.setColor(GRAPH_OTHERS_COLOR);

                        spectrumHolderModels.add(s);
                    }

                    // we also get the user selected spectrum
                    SpectrumHolderModel s = new SpectrumHolderModel();
                    if (record.getSpectrum() != null) {
                        s.setSpectrum(record.getSpectrum());
                        s.setColor(getResources().getColor(R.color.graph_blue));
                        s.setWidth(2);
                        spectrumHolderModels.addLast(s); // this one is also linked to the end
                    }
                } catch (Exception err) {
                    log.e("failed to get spectrum", err);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The task can finish after the activity is gone; in that case the views are left
                // untouched.
                if (!isActivityActive()) return;

                // update the chart view
                showLoading(false);
                chartWrapper.setSpectrums(spectrumHolderModels);
                chartWrapper.setWaveLengths(record.getWaveLengths());
                chartWrapper.invalidate();
            }
        });
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.txtWarningWhy:
                startActivity(new Intent(this, WeakSignalActivity.class));
                break;

            case R.id.btnDeleteLastScreen:
                handleDelete();
                break;

            case R.id.btnDone:
                // Done and Back run the same exit steps; only the trigger label differs.
                trigger = "done_button";
                reportToAnalyticsUploadedSample();
                SampleActivity.needToClose = true;
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.btnScan:
                // The Scan button asks the scan screen, through the auto.action extra, to start
                // scanning at once.
                startScanActivity(true);
                break;

            default:
                super.clickHandler(v);
        }
    }

    private void handleDelete() {
        // Deletion runs only after the user confirms in the popup. Cancel leaves the record and
        // the counters unchanged.
        new MessagePopup(getActivity(), MessagePopup.Type.OK, getTitleBarView())
                .setTitle(R.string.message_delete_title)
                .setMessage(R.string.message_are_you_sure)
                .setDefaultCancel()
                .setOkOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View okView) {
                        deleteRecord();
                    }
                }).show();
    }

    private void deleteRecord() {
        // Loading and working states stay on until the server replies. Each failure branch clears
        // them again, while the success branch leaves the screen instead.
        showLoading(true);
        setWorking(true);

        SimpleAsyncTask.execute(new ServerAsyncTask() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // The server deletion comes first. The local copy is removed only when the server
                // reports success, so a failed call leaves both copies in place.
                BaseServerResponse response = new ServerAPI(ResearcherModelParser.getInstance()).deleteRecord(getApplicationContext(), record);
                if (response.isSuccess()) {
                    StorageManager.getStorage(getApplicationContext(), RecordsStorage.class).deleteRecord(record.getId());
                }
                return response;
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                // A null response is treated as a failure: a toast is shown and the screen becomes
                // usable again.
                if (response == null) {
                    log.w("failed to delete record");
                    Utils.toast(getApplicationContext(), R.string.toast_failed_to_delete);
                    showLoading(false);
                    setWorking(false);
                } else if (response.isUnAuthorized()) {
                    // An unauthorized reply logs the user out instead of showing an error.
                    Utils.performLogout(getBaseContext());
                } else if (response.isError()) {
                    log.w("failed to delete record");
                    BaseErrorModel bem = (BaseErrorModel) response.getModel();
                    ErrorUtils.showServerError(ResultsActivity.this, getString(R.string.toast_failed_to_delete), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nothing to do on dismiss
                        }
                    }, bem);
                    showLoading(false);
                    setWorking(false);
                } else if (response.isFail()) {
                    // A fail response is also sent to Crashlytics before the toast.
                    Crashlytics.logException(new ServerApiException(response));
                    log.w("failed to delete record");
                    Utils.toast(getApplicationContext(), R.string.toast_failed_to_delete);
                    showLoading(false);
                    setWorking(false);
                } else {
                    // success!
                    log.d("delete success");
                    // Decrementing before the rescan lets the next result reuse this number. For
                    // example, with the counter at 2, deleting makes it 1, and the next result
                    // screen increments it back to 2. The deletion is also counted for analytics.
                    getPrefs().decBatchIdCounter(batchId);
                    analyticsPrefs.incDeletedSamples();
                    // Opens the scan screen without auto.action, so the user starts the rescan;
                    // this screen then finishes.
                    startScanActivity(false);
                }
            }
        });
    }

    private void reportToAnalyticsUploadedSample() {
        // Builds the batch summary from analytics preferences and the chart's view counters. The
        // error total is the sum of the weak-intensity and high-ambient counts.
        BaseAnalyticsEvent e = new BaseAnalyticsEvent("Uploaded Sample");

        e.setValue("sample_type", analyticsPrefs.getNewScanMode());
        e.setValue("triggered_by", trigger);
        e.setValue("number_of_samples", batchCounter);
        e.setValue("number_of_deleted_samples", analyticsPrefs.getDeletedSamples());
        e.setValue("number_of_samples_error_weak_intensity", analyticsPrefs.getWeakSamples());
        e.setValue("number_of_samples_error_high_ambient", analyticsPrefs.getHighSamples());
        e.setValue("number_of_samples_error", analyticsPrefs.getHighSamples() + analyticsPrefs.getWeakSamples());
        e.setValue("graph_ntimes_viewed_reflectance", chartWrapper.analyticsReflectanceCounter);
        e.setValue("graph_ntimes_viewed_normalized", chartWrapper.analyticsNormalizedCounter);
        e.setValue("graph_ntimes_viewed_processed", chartWrapper.analyticsProcessedCounter);
        e.setValue("graph_ntimes_viewed_processed_normalized", chartWrapper.analyticsProcessedNormalizedCounter);
        // The average response time per sample is the stored total divided by the number of
        // results in the batch.
        e.setValue("average_response_time_of_scans", (analyticsPrefs.getResTime() / batchCounter));
        e.setValue("User ID", getPrefs().getUserID());
    }

    @Override
    public void onBackPressed() {
        trigger = "back_button";
        reportToAnalyticsUploadedSample();
        SampleActivity.needToClose = true;
        setResult(RESULT_OK);
        finish();
    }

    private void startScanActivity(boolean autoAction) {

        // The scan screen to open is chosen from the rollout configuration. The batch, collection
        // and record go along so the next scan stays in the same batch.
        Intent intent = new Intent(this, ActivityUtils.detectScanActivity(rolloutConfig));
        intent.putExtra("batch.id", batchId);
        intent.putExtra("collection.model", collectionModel);
        intent.putExtra("record.model", record);
        if (autoAction) {
            intent.putExtra("auto.action", 1);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onScioButton() {
        super.onScioButton();
        log.d("button pressed results activity");
        // A press of the SCiO device button acts like the Scan button and starts a scan
        // automatically.
        startScanActivity(true);
    }

    @Override
    public void setupContextualSettings() {
        ContextualSettingsItem item = new ContextualSettingsItem(R.drawable.settings_rename_scio, getString(R.string.contexual_settings_scio_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ResultsActivity.this, ScioSettingsActivity.class));
            }
        });
        getTitleBarView().addContexualSettingsItem(item, true);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);
    }
}
