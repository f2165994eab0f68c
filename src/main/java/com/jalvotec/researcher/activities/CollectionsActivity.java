/*
 * Loads the signed-in user's collection list from the server each time the screen resumes and
 * shows it through CollectionListAdapter, with an empty view when no rows come back. A row tap
 * opens that collection, unless the tap landed on the row's warning icon. The add button starts
 * collection creation. Once the device connects, the screen samples its battery and may go
 * straight to the firmware upgrade screen.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CollectionsModel;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.CollectionListAdapter;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.settings.NavigationDrawerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the user's own collections and the ones shared with the user, newest record
 * first. A collection opens in CollectionActivity; the add button creates a new one. The list is
 * fetched again each time the screen comes back, so new and edited collections show up.
 */
public class CollectionsActivity extends BaseScioAwareActivity {

    private CollectionListAdapter adapter;
    private ListView list;
    private View empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections);
        setTitle(R.string.navigation_data_collections);
        getTitleBarView().setBackEnabled(false);

        // The empty view and the list are both looked up here, because fetchCollections needs them
        // on every resume.
        empty = viewById(R.id.empty);
        list = viewById(R.id.list);
        adapter = new CollectionListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter passes a tap on a row's capacity warning icon on as an item click
                // with the icon as the view.
                if (view.getId() == R.id.collection_item_warning_icon) {
                    // The return keeps a tap on the warning icon from also opening the collection
                    // under it.
                    showScansCapacityWarning(0);
                    return;
                }
                // The row position indexes the adapter's current data, so the collection opened is
                // the one from the most recent fetch.
                openCollection(adapter.getCollection(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is both the first load and the refresh
        // after returning from CollectionActivity or AddCollectionActivity.
        fetchCollections();
    }

    /** A firmware upgrade the cloud offered for the device (see BackgroundIntentService) starts here. */
    @Override
    public void onScioConnected() {
        // The base class handles the connection first; the battery sampling and the upgrade check
        // depend on a connected device.
        super.onScioConnected();
        sampleScioBattery(C.START_SAMPLING_BATTERY);
        // The upgrade flag is read from the stored firmware files in the preferences, not from the
        // device.
        if (getPrefs().getFirmwareFiles().isNeedUpgrade()) {
            startActivity(new Intent(this, FirmwareUpgradeActivity.class));
        }
    }

    @Override
    public List<NavigationDrawerItem> getNavigationItems() {
        // The drawer shows its items in list order: device settings, a divider, profile, a section
        // divider, then About.
        List<NavigationDrawerItem> navigationItems = new ArrayList<>();
        navigationItems.add(NavigationDrawerFactory.getScioSettingsItem(this));
        navigationItems.add(NavigationDrawerFactory.getItemDividerItem());
        navigationItems.add(NavigationDrawerFactory.getMyProfileItem(this));
        navigationItems.add(NavigationDrawerFactory.getSectionDividerItem());
        navigationItems.add(NavigationDrawerFactory.getAboutItem(this));
        return navigationItems;
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnAddCollection:
                startActivity(new Intent(this, AddCollectionActivity.class));
                break;
            default:
                // Any other id is left to the base activity, so shared buttons keep working.
                super.clickHandler(v);
                break;
        }
    }

    private void openCollection(CollectionModel collection) {
        Intent intent = new Intent(this, CollectionActivity.class);
        // The model goes in as a serializable extra under "collection.model", the key
        // SelectSampleActivity also reads a collection by.
        intent.putExtra("collection.model", collection);
        startActivity(intent);
    }

    private void fetchCollections() {
        // The spinner goes up before the request starts and comes down in onPostExecute.
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_collection_data_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // This runs off the UI thread with a fresh ServerAPI on each fetch, using the
                // application context so the call does not hold on to the activity.
                return new ServerAPI(ResearcherModelParser.getInstance()).getCollections(getApplicationContext());
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                CollectionsModel collections = result.getModel();
                // The adapter's data is replaced, not added to, so a refetch on resume never
                // duplicates rows.
                adapter.setData(collections);
                // The empty view is driven by the adapter's row count after the update; for
                // example, a server reply with no collections gives a count of 0, so the empty
                // view shows.
                empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onPostExecute() {
                showLoading(false);
            }
        });
    }
}
