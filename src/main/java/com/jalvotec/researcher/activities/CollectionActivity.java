/*
 * Shows one collection's samples either as a paged list or as groups for one attribute, with
 * filter chips, a sort toggle, pull-to-refresh and entry points for adding samples, replicates,
 * scans and model tests. onCreate reads the intent, builds the views and adapters, then starts the
 * test-model fetch and the first page fetch. fetchData appends pages of 50 samples to _samples,
 * while fetchDataByGroups replaces _samplesGroups; both load in a ServerAsyncTask and push results
 * to the adapters through updateLists. Every filter is kept twice: as a chip in FilterAdapter and
 * as a JSON-ready condition map in _filtersList, which is sent with each request. Child screens
 * report back through onActivityResult, which refreshes, starts scans or opens the sample editor.
 */
package com.jalvotec.researcher.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.ModelNameModel;
import com.jalvotec.common.model.ModelsNameModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LabelButtonView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.GroupBySpinnerAdapter;
import com.jalvotec.researcher.adapters.GroupListAdapter;
import com.jalvotec.researcher.adapters.SampleListAdapter;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.model.FilterAttributeModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.model.Sample;
import com.jalvotec.researcher.model.SamplesGroup;
import com.jalvotec.researcher.model.SamplesGroups;
import com.jalvotec.researcher.model.SamplesModel;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.popups.NewInSciolabPopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.settings.NavigationDrawerFactory;
import com.jalvotec.researcher.utils.ActivityUtils;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.Utils;
import com.jalvotec.researcher.widgets.TitleBarView;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends BaseScioAwareActivity {

    private static final String TAG = CollectionActivity.class.getSimpleName();

    private static final Logger log = Logger.getLogger(CollectionActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * Bundle key under which onSaveInstanceState stores collectionModels.
     */
    private static final String COLLECTION_MODELS = "collectionModels";

    /**
     * Number of samples asked for per page; fetchData also compares it against the server's total
     * to decide whether another page exists, and performAddMenu passes it to the capacity warning.
     */
    private static final int _pageSize = 50;
    /**
     * Bundle key for isOnCreateIntentProcessed, so a recreated activity knows its launch intent
     * was already handled and does not open the attributes screen a second time.
     */
    private static final String STATE_PROCESSED = "state-processed";

    /**
     * These orientation flags, with deletedLinesOrientation, are reset together by
     * clearAnalyticsOrientation on each configuration change.
     */
    private boolean sharedChartOrientation;
    private boolean viewedLineDetailOrientation;
    private String currentGroupedByAttributeId = null;

    private TitleBarView titleBarView;

    private SwipeRefreshLayout _swipeRefreshLayout;
    private TextView empty;
    private ListView list;
    /**
     * Adapter for the grouped view; the list switches its adapter between this and samplesAdapter
     * depending on the spinner choice.
     */
    private GroupListAdapter recordsGroupListAdapter;
    private SampleListAdapter samplesAdapter;
    private int deletedLinesOrientation;

    private Spinner spnGroupBy;
    private GroupBySpinnerAdapter groupBySpinnerAdapter;

    private CollectionModel collection;
    private RecordModel recordModel;
    /**
     * Models available for this collection, taken from the intent and then replaced by
     * fetchTestModel; a non-empty record list enables the test-model button, and the whole object
     * is passed to the test scan.
     */
    private ModelsNameModel collectionModels;

    private RecyclerView horizontalListFilter;
    private RecyclerView.LayoutManager layoutManager;
    private FilterAdapter filterAdapter;

    private View lytGroupWrapper;
    private View lytBottomStrip;

    /**
     * Most recent page response; its attribute names fill the spinner and its total scan count is
     * passed to child screens and to the capacity warning, so code reading it needs at least one
     * successful page fetch.
     */
    private SamplesModel _samplesModel;
    /**
     * All sample pages loaded so far, in order; refresh, addFilter and removeFilter clear it
     * before loading again from page 0.
     */
    private ArrayList<Sample> _samples;
    /**
     * Latest group response, replaced as a whole on each successful fetchDataByGroups, already
     * sorted and tagged with the attribute type.
     */
    private SamplesGroups _samplesGroups;

    private ImageView sortBy;

    /**
     * Zero-based page that fetchData asks for next; the background task increases it only when the
     * total count shows another page remains.
     */
    private int _nextPageNumber = 0;
    private boolean _hasMorePages = false;
    /**
     * True while a request is running; onScroll checks it so that reaching the bottom of the list
     * starts at most one page load at a time.
     */
    private boolean _isFetching = false;
    /**
     * True while the spinner shows "Sample Name"; set false for a grouped view, which stops scroll
     * paging and tells the spinner listener to restart paging when "Sample Name" is chosen again.
     */
    private boolean _fetchSamplePageData = true;
    /**
     * Text of the chosen spinner entry, used as the key into _attributesTypeMap and
     * _attributesIdMap when sorting groups and building filters.
     */
    private String _selectedGroup;
    /**
     * One map per active filter with keys "name", "type" and "conditions", where conditions is a
     * JSONArray holding one {"operator":"eq","value":...} object; the whole list is wrapped in a
     * JSONArray for every fetch and passed as a string to the select-sample screen.
     */
    private List<Map<String, Object>> _filtersList;
    /**
     * Attribute name to attribute type and to attribute id, rebuilt by initAttributesMaps from the
     * collection; if two attributes share a name, the later one wins.
     */
    private Map<String, String> _attributesTypeMap;
    private Map<String, String> _attributesIdMap;

    private Comparator<SamplesGroup> _samplesGroupComparator;

    //analytics
    private int orientationChanged = 0;
    /**
     * Analytics counters; onActivityResult increases them from the SAVED_REC and DELETE_REC extras
     * returned by the record screen.
     */
    private int editedRecordCount = 0;
    private int deleteRecordCount = 0;
    private AnalyticsPrefs analyticsPrefs;
    private boolean isReplicate = false;

    private LabelButtonView btnTestModel;

    /**
     * Set from the "has_attributes" extra; the next onResume clears it and returns early, skipping
     * the _isFetching reset once.
     */
    private boolean isStartingAttributesActivity = false;
    /**
     * True once processIntent has handled the current intent; saved and restored so the attributes
     * screen is opened only once per intent.
     */
    boolean isOnCreateIntentProcessed = false;
    private boolean isStartNewSample = false;

    /**
     * Observer on the group adapter that only logs changes; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private DataSetObserver recordOrGroupDataSetObserver = new DataSetObserver() {
        public void onChanged() {
            log.d("record or group observer onChanged");
        };
        public void onInvalidated() {
            log.d("record or group onInvalidate");
        };
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clearing the flag lets processIntent treat the new intent as unhandled, so it can open
        // the attributes screen again if the intent asks for it.
        isOnCreateIntentProcessed = false;
        processIntent(intent);
    }

    //SAVE AND RESTORE STATE
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The collection models are stored under their own key, so they survive alongside the
        // processed flag.
        savedInstanceState.putBoolean(STATE_PROCESSED, isOnCreateIntentProcessed);
        // keep the collection models
        savedInstanceState.putSerializable(COLLECTION_MODELS, collectionModels);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored true flag stops processIntent from launching the attributes screen again
        // after recreation.
        isOnCreateIntentProcessed = (null != savedInstanceState && savedInstanceState.getBoolean(STATE_PROCESSED));
        _samplesModel = null;
        _filtersList = new ArrayList<>();
        _samples = new ArrayList<>();

        // processIntent must run first because it sets collection, which addContextualSettings,
        // the title and the adapters below all read.
        processIntent(getIntent());
        addContextualSettings();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_collection);
        analyticsPrefs = new AnalyticsPrefs(this);
        analyticsPrefs.setNewScanMode(null);

        titleBarView = getTitleBarView();

        titleBarView.setTitle(collection.getName());
        titleBarView.setBackEnabled(false);
        lytGroupWrapper = viewById(R.id.lytGroupWrapper);
        lytBottomStrip = viewById(R.id.lytBottomStrip);
        spnGroupBy = (Spinner)viewById(R.id.spnGroupBy);
        // The spinner stays disabled until a fetch finishes successfully; both onPostExecute
        // handlers enable it.
        spnGroupBy.setEnabled(false);
        btnTestModel = (LabelButtonView)viewById(R.id.btnTestModel);
        // Starts disabled; fetchTestModel enables it only after the server returns at least one
        // model.
        enableTestModel(false);

        // hookup pull to refresh
        _swipeRefreshLayout = (SwipeRefreshLayout) viewById(R.id.refreshCollection);
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
               refresh();
            }
        });
        empty = (TextView)viewById(R.id.empty);
        empty.setVisibility(View.GONE);
        list = (ListView)viewById(R.id.list);
        // Kept invisible until updateLists makes it visible after the first response arrives.
        list.setVisibility(View.INVISIBLE);
        horizontalListFilter = (RecyclerView)viewById(R.id.collectionsView);
        horizontalListFilter.setVisibility(View.GONE);

        samplesAdapter = new SampleListAdapter(this, collection);
        groupBySpinnerAdapter = new GroupBySpinnerAdapter(this);
        recordsGroupListAdapter = new GroupListAdapter(this);
        recordsGroupListAdapter.setCollection(collection);

        filterAdapter = new FilterAdapter(this);


        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        horizontalListFilter.setLayoutManager(layoutManager);
        horizontalListFilter.setAdapter(filterAdapter);
        // Registered once here and removed in onDestroy, so the observer does not outlive the
        // activity.
        recordsGroupListAdapter.registerDataSetObserver(recordOrGroupDataSetObserver);
        spnGroupBy.setAdapter(groupBySpinnerAdapter);
        // Selecting "Sample Name" shows the paged sample list, and when coming from a grouped view
        // it restarts paging from page 0 with an empty list. Any other entry is an attribute name,
        // and its groups are fetched. Calling setSelection(0) from a grouped view fires this
        // listener, and addFilter and removeFilter rely on that to reload the sample list.
        spnGroupBy.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                log.d("spinner - on item selected");
                String selected = (String) groupBySpinnerAdapter.getItem(position);
                _selectedGroup = selected;
                groupBySpinnerAdapter.setCurrentSelectedPosition(position);
                // The literal must match the first entry updateLists puts into the spinner.
                if (groupBySpinnerAdapter.getItem(position).equals("Sample Name")) {
                    if(!_fetchSamplePageData) {
                        // reset samples on spinner change
                        _nextPageNumber = 0;
                        _samples.clear();
                        // make api call for Sample Name page
                        fetchData();
                    }

                    // Setting the flag after the check means reselecting "Sample Name" while
                    // already paging does not clear and reload the list.
                    _fetchSamplePageData = true;
                    showSamplesList();

                } else {
                    _fetchSamplePageData = false;
                    fetchDataByGroups(selected);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                log.d("spinner - nothing selected");
                // Falls back to the first entry, "Sample Name", whenever the spinner loses its
                // selection.
                spnGroupBy.setSelection(0);

            }
        });

        sortBy = (ImageView) findViewById(R.id.sortBy);
        // A selected sortBy means ascending; fetchData sends this as the sort flag and the group
        // comparator reads it while sorting.
        sortBy.setSelected(true); //<-- set ascending on return to collection activity
        sortBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Jumps to the top before the refresh so the reloaded first page is in view.
                list.setSelectionAfterHeaderView();
                if (sortBy.isSelected()) {
                    sortBy.setSelected(false);
                } else {
                    sortBy.setSelected(true);
                }
                refresh();
            }
        });

        fetchTestModel();

        if (isStartNewSample) {
            handleNewRecord(true);
        }

        initSamplesGroupComparator();
        fetchData();

    }

    /**
     * Builds the group sort order. Groups with an empty name come first when sorting ascending and
     * last when descending. Other groups are compared by the type of the selected attribute: dates
     * through DateUtils, numbers as doubles, everything else as strings. For example, names "10"
     * and "9" under a Numeric attribute sort as 9 then 10 ascending, while a plain string compare
     * would put "10" first. Descending just swaps the arguments.
     */
    private void initSamplesGroupComparator() {

        _samplesGroupComparator = new Comparator<SamplesGroup>() {
            @Override
            public int compare(SamplesGroup lhs, SamplesGroup rhs) {
                if (StringUtils.isEmpty(lhs.getName())) {
                    return StringUtils.isEmpty(rhs.getName()) ? 0 : sortBy.isSelected() ? -1 : 1;
                }
                if (StringUtils.isEmpty(rhs.getName())) {
                    return sortBy.isSelected() ? 1 : -1;
                }
                // The type comes from _attributesTypeMap for the current _selectedGroup, so the
                // maps must be filled before sorting; fetchDataByGroups builds them if they are
                // empty.
                switch (_attributesTypeMap.get(_selectedGroup)) {
                    case "Date":
                        return sortBy.isSelected() ? DateUtils.compareDates(lhs.getName(), rhs.getName()) : DateUtils.compareDates(rhs.getName(), lhs.getName());
                    case "Datetime":
                        return sortBy.isSelected() ? DateUtils.compareDates(lhs.getName(), rhs.getName()) : DateUtils.compareDates(rhs.getName(), lhs.getName());
                    case "Numeric":
                        // Double.valueOf throws NumberFormatException if a non-empty name under a
                        // Numeric attribute is not a number.
                        Double lhsDouble = Double.valueOf(lhs.getName());
                        Double rhsDouble = Double.valueOf(rhs.getName());
                        return sortBy.isSelected() ? lhsDouble.compareTo(rhsDouble) : rhsDouble.compareTo(lhsDouble);
                    default:
                        return sortBy.isSelected() ? lhs.getName().compareTo(rhs.getName()) : rhs.getName().compareTo(lhs.getName());
                }

            }
        };
    }

    /**
     * Fills the title bar menu once, based on the record count when the activity is created. An
     * empty collection gets only "add a sample"; a non-empty one also gets "duplicate sample" and
     * "add a scan". Collection properties, feedback and help are added in both cases.
     */
    private void addContextualSettings(){
        ContextualSettingsItem contextualSettingsItem;
        if(isEmptyCollection()) {
            contextualSettingsItem = new ContextualSettingsItem(R.drawable.add_new_sample_selector, getString(R.string.contextual_settings_add_a_sample), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleNewRecord(true);
                }
            });
            getTitleBarView().addContexualSettingsItem(contextualSettingsItem, true);

        }else{
            contextualSettingsItem = new ContextualSettingsItem(R.drawable.add_new_sample_selector, getString(R.string.contextual_settings_add_a_sample), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleNewRecord(true);
                }
            });
            getTitleBarView().addContexualSettingsItem(contextualSettingsItem, false);

            contextualSettingsItem = new ContextualSettingsItem(R.drawable.add_replicate_sample_selector, getString(R.string.contextual_settings_duplicate_sample), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleReplicateSample();
                }
            });
            getTitleBarView().addContexualSettingsItem(contextualSettingsItem, false);

            contextualSettingsItem = new ContextualSettingsItem(R.drawable.add_add_scan_selector, getString(R.string.contextual_settings_add_a_scan), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAddScan();
                }
            });
            getTitleBarView().addContexualSettingsItem(contextualSettingsItem, true);
        }

        contextualSettingsItem = new ContextualSettingsItem(R.drawable.edit_blue, getString(R.string.contextual_settings_collection_properties), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCollection();
            }
        });
        getTitleBarView().addContexualSettingsItem(contextualSettingsItem, true);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);
    }

    /**
     * Left empty because onCreate fills the title bar menu through addContextualSettings.
     */
    @Override
    public void setupContextualSettings() {
        // do nothing, implement to override default contextual settigns
    }

    /**
     * Restarts loading for whatever the spinner shows: it resets to page 0, empties _samples and
     * sets _hasMorePages so scroll paging can continue. Nothing is fetched while the spinner has
     * no selection, which is the case before the first data arrives.
     */
    public void refresh(){
        _nextPageNumber = 0;
        _samples.clear();
        _hasMorePages = true;
        list.smoothScrollToPosition(0);
        if (spnGroupBy.getSelectedItem() != null) {
            if (spnGroupBy.getSelectedItem().equals("Sample Name")) {
                fetchData();
            } else {
                // The grouped branch also turns off scroll paging, so onScroll cannot append
                // sample pages under a group list.
                _fetchSamplePageData = false;
                fetchDataByGroups(_selectedGroup);
            }
        }
    }

    /**
     * Opens the collection editor; onActivityResult copies back only the edited name and
     * description and updates the title.
     */
    private void editCollection(){
        Intent intent = new Intent(this, AddCollectionActivity.class);
        intent.putExtra("type", AddCollectionActivity.Type.EDIT.name());
        intent.putExtra("collection", collection);
        startActivityForResult(intent, C.REQ_EDIT_COLLECTION);
    }

    @Override
    public List<NavigationDrawerItem> getNavigationItems() {
        List<NavigationDrawerItem> navigationItems = new ArrayList<>();
        navigationItems.add(new NavigationDrawerItem(R.drawable.menu_samples_black, getString(R.string.navigation_data_collections),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NEW_TASK with CLEAR_TASK empties the task, so the collections screen
                        // becomes the only activity and this one is finished.
                        Intent intent = new Intent(CollectionActivity.this, CollectionsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }) {
            @Override
            public Type getType() {
                return Type.REGULAR;
            }
        } );
        navigationItems.add(NavigationDrawerFactory.getItemDividerItem());
        navigationItems.add(new NavigationDrawerItem(getString(R.string.navigation_view_by)) {
            @Override
            public Type getType() {
                return Type.TITLE;
            }
        });
        navigationItems.add(new NavigationDrawerItem(R.drawable.menu_attributes_black, getString(R.string.navigation_attributes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCollectionAttributes();
            }
        }) {
            @Override
            public Type getType() {
                return Type.SELECTABLE;
            }
        });
        // This entry has no click listener, so selecting it does nothing beyond being selectable.
        navigationItems.add(new NavigationDrawerItem(R.drawable.menu_samples_black, getString(R.string.navigation_spectra), null) {
            @Override
            public Type getType() {
                return Type.SELECTABLE;
            }
        });
        navigationItems.add(NavigationDrawerFactory.getSectionDividerItem());
        navigationItems.add(NavigationDrawerFactory.getScioSettingsItem(this));
        navigationItems.add(NavigationDrawerFactory.getItemDividerItem());
        navigationItems.add(NavigationDrawerFactory.getMyProfileItem(this));
        navigationItems.add(NavigationDrawerFactory.getSectionDividerItem());
        navigationItems.add(NavigationDrawerFactory.getAboutItem(this));

        return navigationItems;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "TESTING: onResume.  samples size = " + _samples.size());

        // The first resume after processIntent opened the attributes screen only clears the flag
        // and leaves _isFetching as it is.
        if(isStartingAttributesActivity){
            isStartingAttributesActivity = false;
            return;
        }
        // Clearing _isFetching lets onScroll start a page load again after the activity comes back
        // to the foreground.
        _isFetching = false;
    }

    @Override
    public void onScioButton() {
        super.onScioButton();
        // When the base activity reports this button event, opens the same add overlay as the
        // on-screen add button.
        performAddMenu();
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        // Both connect and disconnect restart battery sampling, before or after the base handling.
        sampleScioBattery(C.START_SAMPLING_BATTERY);
    }

    @Override
    public void onScioDisconnected() {
        sampleScioBattery(C.START_SAMPLING_BATTERY);
        super.onScioDisconnected();
    }

    /**
     * Loads the collection's models in the background and stores them in collectionModels and in
     * the collection. When the list is not empty, the button is enabled on the UI thread through
     * runOnUiThread. onPostExecute only checks that the activity is still active and does nothing
     * else with the result.
     */
    private void fetchTestModel(){
        Performance.start("fetchTestModel", null);

        ServerAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                final BaseServerResponse response = new ServerAPI(ResearcherModelParser.getInstance()).getTestModel(getApplicationContext(), collection.getId());
                if(response.isSuccess()){
                    collectionModels = (ModelsNameModel) response.getModel();
                    final ArrayList<ModelNameModel> models = collectionModels.getRecords();
                    collection.setModels(models);
                    if(models.size() > 0){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableTestModel(true);
                            }
                        });
                    }
                }else{
                    log.e("server response failed");
                }
                // Performance.end runs on both the success and failure paths, pairing with the
                // start above.
                Performance.end("fetchTestModel");
                return response;
            }

            /**
             * once we get response from doInBackground, we can get to the below method:
             */
            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if (!isActivityActive()) {
                    return;
                }
                if(response != null && !response.isSuccess()){

                }

            }
        });
    }

    /**
     * The button stays clickable either way; clickHandler reads this state to run the model test
     * or show the tooltip instead.
     */
    private void enableTestModel(boolean isEnable){
        btnTestModel.setEnabledOnlyOnText(isEnable);
    }

    /**
     * Asks for confirmation in an OK popup and deletes the record only when OK is tapped.
     */
    private void performDeleteRecord(final RecordModel rm) {
        log.d("perform delete");
        final MessagePopup messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getTitleBarView());
        messagePopup.setTitle(R.string.message_delete_title)
                .setMessage(R.string.message_are_you_sure)
                .setDefaultCancel()
                .setOkOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteRecord(rm);
                    }
                })
                .show();
    }

    /**
     * Deletes the record in the background and then always calls fetchData, whatever the response
     * says, once the activity is still active.
     */
    private void deleteRecord(final RecordModel rm){
        showLoading(true);
        ServerAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                return serverAPI.deleteRecord(getApplicationContext(), rm);
            }

            /**
             * once we get response from doInBackground, we can get to the below method:
             */
            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if (!isActivityActive()) {
                    return;
                }
                showLoading(false);
                fetchData();
            }
        });
    }

    /**
     * Each change resets the orientation analytics flags and increases orientationChanged.
     * Landscape hides the list, the filter strip, the group header and the bottom strip. Portrait
     * shows them again, but shows the filter strip only if at least one chip exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.d("on configuration changed");
        clearAnalyticsOrientation();
        super.onConfigurationChanged(newConfig);
        orientationChanged++;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            list.setVisibility(View.GONE);
            horizontalListFilter.setVisibility(View.GONE);
            lytGroupWrapper.setVisibility(View.GONE);
            lytBottomStrip.setVisibility(View.GONE);
            getTitleBarView().setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            getTitleBarView().setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
            list.setVisibility(View.VISIBLE);
            lytGroupWrapper.setVisibility(View.VISIBLE);
            lytBottomStrip.setVisibility(View.VISIBLE);
            if(filterAdapter.getItemCount() == 0){
                horizontalListFilter.setVisibility(View.GONE);
            } else {
                horizontalListFilter.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        recordsGroupListAdapter.unregisterDataSetObserver(recordOrGroupDataSetObserver);
        super.onDestroy();
    }

    /**
     * Puts the current groups into the list. Tapping a group adds an equality filter on the
     * selected attribute, using the group's name as the value and its type, which
     * fetchDataByGroups set from the attribute. Groups of size 0 are ignored.
     */
    private void showGroupList() {
        recordsGroupListAdapter.setData(_samplesGroups.getSamplesGroups());
        list.setAdapter(recordsGroupListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SamplesGroup group = recordsGroupListAdapter.getItemAtPosition(position);
                String value = group.getName();
                if(group.getSize() == 0) {
                    log.w("click on null value attribute - ignore");
                    return;
                }
                FilterAttributeModel item = new FilterAttributeModel();
                // The filter id is looked up by attribute name, so it is null if the name is not
                // among the collection's attributes.
                item.setId(_attributesIdMap.get(_selectedGroup));
                item.setName(_selectedGroup);
                item.setValue(value);
                item.setType(group.getType());
                addFilter(item);
            }
        });
    }

    /**
     * Removes the chip, then removes the first _filtersList entry whose name and first condition
     * value both match it. Paging is reset. On the sample view the data is fetched directly; in a
     * grouped view, setSelection(0) fires the spinner listener, which fetches because
     * _fetchSamplePageData is false.
     */
    private void removeFilter(FilterAttributeModel filterToRemove) {
        filterAdapter.removeFilterElement(filterToRemove);

        for (int i = 0; i < _filtersList.size(); i++) {
            // Each entry holds exactly one condition, built by addFilter, so only index 0 is
            // compared.
            JSONArray cond = (JSONArray) _filtersList.get(i).get("conditions");
            try {
                JSONObject val = (JSONObject) cond.get(0);
                // The stored value is read back as a string, so the match depends on how
                // JSONObject turns a number or boolean into text, compared with the chip's value.
                if (_filtersList.get(i).get("name").equals(filterToRemove.getName()) &&
                        val.getString("value").equals(filterToRemove.getValue())) {
                    _filtersList.remove(i);
                    break;
                }
            } catch(JSONException e) {e.printStackTrace();}
        }

        _nextPageNumber = 0;
        _samples.clear();
        if(_filtersList.size() == 0) {
            _filtersList.clear();
        }
        if (spnGroupBy.getSelectedItem().equals("Sample Name")) {
            fetchData();
            _fetchSamplePageData = true;
            showSamplesList();
        }
        spnGroupBy.setSelection(0);
    }

    /**
     * Turns a tapped group into a filter condition. The string "null" becomes a JSON null. A
     * Numeric value is parsed, so "12.5" becomes {"operator":"eq","value":12.5}; a Binary value
     * becomes true only for "true". Other types keep the string. The new filter is added, paging
     * is reset and the spinner goes back to "Sample Name", which fires the listener to load the
     * filtered pages. A non-numeric value under Numeric throws NumberFormatException.
     */
    private void addFilter(FilterAttributeModel item) {
        // convert to a map of conditions
        List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>();
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("operator", "eq");
        if (item.getValue().equals("null")) {
            condition.put("value", null);
        } else {
            switch (item.getType()) {
                case "Numeric":
                    condition.put("value", Double.parseDouble(item.getValue()));
                    break;
                case "Binary":

                    condition.put("value", item.getValue().equals("true") ? true : false);
                    break;
                default:
                    condition.put("value", item.getValue());
                    break;
            }
        }
        filters.add(condition);

        Map<String, Object> filter = new HashMap<String, Object>();
        // Conditions are stored already wrapped in a JSONArray, which is the shape removeFilter
        // casts back to.
        filter.put("conditions", new JSONArray(filters));
        filter.put("name", item.getName());
        filter.put("type", item.getType());
        _filtersList.add(filter);

        _nextPageNumber = 0;
        _samples.clear();
        spnGroupBy.setSelection(0);
        // The chip goes in last; FilterAdapter inserts it at index 0, so the newest filter shows
        // first.
        filterAdapter.addFilterElement(item);
    }

    private boolean isEmptyCollection(){
        return collection.getRecordCount() == 0;
    }

    /**
     * Pushes the current data into the adapters and refreshes the spinner entries, which are
     * "Sample Name" followed by the attribute names from _samplesModel. It needs a page response
     * already loaded. The list is made visible here, which ends the hidden state it had in
     * onCreate. The swapList and eraseFilters arguments are not read.
     */
    private void updateLists(boolean swapList, boolean eraseFilters){
        log.d("update lists");
        if(filterAdapter.getItemCount() == 0){
            horizontalListFilter.setVisibility(View.GONE);
        }else{
            horizontalListFilter.setVisibility(View.VISIBLE);
        }

        // Get attributes list
        List<String> attrsList;
        attrsList = new ArrayList<>();
        attrsList.add("Sample Name");
        attrsList.addAll(_samplesModel.getCollectionAttributes());

        samplesAdapter.setData(_samples);
        // Group data is pushed only when a group response exists; on the sample-only path
        // _samplesGroups may still be null.
        if (_samplesGroups != null && _samplesGroups.getSamplesGroups() != null) {
            recordsGroupListAdapter.setData(_samplesGroups.getSamplesGroups());
        }
        groupBySpinnerAdapter.setData(attrsList);
        // The filter strip scrolls back to its start only when the list was already visible, so
        // not on the first load; index 0 holds the newest chip.
        if(list.getVisibility() == View.VISIBLE) {
            horizontalListFilter.smoothScrollToPosition(0);
        }
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the list to the sample adapter and sets up paging. Reaching the last row loads the
     * next page when no fetch is running, more pages exist and the sample view is active. For
     * example, with 50 rows, first visible 42 and 8 visible, 42 + 8 >= 50 starts a fetch. The sort
     * button is disabled while the list scrolls. Tapping a sample opens its screen with request
     * 400, whose RESULT_OK triggers refresh.
     */
    private void showSamplesList() {
        log.d("show samples list");
        list.setAdapter(samplesAdapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_IDLE) {
                    sortBy.setEnabled(true);
                } else {
                    sortBy.setEnabled(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skips the check while the adapter is empty; otherwise the zero-row case would
                // meet the threshold immediately.
                if (list.getAdapter() != null && list.getAdapter().getCount() !=0) {
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount && !_isFetching && _hasMorePages && _fetchSamplePageData) {
                        fetchData();
                    }
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Sample sample = (Sample) list.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), SampleScreenActivity.class);
                intent.putExtra("sample", sample);
                intent.putExtra("collection.model", collection);
                intent.putExtra("collection.total.scans", _samplesModel.getTotalScans());
                startActivityForResult(intent, 400);
            }
        });
        // Shows the filter strip and spinner and hides the list title bar, which clickHandler
        // handles through listTitleBack.
        viewById(R.id.listFilterHolder).setVisibility(View.VISIBLE);
        viewById(R.id.spnGroupByContainer).setVisibility(View.VISIBLE);
        viewById(R.id.listTitleContainer).setVisibility(View.GONE);
    }

    /**
     * Routes results by request code. Editing the collection copies back its name and description.
     * Request 400 refreshes on RESULT_OK. Request 1004 is used by handleAddScan, performTestModel
     * and performStartScan, and its RESULT_OK starts a scan for the returned record. The record
     * request code either counts edits and deletes or opens the sample editor in mode 2. The
     * attributes screen can finish this activity, start a new sample or refresh with the updated
     * collection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "TESTING: onActivityResult.  requestCode = " + requestCode + ", resultCode = " + resultCode);
		if (requestCode == C.REQ_EDIT_COLLECTION && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// Only the name and description are copied into the existing collection; other
				// fields of the returned model are ignored.
				CollectionModel collectionEdit = (CollectionModel) data.getSerializableExtra("collection");
                collection.setName(collectionEdit.getName());
                collection.setDescription(collectionEdit.getDescription());
                titleBarView.setTitle(collection.getName());
			}
		} else if(requestCode == 400){
            if(Activity.RESULT_OK == resultCode){
                refresh();
            }
        } else if(requestCode == 1004){
            if(resultCode == Activity.RESULT_OK){
                // performStartScan reads this field, so it must be set before that call.
                recordModel = (RecordModel) data.getSerializableExtra("record.model");
                performStartScan();
            }
        } else if(requestCode == C.REQ_RECORD){
            if(resultCode == C.RESULT_CHANGED){
                boolean isRecordEdited = data.getBooleanExtra("SAVED_REC", false);
                if(isRecordEdited) {
                    ++editedRecordCount;
                }
                boolean isRecordDeleted = data.getBooleanExtra("DELETE_REC", false);
                if(isRecordDeleted) {
                    ++deleteRecordCount;
                }

            } else if(resultCode == Activity.RESULT_OK){
                // The chosen record comes from the select-sample screen; handleReplicateSample
                // sets its own "replicate" extra, which is passed on here so the editor knows
                // whether to duplicate.
                RecordModel recordModel = (RecordModel) data.getSerializableExtra("record.model");
                Intent intent = new Intent(this, SampleActivity.class);
                intent.putExtra("collection.model", collection);
                intent.putExtra("record.model", recordModel);
                intent.putExtra("replicate", data.getBooleanExtra("replicate", false));
                intent.putExtra("mode", 2);
                intent.putExtra("collection.total.scans", _samplesModel.getTotalScans());
                startActivity(intent);
            }
        } else if(requestCode == C.REQ_COLLECTION_ATTRIBUTES) {
            if(resultCode == C.RESULT_CLOSE_PARENT) {
                finish();
            } else if(resultCode == C.RESULT_NEW_SAMPLE){
                // The returned collection replaces the current one, so the attribute maps and the
                // group adapter are rebuilt before new records or fetches use it.
                CollectionModel cModel = (CollectionModel) data.getExtras().get("collection");
                if (cModel != null) {
                    collection = cModel;
                    initAttributesMaps();
                    recordsGroupListAdapter.setCollection(collection);
                }
                handleNewRecord(true);

            } else if (resultCode == C.RESULT_UPDATE_ATTRIBUTES){
                CollectionModel cModel = (CollectionModel) data.getExtras().get("collection");
                if (cModel != null) {
                    collection = cModel;
                    initAttributesMaps();
                    recordsGroupListAdapter.setCollection(collection);
                }
                refresh();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

    /**
     * Loads the groups for one attribute in the background, sorts them with
     * _samplesGroupComparator and tags each group with the attribute's type before replacing
     * _samplesGroups. onPostExecute then works through the failures in order: a null response, a
     * connection error, unauthorized (logout), a server error and a general failure. Each is
     * handled and returns. On success it updates the lists, shows the group view, enables the
     * spinner and stops the refresh indicator. On the failure paths _isFetching stays true until
     * the next onResume.
     */
    private void fetchDataByGroups(final String groupName) {
        log.d("starting fetching groups");

        // The loading overlay is shown only when the swipe indicator is not already spinning, so a
        // pull-to-refresh does not show two indicators.
        if (!_swipeRefreshLayout.isRefreshing()) {
            showLoading(true);
        }

        _isFetching = true;

        SimpleAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                BaseServerResponse response;
                Performance.start("collection", collection.getName());

                try {
                    ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                    response = serverAPI.getSampleGroup(getApplicationContext(), collection.getId(), groupName, new JSONArray(_filtersList));
                }catch (Exception e){
                    Crashlytics.logException(e);
                    log.e("SampleGroup failed", e);
                    response = null;
                }

                if(response != null){
                    if(response.isSuccess()){
                        log.d("SampleGroup success");
                    }else{
                        Crashlytics.logException(new ServerApiException(response));
                    }

                }else{
                    Crashlytics.log("Response in null. check why.");
                }
                if(response != null && response.getModel() instanceof SamplesGroups){

                    // The comparator reads the type map, so it is built here if empty before
                    // sorting.
                    if (_attributesTypeMap.isEmpty()) {

                        initAttributesMaps();

                    }
                    Collections.sort(((SamplesGroups) response.getModel()).getSamplesGroups(), _samplesGroupComparator);
                    _samplesGroups = (SamplesGroups) response.getModel();

                    for (int i = 0; i < _samplesGroups.getSamplesGroups().size(); i++) {
                        // Every group gets the attribute's type, which showGroupList copies into
                        // new filters and addFilter uses to convert the value.
                        _samplesGroups.getSamplesGroups().get(i).setType(_attributesTypeMap.get(groupName));
                    }
                }

                Performance.end("collection");
                return response;
            }

            /**
             * once we get response from doInBackground, we can get to the below method:
             */
            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if (!isActivityActive()) {
                    showLoading(false);
                    return;
                }
                if(response==null){
                    showLoading(false);
                    ErrorUtils.showGeneralError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }
                if(response.isConnectionError()){
                    showLoading(false);
                    ErrorUtils.showNoInternetError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }
                if(response.isUnAuthorized()){
                    Utils.performLogout(getApplicationContext());
                    return;
                }
                if(response.isError()){
                    showLoading(false);
                    BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
                    ErrorUtils.showServerError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), null, errorModel);
                    return;
                }
                if(response.isFail()){
                    Crashlytics.logException(new ServerApiException(response));
                    showLoading(false);
                    ErrorUtils.showGeneralError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }

                updateLists(true, false);
                showGroupList();
                spnGroupBy.setEnabled(true);
                showLoading(false);
                _swipeRefreshLayout.setRefreshing(false);
                _isFetching = false;
            }
        });
    }

    /**
     * Loads the next page of samples with the current filters and sort direction. The direction is
     * read on the UI thread before the task starts. A successful page is appended to _samples. For
     * example, with 120 total: page 0 has 120 > 50, so the next page is 1; page 1 has 120 > 100,
     * so the next page is 2; page 2 has 120 > 150 false, so paging stops. Failures are handled in
     * the same order as in fetchDataByGroups, plus a retry popup for code 202.
     */
    private void fetchData() {
        log.d("starting fetching data");
        boolean ascending = sortBy.isSelected();
        if (!_swipeRefreshLayout.isRefreshing()) {
            showLoading(true);
        }
        _isFetching = true;

        SimpleAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                BaseServerResponse response;
                Performance.start("collection", collection.getName());

                try {
                    ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                    response = serverAPI.getSamplesPage(getApplicationContext(), collection.getId(), _nextPageNumber, _pageSize, new JSONArray(_filtersList), ascending);
                }catch (Exception e){
                    Crashlytics.logException(e);
                    log.e("SamplesPage failed", e);
                    response = null;
                }

                if(response != null){
                    if(response.isSuccess()){
                        log.d("SamplesPage success");
                    }else{
                        Crashlytics.logException(new ServerApiException(response));
                    }

                }else{
                    Crashlytics.log("Response in null. check why.");
                }
                // _hasMorePages and _nextPageNumber are left unchanged when the response carries
                // no SamplesModel.
                if(response != null && response.getModel() instanceof SamplesModel){

                    _samplesModel = (SamplesModel) response.getModel();
                    _samples.addAll(_samplesModel.getSamples());

                    if (_samplesModel.getTotalSamples() > ((_nextPageNumber + 1) * _pageSize)) {
                        _hasMorePages = true;
                        _nextPageNumber += 1;
                    } else {
                        _hasMorePages = false;
                    }
                }

                Performance.end("collection");
                return response;
            }

            /**
             * once we get response from doInBackground, we can get to the below method:
             */
            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if (!isActivityActive()) {
                    showLoading(false);
                    return;
                }
                if(response==null){
                    showLoading(false);
                    ErrorUtils.showGeneralError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }
                if(response.isConnectionError()){
                    showLoading(false);
                    ErrorUtils.showNoInternetError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }
                if(response.isUnAuthorized()){
                    Utils.performLogout(getApplicationContext());
                    return;
                }
                if(response.isError()){
                    showLoading(false);
                    // Code 202 shows a popup whose "try again" button calls fetchData again; the
                    // popup ignores outside touches so it is dismissed only through its button.
                    if (response.getCode() == 202) {
                        final MessagePopup messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView());
                        messagePopup.setTitle(getString(R.string.loading_collection))
                                .setMessage(getString(R.string.fetcing_collection_try_again))
                                .setOkOnClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fetchData();
                                    }
                                });
                        messagePopup.setOkButtonText(getString(R.string.try_again));
                        messagePopup.setOutsideTouchable(false);
                        messagePopup.setFocusable(false);
                        messagePopup.show();
                    } else {
                        BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
                        ErrorUtils.showServerError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), null, errorModel);
                    }
                    return;
                }
                if(response.isFail()){
                    Crashlytics.logException(new ServerApiException(response));
                    showLoading(false);
                    ErrorUtils.showGeneralError(CollectionActivity.this, getString(R.string.failed_to_get_collection_data_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }

                // The group view is not touched here; only the sample adapter and spinner entries
                // are refreshed.
                updateLists(true, false);
                spnGroupBy.setEnabled(true);
                showLoading(false);
                _swipeRefreshLayout.setRefreshing(false);
                _isFetching = false;
            }
        });

    }

    /**
     * Opens the add overlay, then looks up its buttons, which exist only after showOverlayMenu
     * inflates the layout. Replicate and add-scan are enabled only when samples or non-empty
     * groups are loaded. It reads _samplesModel, so a page response must already exist.
     */
    private void performAddMenu() {
        showOverlayMenu(R.layout.activity_collection_add_menu);
        View btnReplicateSample = viewById(R.id.btnReplicateSample);
        View btnAddScan = viewById(R.id.btnAddScan);
        if (canReplicateScans()) {
            ViewUtils.setEnabled(btnReplicateSample, true);
            ViewUtils.setEnabled(btnAddScan, true);
        } else {
            ViewUtils.setEnabled(btnReplicateSample, false);
            ViewUtils.setEnabled(btnAddScan, false);
        }

        showScansCapacityWarningIfNeedeed(_samplesModel.getTotalScans(), _pageSize);
    }

    /**
     * True when any sample page is loaded, or when the last group response reports a non-zero
     * total.
     */
    private boolean canReplicateScans() {
        return !_samples.isEmpty() || (_samplesGroups != null && _samplesGroups.getTotalSamples() != 0);
    }

    /**
     * Time of the last accepted click, used to debounce clickHandler.
     */
    private long _lastTimeClicked = 0;
    @Override
    public void clickHandler(View v){
        long now = SystemClock.elapsedRealtime();
        // Clicks within 300 ms of the last accepted one are dropped. For example, with clicks at
        // 1000, 1200 and 1350 ms, the one at 1200 is ignored and the one at 1350 is accepted,
        // because the elapsed time is measured from 1000. elapsedRealtime is used because it does
        // not jump when the wall clock changes.
        if (now - _lastTimeClicked < 300) {
            return ; //ignore
        }
        _lastTimeClicked = now;
        switch (v.getId()) {
            case R.id.addMenuRoot:
            case R.id.closeAddMenu:
                dismissOverlayMenu();
                break;
            case R.id.btnAddMenu:
                performAddMenu();
                break;
            case R.id.btnNewSample:
                handleNewRecord(true);
                break;
            case R.id.btnNewRecord:
                handleNewRecord(false);
                break;
            case R.id.btnTestModel:
                // A disabled button still reaches here, so when no models are loaded the tooltip
                // is shown instead of a test.
                if(btnTestModel.getEnabledOnlyOnText()){
                    performTestModel();
                }
                else{
                    performTestModelTooltip();
                }

                break;
            case R.id.listTitleBack:
                // Removes the chip at index 0, the most recently added one, and returns to the
                // sample view.
                removeFilter(filterAdapter.getItem(0));
                showSamplesList();
                break;
            case R.id.btnReplicateSample:
                handleReplicateSample();
                break;
            case R.id.btnAddScan:
                handleAddScan();
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }

    /**
     * Opens the sample editor in mode 1 for a new record in this collection. Outside the wizard,
     * the record is pre-filled from every active filter, including hidden ones, except filters
     * typed "__type_samples". Each value is converted with Utils.toFormValue using the attribute
     * found by the filter's id.
     */
    private void handleNewRecord(boolean startingSampleWizard) {
        analyticsPrefs.setNewScanMode("new_sample");
        Intent intent = new Intent(this, SampleActivity.class);
        intent.putExtra("collection.model", collection);

        RecordModel rc = new RecordModel();
        rc.setCollectionId(collection.getId());

        // unless starting the sample wizard, fill in the attributes from the
        // active filters, skipping sample filters
        if (!startingSampleWizard) {
            for (FilterAttributeModel item : filterAdapter.getAllFilterItems()) {
                if ("__type_samples".equals(item.getType())) {
                    continue;
                }

                RecordAttributeModel ra = new RecordAttributeModel();
                ra.setCollectionAttributeId(item.getId());
                ra.setValue(Utils.toFormValue(this, collection.getInternalAttributesMap().get(item.getId()), item.getValue()));
                rc.addAttribute(ra);
            }
        }

        intent.putExtra("record.model", rc);
        intent.putExtra("mode", 1);

        startActivityForResult(intent, C.REQ_RECORD);
    }

    /**
     * Opens the sample picker in replicate mode with the current sort direction, a record built
     * from the filters and the filters as a JSON string. It uses the same record request code as
     * handleNewRecord, so RESULT_OK opens the editor with the replicate flag from the returned
     * data.
     */
    private void handleReplicateSample() {
        if (!canReplicateScans()) {
            return;
        }

        isReplicate = true;
        analyticsPrefs.setNewScanMode("replicate_sample");
        Intent intent = new Intent(this, SelectSampleActivity.class);
        intent.putExtra("collection.model", collection);
        intent.putExtra("ascending", sortBy.isSelected());
        RecordModel tempRecordModel = buildRecordModelFromFilterForSelectSample();
        intent.putExtra("record.model", tempRecordModel);

        // Filters travel as one JSON string in a Bundle merged into the intent extras.
        Bundle locations = new Bundle();
        JSONArray fi = new JSONArray(_filtersList);
        locations.putString("filters", fi.toString());
        intent.putExtras(locations);
        intent.putExtra("replicate", true);

        startActivityForResult(intent, C.REQ_RECORD);
    }

    /**
     * Like replicate, but it returns only when no sample pages are loaded, even if group data
     * exists. The result arrives on request 1004, which starts a scan for the chosen record.
     */
    private void handleAddScan() {
        if (_samples.isEmpty()) {
            return;
        }

        analyticsPrefs.setNewScanMode("add_scan");
        Intent intent = new Intent(this, SelectSampleActivity.class);
        intent.putExtra("collection.model", collection);
        intent.putExtra("ascending", sortBy.isSelected());
        RecordModel tempRecordModel = buildRecordModelFromFilterForSelectSample();
        Bundle locations = new Bundle();
        JSONArray fi = new JSONArray(_filtersList);
        locations.putString("filters", fi.toString());
        intent.putExtras(locations);
        intent.putExtra("replicate", false);
        intent.putExtra("record.model", tempRecordModel);
        startActivityForResult(intent, 1004);
    }

    /**
     * Builds a record that carries only the collection id and name plus one attribute per filter,
     * including hidden ones. Unlike handleNewRecord, the attribute id comes from _attributesIdMap
     * by the filter's name, and the value is passed as it is, without conversion.
     */
    private RecordModel buildRecordModelFromFilterForSelectSample(){
        RecordModel tempRecordModel = new RecordModel();
        tempRecordModel.setCollectionId(collection.getId());
        for(FilterAttributeModel attribute : filterAdapter.getAllFilterItems()){
            RecordAttributeModel ra = new RecordAttributeModel();
            ra.setCollectionAttributeId(_attributesIdMap.get(attribute.getName()));
            ra.setValue(attribute.getValue());
            tempRecordModel.addAttribute(ra);
        }
        tempRecordModel.setInternalCollectionName(collection.getName());
        return tempRecordModel;
    }

    /**
     * Shows the tooltip anchored to the test-model button; the popup is created and shown by its
     * constructor alone.
     */
    private void performTestModelTooltip() {
        new NewInSciolabPopup(this, btnTestModel,
                R.string.new_models_tootip_title,
                R.string.new_models_tooltip_message);
    }

    /**
     * Starts a scan in test mode with a placeholder record that holds only the collection id and
     * name, together with the loaded model list. ActivityUtils chooses the scan activity class
     * from rolloutConfig.
     */
    private void performTestModel() {
        log.d("start scan");
        Intent intent = new Intent(this, ActivityUtils.detectScanActivity(rolloutConfig));
        RecordModel tempRecordModel = new RecordModel();
        tempRecordModel.setCollectionId(collection.getId());
        tempRecordModel.setInternalCollectionName(collection.getName());
        intent.putExtra("record.model", tempRecordModel);
        intent.putExtra("collection.model", collection);
        intent.putExtra("test.model", true);
        intent.putExtra("collection.models", collectionModels);
        startActivityForResult(intent, 1004);
    }

    /**
     * Starts a real scan for the record chosen on the add-scan screen. The record's batch id is
     * saved as the last batch id before the scan activity launches, and it is also passed as an
     * extra.
     */
    private void performStartScan() {
        log.d("start scan");
        Intent intent = new Intent(this, ActivityUtils.detectScanActivity(rolloutConfig));
        intent.putExtra("record.model", recordModel);
        intent.putExtra("collection.model", collection);
        recordModel.setInternalCollectionName(collection.getName());
        // store last batch id
        getPrefs().setLastBatchId(recordModel.getBatchId());
        intent.putExtra("batch.id", recordModel.getBatchId());
        startActivityForResult(intent, 1004);
    }

    @Override
    protected void onStop() {
        // The overlay is dismissed before the base class stops, so it is not left open when the
        // activity returns.
        dismissOverlayMenu();
        super.onStop();
    }

    private void clearAnalyticsOrientation() {
        deletedLinesOrientation = 0;
        viewedLineDetailOrientation = false;
        sharedChartOrientation = false;
    }

    /**
     * Reads the collection, models and launch flags from the intent and rebuilds the attribute
     * maps. The intent must carry "collection.model", because initAttributesMaps reads its
     * attributes. The attributes screen opens only when asked for and not yet done for this
     * intent; the flag is then set either way.
     */
    protected void processIntent(Intent intent) {
        collection = (CollectionModel) intent.getSerializableExtra("collection.model");
        collectionModels = (ModelsNameModel) intent.getSerializableExtra("collection.models");
        isStartingAttributesActivity = intent.getBooleanExtra("has_attributes", false);
        isStartNewSample = intent.getBooleanExtra("new_sample", false);
        initAttributesMaps();

        if (isStartingAttributesActivity && !isOnCreateIntentProcessed) {
            startCollectionAttributes();
        }
        isOnCreateIntentProcessed = true;
    }

    /**
     * Replaces both maps with new instances rather than clearing them, so data from an earlier
     * collection never mixes with the current one.
     */
    private void initAttributesMaps() {
        _attributesTypeMap = new HashMap<>();
        _attributesIdMap = new HashMap<>();
        ArrayList<CollectionAttributeModel> attrsList = collection.getAttributes();

        for(int i=0; i<attrsList.size(); i++) {
            _attributesTypeMap.put(attrsList.get(i).getName(), attrsList.get(i).getType());
            _attributesIdMap.put(attrsList.get(i).getName(), attrsList.get(i).getId());
        }
    }

    private void startCollectionAttributes() {
        Intent intent = new Intent(CollectionActivity.this, CollectionAttributesActivity.class);
        intent.putExtra("collection.model", collection);
        startActivityForResult(intent, C.REQ_COLLECTION_ATTRIBUTES);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "TESTING: onPause.  samples size = " + _samples.size());
    }

    // Custom adapter for filters on top of the list
    class FilterAdapter extends RecyclerView.Adapter {

        /**
         * filterItems holds the chips that are shown; allFilterItems also holds filters marked not
         * visible. Both lists keep the newest filter first, because additions go to index 0.
         */
        List<FilterAttributeModel> filterItems = new ArrayList<>();
        List<FilterAttributeModel> allFilterItems = new ArrayList<>();
        LayoutInflater mInflater;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txt;
            public ViewHolder(TextView v) {
                super(v);
                txt = v;
            }
        }

        public FilterAdapter (Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * A null element is ignored. A hidden element is recorded only in allFilterItems and does
         * not trigger a redraw.
         */
        public void addFilterElement(FilterAttributeModel element) {
            if (element == null) {
                return;
            }
            allFilterItems.add(0, element);
            if (element.isVisible()) {
                filterItems.add(0, element);
                notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds allFilterItems from the visible list after removal, so any hidden filters are
         * dropped along with the removed chip.
         */
        public void removeFilterElement(FilterAttributeModel filterToRemove) {
            allFilterItems.clear();
            filterItems.remove(filterToRemove);
            allFilterItems.addAll(filterItems);
            notifyDataSetChanged();
        }

        public List<FilterAttributeModel> getFilterItems() {
            return filterItems;
        }

        public List<FilterAttributeModel> getAllFilterItems() {
            return allFilterItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The chip layout's root view must be a TextView, because it is cast directly.
            TextView v = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_filter_element, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * Indexes the visible chips, so position 0 is the newest shown filter.
         */
        public FilterAttributeModel getItem(int position) {
            return filterItems.get(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Tapping a chip removes its filter. The label depends on the type. The value "null"
            // reads as "No value". Whole Numeric values drop the decimal part, so "3.0" shows 3
            // while "2.5" stays. Binary values show the yes or no string. Dates and datetimes go
            // through DateUtils. Other types show "name: value", or "No Value: value" when the
            // name is empty.
            final FilterAttributeModel item = filterItems.get(position);
            ViewHolder vh = (ViewHolder) holder;
            vh.txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFilter(item);
                }
            });
            // Set text differently according to the data type
            String dataText = "";
            if(item.getValue().equals("null")) {
                dataText = item.getName() + ": No value";
                vh.txt.setText(dataText);
            } else {
                switch(item.getType()) {
                    case "Numeric":
                        Double value = Double.valueOf(item.getValue());
                        dataText = item.getName() + ": " +
                                (value % 1 == 0 ? String.valueOf(value.intValue()) :
                                        item.getValue());
                        vh.txt.setText(dataText);
                        break;
                    case "Binary":
                        dataText = item.getName() + ": " +
                                (item.getValue().equals("true") ? getString(R.string.boolean_yes) : getString(R.string.boolean_no));
                        vh.txt.setText(dataText);
                        break;
                    case "Datetime":
                        dataText = item.getName() + ": " +
                                DateUtils.fromServerDatetimeToDisplay(getApplicationContext(), item.getValue());
                        vh.txt.setText(dataText);
                        break;
                    case "Date":
                        dataText = item.getName() + ": " +
                                DateUtils.fromServerDateToDisplay(getApplicationContext(), item.getValue());
                        vh.txt.setText(dataText);
                        break;
                    default:
                        if (StringUtils.isEmpty(item.getName())) {
                            dataText = "No Value: " + item.getValue();

                        } else {
                            dataText = item.getName() + ": " + item.getValue();

                        }
                        vh.txt.setText(dataText);
                        break;

                }
            }

        }

        @Override
        public long getItemId(int position) {
            // The id string is parsed as a long, so a non-numeric id throws NumberFormatException.
            return Long.parseLong(filterItems.get(position).getId());
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }

    }
}
