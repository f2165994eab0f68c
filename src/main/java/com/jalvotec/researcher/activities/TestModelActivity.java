/*
 * Shows the results of testing models on one scan: a list of per-model results and a chart. The
 * chart overlays the spectra of the collection's records in a muted color, with the tested scan's
 * spectrum highlighted. The intent supplies the result model, the collection and its id. Records
 * are loaded off the UI thread, from the cache or else from storage, and handed to the chart when
 * loading ends. The test button or the SCiO button opens the scan activity for another test and
 * closes this screen.
 */
package com.jalvotec.researcher.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.model.SpectrumHolderModel;
import com.jalvotec.common.model.TestModelResultModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.utils.Pair;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.TestModelListAdapter;
import com.jalvotec.researcher.cache.Cache;
import com.jalvotec.researcher.db.RecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.ActivityUtils;
import com.jalvotec.researcher.widgets.ChartView;

import java.util.ArrayList;
import java.util.LinkedList;

public class TestModelActivity extends BaseScioAwareActivity {
    private static final Logger log = Logger.getLogger(TestModelActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    /**
     * Color for the collection's own record spectra.
     */
    private static final int GRAPH_OTHERS_COLOR = Color.parseColor("#E1E1E1");
    /**
     * Color for the tested spectrum, so it stands out against the records.
     */
    private static final int GRAPH_HIGHLIGHTED_COLOR = Color.parseColor("#2D5EAC");
    /**
     * chartView and chartWrapper point at the same view: one is used for visibility toggling, the
     * other for ChartView calls.
     */
    private View chartView;
    private ChartView chartWrapper;
    private TestModelListAdapter recordsAdapter;
    private ListView list;
    private TextView txtName;
    private TestModelResultModel resultModel;
    private CollectionModel collection;
    private String collectionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_model);
        txtName = (TextView) viewById(R.id.txtName);

        Intent intent = getIntent();
        this.resultModel = (TestModelResultModel) intent.getSerializableExtra("record.model");
        this.collectionId = intent.getStringExtra("collection.model.id");
        this.collection = (CollectionModel) intent.getSerializableExtra("collection.model");

        txtName.setText(getString(R.string.test_model_results));

        chartView = viewById(R.id.wrapperChart);
        chartWrapper = (ChartView) viewById(R.id.wrapperChart);
        // The "collection.model" extra must be present, since it is read here without a null
        // check.
        chartWrapper.setScio11AndAbove(collection.isScio11AndAbove());

        recordsAdapter = new TestModelListAdapter(getActivity());
        // The list shows the per-model results carried by the result model from the intent.
        recordsAdapter.setInternalData(resultModel.getModelsResultModel());
        list = (ListView) viewById(R.id.list);
        list.setAdapter(recordsAdapter);

        SimpleAsyncTask.execute(new SimpleAsyncTask<Void>() {

            private LinkedList<SpectrumHolderModel> spectrumHolderModels = new LinkedList<>();

            @Override
            protected void onPreExecute() {
                showLoading(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The cache key is the collection id with an empty external-id list. On a miss, up
                // to 100 records come from RecordsStorage, while a cached set is used at whatever
                // size it has.
                Cache cache = Cache.getInstance();
                int limit = 100;
                ArrayList<String> externalRecordIds = new ArrayList<>();
                RecordsModel records = cache.getRecords().get(new Pair<>(collectionId, externalRecordIds));
                if (records == null) {
                    RecordsStorage storage = StorageManager.getStorage(getApplicationContext(), RecordsStorage.class);
                    records = storage.getRecords(collectionId, limit);
                }

                for (RecordModel record : records.getRecords()) {
                    SpectrumHolderModel directionModel = new SpectrumHolderModel();
                    directionModel.setSpectrum(record.getSpectrum());
                    directionModel.setColor(GRAPH_OTHERS_COLOR);
                    spectrumHolderModels.add(directionModel);
                }
                // The tested spectrum is added after all record spectra, with width 2 and the
                // highlight color.
                SpectrumHolderModel directionModel = new SpectrumHolderModel();
                directionModel.setSpectrum(resultModel.getSpectrum());
                directionModel.setColor(GRAPH_HIGHLIGHTED_COLOR);
                directionModel.setWidth(2);
                spectrumHolderModels.add(directionModel);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Leaves the views untouched if the activity is no longer active by the time
                // loading ends.
                if (!isActivityActive()) {
                    return;
                }
                showLoading(false);
                chartWrapper.setSpectrums(spectrumHolderModels);
                chartWrapper.setWaveLengths(resultModel.getWaveLengths());
                chartWrapper.invalidate();
            }
        });

        list.setAdapter(recordsAdapter);
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnSpectrum:
                toggleChart();
                break;
            case R.id.btnTest:
                startScanActivity(true);
                break;
            default:
                super.clickHandler(view);
        }
    }

    /**
     * Hiding the chart locks the screen to portrait; showing it again lets the orientation follow
     * the device.
     */
    private void toggleChart() {
        int v = chartView.getVisibility();
        if (v == View.VISIBLE) {
            chartView.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            chartView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets SampleActivity.needToClose and returns RESULT_OK before finishing.
        SampleActivity.needToClose = true;
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Builds a fresh RecordModel for this collection, carrying the result's internal collection
     * name. "test.model" marks the scan as a model test, and "auto.action" 1 is added only when
     * autoStartScan is true. The scan activity class is chosen from rolloutConfig, and this screen
     * finishes after starting it.
     */
    private void startScanActivity(boolean autoStartScan) {
        Intent intent = new Intent(this, ActivityUtils.detectScanActivity(rolloutConfig));
        intent.putExtra("test.model", true);
        RecordModel recordModel = new RecordModel();
        if (autoStartScan) {
            intent.putExtra("auto.action", 1);
        }
        recordModel.setCollectionId(this.collectionId);
        recordModel.setInternalCollectionName(this.resultModel.getInternalCollectionName());
        intent.putExtra("record.model", recordModel);
        startActivity(intent);
        finish();
    }

    @Override
    public void onScioButton() {
        super.onScioButton();
        startScanActivity(true);
    }

    @Override
    public void setupContextualSettings() {
        ContextualSettingsItem itemScioSettings = new ContextualSettingsItem(R.drawable.settings_rename_scio, getString(R.string.contextual_settings_scio_settings), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestModelActivity.this, ScioSettingsActivity.class);
                startActivity(intent);
            }
        });

        getTitleBarView().addContexualSettingsItem(itemScioSettings, true);

        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);

        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);
    }
}
