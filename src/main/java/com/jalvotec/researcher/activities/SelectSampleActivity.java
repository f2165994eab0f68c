/*
 * Reads the collection, record, sort order, replicate flag and filters from the launching intent.
 * It then pages the collection's samples from the server, PAGE_SIZE at a time, loading the next
 * page when the list is scrolled to its last row. All pages go into one shared samples list that
 * the adapter displays. A tap builds a record from the tapped sample's attribute values and
 * returns it to the caller with RESULT_OK.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.Attribute;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.SampleListAdapter;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.model.Sample;
import com.jalvotec.researcher.model.SamplesModel;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the samples of a collection under the caller's filters ("filters", a JSON array) and sort
 * order ("ascending"), and hands the one the user picks back as "record.model": the caller's
 * record ("record.model") with the sample's attribute values and the sample as its batch. The
 * "replicate" flag goes back with it, so the caller knows whether a new sample is made like the
 * picked one or a scan is added to it.
 */
public class SelectSampleActivity extends BaseScioAwareActivity {

    /**
     * Samples requested per call; for example, a total of 120 samples arrives as pages 0, 1 and 2
     * holding 50, 50 and 20.
     */
    private static final int PAGE_SIZE = 50;

    private CollectionModel collection;
    private RecordModel record;
    private boolean ascending;
    private boolean replicate;
    private JSONArray filters;

    private ListView list;
    private View empty;
    private SampleListAdapter adapter;
    private final ArrayList<Sample> samples = new ArrayList<>();
    /**
     * nextPage is the zero-based index of the next page to ask for, and it advances only on
     * success.
     */
    private int nextPage = 0;
    /**
     * This stays false until the first page reports its total, so scrolling cannot trigger a load
     * before then.
     */
    private boolean hasMorePages = false;
    /**
     * The scroll listener fires repeatedly while the list moves, so this flag keeps a second
     * request from starting while one is still in flight.
     */
    private boolean isFetching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        collection = (CollectionModel) intent.getSerializableExtra("collection.model");
        record = (RecordModel) intent.getSerializableExtra("record.model");
        // With no extras given, the list is sorted ascending and the result is sent back with
        // replicate false.
        ascending = intent.getBooleanExtra("ascending", true);
        replicate = intent.getBooleanExtra("replicate", false);
        try {
            // A missing or unparsable "filters" extra leaves an empty filter array, so every
            // sample of the collection is listed.
            filters = new JSONArray(intent.getStringExtra("filters"));
        } catch (JSONException | NullPointerException e) {
            filters = new JSONArray();
        }

        setContentView(R.layout.activity_select_sample);
        // The "collection.model" extra is required, since its name, id and attributes are used
        // throughout.
        setTitle(collection.getName());

        empty = viewById(R.id.empty);
        list = viewById(R.id.list);
        adapter = new SampleListAdapter(this, collection);
        // The adapter is given the samples list once; later pages are appended to that list and
        // announced with notifyDataSetChanged.
        adapter.setData(samples);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSample((Sample) adapter.getItem(position));
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page loads once the last row shows.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && hasMorePages && !isFetching) {
                    fetchSamples();
                }
            }
        });

        // The first page is requested right away, with nextPage at 0.
        fetchSamples();
    }

    private void fetchSamples() {
        isFetching = true;
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_collection_data_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // The same filters and sort order go with every page, so the pages continue one
                // ordering.
                return new ServerAPI(ResearcherModelParser.getInstance()).getSamplesPage(getApplicationContext(), collection.getId(), nextPage, PAGE_SIZE, filters, ascending);
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                SamplesModel page = result.getModel();
                samples.addAll(page.getSamples());
                nextPage++;
                // More pages remain while the server's total exceeds the rows held. With a total
                // of 120, this is true after 50 and after 100 rows, and false after 120.
                hasMorePages = page.getTotalSamples() > samples.size();
                adapter.notifyDataSetChanged();
                // The empty view depends on every row loaded so far, not only on this page.
                empty.setVisibility(samples.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onErrorsDialogDismissed() {
                // Without the samples there is nothing to pick from.
                if (samples.isEmpty()) {
                    // If a later page fails, the rows already loaded stay on screen and the user
                    // can still pick one.
                    finish();
                }
            }

            @Override
            protected void onPostExecute() {
                // This is cleared whether or not the fetch succeeded, so a later scroll can retry.
                isFetching = false;
                showLoading(false);
            }
        });
    }

    private void selectSample(Sample sample) {
        // Maps attribute name to attribute id for the collection. If two attributes share a name,
        // the later one's id wins.
        Map<String, String> attributeIds = new HashMap<>();
        for (CollectionAttributeModel attribute : collection.getAttributes()) {
            attributeIds.put(attribute.getName(), attribute.getId());
        }

        // The caller's record is the template when one was passed; otherwise the result starts
        // from an empty RecordModel.
        RecordModel selected = record != null ? record.newLikeThis() : new RecordModel();
        selected.setCollectionId(collection.getId());
        // Only the sample's values of the collection's own attributes go on the record.
        for (Attribute attribute : sample.getAttributes()) {
            // Sample attributes are matched to the collection's attributes by name, not by id.
            String attributeId = attributeIds.get(attribute.getName());
            if (attributeId == null) {
                continue;
            }
            RecordAttributeModel recordAttribute = new RecordAttributeModel();
            recordAttribute.setCollectionAttributeId(attributeId);
            // The raw sample value is converted with the collection's internal attribute for that
            // id, giving the form's representation of it.
            recordAttribute.setValue(Utils.toFormValue(this, collection.getInternalAttributesMap().get(attributeId), attribute.getValue()));
            selected.addAttribute(recordAttribute);
        }
        // The picked sample's id becomes the record's batch id, which is what ties the record to
        // that sample.
        selected.setBatchId(sample.getId());
        selected.setInternalCollectionName(collection.getName());

        Intent data = new Intent();
        data.putExtra("record.model", selected);
        data.putExtra("replicate", replicate);
        // The caller receives the built record plus the replicate flag it passed in, unchanged.
        setResult(RESULT_OK, data);
        finish();
    }
}
