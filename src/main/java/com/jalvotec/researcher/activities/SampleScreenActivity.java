/*
 * Shows one sample of a collection in two tabs. One tab holds the sample's attributes, the other
 * its scans with their spectra drawn on a chart. The collection and sample come in as intent
 * extras in onCreate. Scans and spectra load only when the scans tab is first opened, then again
 * on each resume and after a delete, through refreshUI. getScans fills the scan list adapter and
 * fetchSpectraData fills _samplesSpectrum for the chart; both write fields on a worker thread that
 * the UI thread later reads. The selected scan is tracked by _currentScan and by the colours set
 * on Scan and SampleSpectraModel objects, which the list and chart draw from.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.Attribute;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.SampleScreenAttributesAdapter;
import com.jalvotec.researcher.adapters.ScanListAdapter;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.model.Sample;
import com.jalvotec.researcher.model.SampleSpectraModel;
import com.jalvotec.researcher.model.Scan;
import com.jalvotec.researcher.model.Scans;
import com.jalvotec.researcher.model.SpectrumsModel;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.utils.ActivityUtils;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.Utils;
import com.jalvotec.researcher.widgets.AdapterBasedLinearLayout;
import com.jalvotec.researcher.widgets.ChartView;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleScreenActivity extends BaseScioAwareActivity
    implements TabLayout.OnTabSelectedListener {

  private static final Logger log = Logger.getLogger(SampleScreenActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
  private ListView _scanList;
  private ScanListAdapter _scanListAdapter;
  private SampleScreenAttributesAdapter _newSampleAttributesAdapter;
  private ChartView _chartView;
  private ImageButton _addButton;
  private AdapterBasedLinearLayout _attributesList;
  /**
   * Maps each collection attribute name to its id, for building record attributes in addScan and
   * deleteRecord. A sample attribute whose name is not in the collection maps to a null id.
   */
  private Map<String, String> _attributesIdMap;
  private CollectionModel _collection;
  private Sample _sample;
  private Scans _scans;
  /**
   * Replaced as a whole by each background fetch, so a reference to an old list goes stale after a
   * refresh.
   */
  private ArrayList<SampleSpectraModel> _samplesSpectrum;
  /**
   * Adapter position of the highlighted scan. It is reset to 0 on create and on refresh, which
   * matches the first row after getScans reverses the list.
   */
  private int _currentScan;
  /**
   * Stays true until the scans tab is first selected. onResume reloads only once it is false, so
   * nothing is fetched before the user opens that tab.
   */
  private boolean _firstFetch = true;
  private TabLayout _tabLayout;
  private static final int ATTRIBUTES_TAB = 0;
  private static final int SCANS_TAB = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sample_screen);

    // get collection
    Intent intent = getIntent();

    // Neither extra is checked: if "sample" is absent, _sample stays null and the title line below
    // throws.
    _collection = (CollectionModel) intent.getSerializableExtra("collection.model");
    if (intent.hasExtra("sample")) {
      _sample = (Sample) intent.getSerializableExtra("sample");
    }
    _currentScan = 0;

    // init view
    getTitleBarView().setTitle(_collection.getName());
    _scanListAdapter = new ScanListAdapter(this);
    _scanList = (ListView) viewById(R.id.scan_list);
    _scanList.setVisibility(View.GONE);
    TextView title = (TextView) viewById(R.id.txtName);
    _chartView = (ChartView) viewById(R.id.wrapperChart);
    _chartView.showGraphOnly();
    title.setText("Sample " + _sample.getName());
    _newSampleAttributesAdapter = new SampleScreenAttributesAdapter(this, _collection);
    _samplesSpectrum = new ArrayList<SampleSpectraModel>();
    _newSampleAttributesAdapter.setData(_sample.getAttributes());
    _attributesList = (AdapterBasedLinearLayout) viewById(R.id.list);
    _addButton = (ImageButton) viewById(R.id.btnAddMenu);
    _tabLayout = (TabLayout) viewById(R.id.sliding_tabs);
    _attributesList.setAdapter(_newSampleAttributesAdapter);
    _scanList.setAdapter(_scanListAdapter);
    _scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Scan scan = (Scan) _scanListAdapter.getItem(position);
        // Colours the chart spectrum whose id equals the clicked scan's id and greys all the
        // others. A scan with no matching spectrum leaves every curve grey.
        for (int i = 0; i < _samplesSpectrum.size(); i++) {
          if (scan.getId().equals(_samplesSpectrum.get(i).getId())) {
            _samplesSpectrum.get(i).setColor(R.color.blue_green);
          } else {
            _samplesSpectrum.get(i).setColor(R.color.grey_dark_half);
          }
        }
        scan.setColor(R.color.blue_green);
        // Greys the row that was highlighted before. This is skipped when the same row is clicked
        // again, so that row keeps its colour. Example: _currentScan is 0 and row 2 is clicked, so
        // row 2 turns blue-green, row 0 turns grey and _currentScan becomes 2.
        if (_currentScan != position) {
          Scan currentScan = (Scan) _scanListAdapter.getItem(_currentScan);
          currentScan.setColor(R.color.grey_dark_half);
        }
        _currentScan = position;
        _chartView.invalidate();
        _scanListAdapter.notifyDataSetChanged();
      }
    });

    _scanList.setLongClickable(true);
    _scanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed. The long-pressed row is selected
        // first, so the scan deleted is the one at that row.
        _scanList.performItemClick(view, position, id);
        deleteScan();
        return false;
      }
    });

    _addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String deviceSerialNumber = getPrefs().getConnectedDeviceSerialNumber();
        String sampleDeviceSerialNumber = getSampleDeviceSerialNumber();
        // Blocks the scan only when both serial numbers are known and differ. If either is empty,
        // for example when no device is connected or the sample has no serial attribute, the scan
        // goes ahead.
        if (!StringUtils.isEmpty(sampleDeviceSerialNumber) && !StringUtils.isEmpty(deviceSerialNumber) && !deviceSerialNumber.equals(sampleDeviceSerialNumber)) {
          Utils.getIncompatibleDevicePopoup(SampleScreenActivity.this).show();
          return;
        }
        addScan();
      }
    });
    _tabLayout.addTab(_tabLayout.newTab().setText(R.string.attributes));
    _tabLayout.addTab(_tabLayout.newTab().setText(R.string.scans));
    // The listener is registered after both tabs exist, so the first tab's automatic selection
    // while tabs are added does not reach onTabSelected.
    _tabLayout.addOnTabSelectedListener((TabLayout.OnTabSelectedListener) this);
    initAttributesMaps();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!_firstFetch) {
      refreshUI();
    }
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    int selection = _tabLayout.getSelectedTabPosition();
    switch (selection) {
      case ATTRIBUTES_TAB: {
        findViewById(R.id.listScroll).setVisibility(View.VISIBLE);
        findViewById(R.id.wrapperChart).setVisibility(View.GONE);
        findViewById(R.id.scan_list).setVisibility(View.GONE);
        break;
      }
      case SCANS_TAB: {
        findViewById(R.id.listScroll).setVisibility(View.GONE);
        // The chart and list are shown only if scans were already loaded. On the first visit the
        // block below shows them anyway, and the two fetches then fill them.
        if (_scanListAdapter.getData() != null && _scanListAdapter.getData().size() != 0) {
          findViewById(R.id.wrapperChart).setVisibility(View.VISIBLE);
          findViewById(R.id.scan_list).setVisibility(View.VISIBLE);
        }
        if (_firstFetch) {
          findViewById(R.id.wrapperChart).setVisibility(View.VISIBLE);
          findViewById(R.id.scan_list).setVisibility(View.VISIBLE);

          _firstFetch = false;
          getScans();
          fetchSpectraData();
        }
        break;
      }
    }
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

  /**
   * Returns the sample's "device_serial_number" attribute value, or "" when the sample has none;
   * the add button treats "" as no restriction.
   */
  private String getSampleDeviceSerialNumber () {
    for(Attribute attribute:_sample.getAttributes()) {
      if ("device_serial_number".equals(attribute.getName())) {
        return attribute.getValue();
      }
    }

    return "";
  }

  /**
   * Builds the record for a new scan of this sample. Each sample attribute is mapped to its
   * collection attribute id, and its value is converted by Utils.toFormValue using that
   * attribute's collection definition. The sample id becomes the batch id and is stored as the
   * last batch id. The scan activity picked by ActivityUtils.detectScanActivity receives the
   * record, collection and batch id, and its result comes back under C.REQ_SCAN.
   */
  public void addScan() {
    RecordModel record = new RecordModel();
    record.setCollectionId(_collection.getId());
    for (Attribute attribute : _sample.getAttributes()) {
      RecordAttributeModel attr = new RecordAttributeModel();
      attr.setCollectionAttributeId(_attributesIdMap.get(attribute.getName()));
      attr.setValue(Utils.toFormValue(this, _collection.getInternalAttributesMap().get(attr.getCollectionAttributeId()), attribute.getValue()));
      record.addAttribute(attr);
    }
    record.setInternalCollectionName(_collection.getName());
    record.setBatchId(_sample.getId());
    getPrefs().setLastBatchId(record.getBatchId());

    Intent intent = new Intent(this, ActivityUtils.detectScanActivity(rolloutConfig));
    intent.putExtra("record.model", record);
    intent.putExtra("collection.model", _collection);
    intent.putExtra("batch.id", record.getBatchId());
    // Passes on the total scan count from this activity's own intent, or -1 when that extra is
    // absent.
    int scans = getIntent().getIntExtra("collection.total.scans", -1);
    intent.putExtra("collection.total.scans", scans);

    startActivityForResult(intent, C.REQ_SCAN);
  }

  /**
   * If two collection attributes share a name, the one later in the list wins.
   */
  private void initAttributesMaps() {
    _attributesIdMap = new HashMap<String, String>();
    ArrayList<CollectionAttributeModel> collectionAttributes = _collection.getAttributes();
    for (int i = 0; i < collectionAttributes.size(); i++) {
      _attributesIdMap.put(collectionAttributes.get(i).getName(), collectionAttributes.get(i).getId());
    }
  }

  /**
   * Fetches the sample's spectra sized to the chart and draws them. The worker thread stores them
   * in _samplesSpectrum. The UI callback shows a dialog whose button closes the screen on a null,
   * connection-error or fail response, shows a server error on an error response, logs out when
   * unauthorized, and otherwise draws the chart.
   */
  public void fetchSpectraData() {
    showLoading(true);
    SimpleAsyncTask.execute(new ServerAsyncTask() {
      @Override
      protected BaseServerResponse doInBackground(Void... params) {
        Performance.start("spectra", _sample.getName());
        BaseServerResponse resp = null;
        try {
          ServerAPI api = new ServerAPI(ResearcherModelParser.getInstance());
          // Before the chart has been laid out, getHeight and getWidth return 0.
          resp = api.getSampleSpectra(getApplicationContext(), _collection.getId(), _sample.getName(),
                  _chartView.getHeight(), _chartView.getWidth());
        } catch (Exception ex) {
          Crashlytics.logException(ex);
          log.e("spectra failed", ex);
        }

        // A null response means the request threw. It is logged here and returned, so
        // onPostExecute shows the general error.
        if (resp == null) {
          Crashlytics.log("Response in null. check why.");
        } else if (resp.isSuccess()) {
          log.d("spectra success");

          Object model = resp.getModel();
          if (model instanceof SpectrumsModel) {
            SpectrumsModel spectrumsModel = (SpectrumsModel) model;
            _samplesSpectrum = spectrumsModel.getSampleSpectraModels();
          }

        } else {
          Crashlytics.logException(new ServerApiException(resp));
        }

        Performance.end("spectra");
        return resp;
      }

      @Override
      protected void onPostExecute(final BaseServerResponse response) {
        // Once the activity is no longer active, only the loading indicator is cleared and no
        // dialog is shown.
        if (!isActivityActive()) {
          showLoading(false);
          return;
        }

        if (response == null) {
          showLoading(false);
          ErrorUtils.showGeneralError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          });
          return;
        }

        if (response.isConnectionError()) {
          showLoading(false);
          ErrorUtils.showNoInternetError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          });
          return;
        }

        // Logout happens without hiding the loading indicator.
        if (response.isUnAuthorized()) {
          Utils.performLogout(getApplicationContext());
          return;
        }

        if (response.isError()) {
          showLoading(false);
          BaseErrorModel baseErrorModel = (BaseErrorModel) response.getModel();
          ErrorUtils.showServerError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), null, baseErrorModel);
          return;
        }

        if (response.isFail()) {
          Crashlytics.logException(new ServerApiException(response));
          showLoading(false);
          ErrorUtils.showGeneralError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          });
          return;
        }
        showLoading(false);
        // An empty spectra list closes the screen with RESULT_OK instead of showing an empty
        // chart; initCrartView needs at least one spectrum.
        if (_samplesSpectrum.size() == 0) {
          closeSampleScreen();
          return;
        }
        initCrartView();
      }
    });
  }

  public void closeSampleScreen() {
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Fetches the sample's scans by collection id and sample id. Error handling in the UI callback
   * matches fetchSpectraData. On success the list is reversed and its first entry highlighted,
   * which matches _currentScan being 0. An empty result clears the adapter and hides the list.
   */
  public void getScans() {
    showLoading(true);
    SimpleAsyncTask.execute(new ServerAsyncTask() {
      @Override
      protected BaseServerResponse doInBackground(Void... params) {

        Performance.start("sample", _sample.getName());
        BaseServerResponse resp = null;
        try {
          ServerAPI api = new ServerAPI(ResearcherModelParser.getInstance());
          resp = api.getSampleScans(getApplicationContext(), _collection.getId(), _sample.getId());
        } catch (Exception ex) {
          Crashlytics.logException(ex);
          log.e("sample failed", ex);
        }

        if (resp == null) {
          Crashlytics.log("Response in null. check why.");
        } else if (resp.isSuccess()) {
          log.d("sample success");
          Object model = resp.getModel();
          if (model instanceof SpectrumsModel) {
            SpectrumsModel spectrumsModel = (SpectrumsModel) model;
            _samplesSpectrum = spectrumsModel.getSampleSpectraModels();
          }
        } else {
          Crashlytics.logException(new ServerApiException(resp));
        }

        // This sits outside the success branch, so _scans is replaced whenever a Scans model comes
        // back.
        if (resp != null && (resp.getModel() instanceof Scans)) {
          _scans = (Scans) resp.getModel();
        }

        Performance.end("sample");
        return resp;
      }

      @Override
      protected void onPostExecute(final BaseServerResponse response) {
        if (!isActivityActive()) {
          showLoading(false);
          return;
        }

        if (response == null) {
          showLoading(false);
          ErrorUtils.showGeneralError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          });
          return;
        }

        if (response.isConnectionError()) {
          showLoading(false);
          ErrorUtils.showNoInternetError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          });
          return;
        }

        if (response.isUnAuthorized()) {
          Utils.performLogout(getApplicationContext());
          return;
        }

        if (response.isError()) {
          showLoading(false);
          BaseErrorModel baseErrorModel = (BaseErrorModel) response.getModel();
          ErrorUtils.showServerError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), null, baseErrorModel);
          return;
        }

        if (response.isFail()) {
          Crashlytics.logException(new ServerApiException(response));
          showLoading(false);
          ErrorUtils.showGeneralError(SampleScreenActivity.this, getString(R.string.failed_to_get_spectra), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          });
          return;
        }
        // Reached only after every failure branch above has returned.
        List<Scan> scans = _scans.getScans();
        if (scans == null || scans.size() == 0) {
          if (_scanListAdapter.getData() != null) {
            _scanListAdapter.getData().clear();
          }
          _scanList.setVisibility(View.GONE);
        } else {
          // Reverses the list in place, so position 0 is the last scan in server order and is the
          // one highlighted by default.
          Collections.reverse(scans);
          Scan scan = scans.get(0);
          scan.setColor(R.color.blue_green);
          _scanListAdapter.setData(scans);
        }
        showLoading(false);
      }
    });
  }

  /**
   * Marks the first spectrum as selected and hands the whole list to the chart. The list must not
   * be empty.
   */
  public void initCrartView() {
    _samplesSpectrum.get(0).setColor(R.color.blue_green);
    _chartView.setSpectrums(_samplesSpectrum);
  }

  /**
   * Deletes the record of the scan at _currentScan, so that scan must be selected first; the
   * long-press handler does this. Unlike addScan, attribute values are sent as they are, without
   * toFormValue. On success refreshUI reloads scans and spectra; a fail response shows a toast and
   * keeps the current data.
   */
  private void deleteRecord() {
    showLoading(true);
    final RecordModel record = new RecordModel();
    record.setCollectionId(_collection.getId());
    for (Attribute attribute : _sample.getAttributes()) {
      RecordAttributeModel attr = new RecordAttributeModel();
      attr.setCollectionAttributeId(_attributesIdMap.get(attribute.getName()));
      attr.setValue(attribute.getValue());
      record.addAttribute(attr);
    }
    record.setInternalCollectionName(_collection.getName());
    record.setBatchId(_sample.getId());
    record.setId(((Scan) _scanListAdapter.getItem(_currentScan)).getId());

    SimpleAsyncTask.execute(new ServerAsyncTask() {
      @Override
      protected BaseServerResponse doInBackground(Void... params) {
        ServerAPI api = new ServerAPI(ResearcherModelParser.getInstance());
        return api.deleteRecord(getApplicationContext(), record);
      }

      @Override
      protected void onPostExecute(BaseServerResponse response) {
        // Only unauthorized and fail states are handled here; anything else counts as success.
        if (response.isUnAuthorized()) {
          Utils.performLogout(getBaseContext());
          return;
        }

        if (response.isFail()) {
          Crashlytics.logException(new ServerApiException(response));
          log.w("failed to delete record");
          Utils.toast(getApplicationContext(), R.string.toast_failed_to_delete);
          showLoading(false);
          return;
        }

        log.d("delete success");
        // Both fetches started here turn the loading indicator on again, so hiding it right after
        // does not end the loading shown by those fetches.
        refreshUI();
        showLoading(false);
      }
    });
  }

  /**
   * Asks for confirmation, and deleteRecord runs only when OK is pressed; cancel leaves everything
   * as it is.
   */
  public void deleteScan() {
    new MessagePopup(getActivity(), MessagePopup.Type.OK, getTitleBarView())
        .setTitle(R.string.message_delete_title)
        .setMessage(R.string.message_are_you_sure)
        .setDefaultCancel()
        .setOkOnClick(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            deleteRecord();
          }
        }).show();
  }

  /**
   * Greys the old highlight, resets the selection to the first scan, then reloads both scans and
   * spectra. Every spectrum is greyed, so an empty list needs no special case.
   */
  public void refreshUI() {
    for (SampleSpectraModel spectrum : _samplesSpectrum) {
      spectrum.setColor(R.color.grey_dark_half);
    }
    _currentScan = 0;
    getScans();
    fetchSpectraData();
  }
}
