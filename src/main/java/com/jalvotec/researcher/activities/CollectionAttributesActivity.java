/*
 * Starts with the collection from the Intent and swaps in each fresh copy the server returns, so
 * every later Intent and result carries the latest fetched state. The list adapter is refilled
 * from that copy after each fetch. Attribute screens share one request code, and any return from
 * them triggers a new fetch whatever their result. Each way out sets its own result before
 * finishing; the delete result is set only once the server call succeeds.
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
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.AttributeListAdapter;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;

/**
 * The attributes of a collection ("collection.model"): view one, add one, start a new sample or
 * delete the collection. The collection is fetched when the screen opens and again whenever an
 * attribute screen returns.
 * Results for CollectionActivity: RESULT_NEW_SAMPLE and RESULT_UPDATED carry the collection as
 * "collection"; RESULT_DELETED means the collection is gone.
 */
public class CollectionAttributesActivity extends BaseScioAwareActivity {

    /**
     * These sit above RESULT_FIRST_USER (1), so they cannot be mistaken for RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    private static final int RESULT_NEW_SAMPLE = 2001;
    private static final int RESULT_DELETED = 2002;
    private static final int RESULT_UPDATED = 2003;

    /**
     * One code serves both viewing and adding, since either return leads to the same refetch.
     */
    private static final int REQUEST_ATTRIBUTE = 1;

    private CollectionModel collection;
    private AttributeListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is required: without it collection is null and setTitle below throws.
        collection = (CollectionModel) getIntent().getSerializableExtra("collection.model");

        setContentView(R.layout.activity_collection_attributes);
        setTitle(collection.getName());

        ListView list = viewById(R.id.list);
        adapter = new AttributeListAdapter(this);
        // The list first shows the attributes passed in and is refilled once fetchCollection
        // succeeds.
        adapter.setData(collection.getAttributes());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CollectionAttributesActivity.this, ViewAttributeActivity.class);
                // Passes the current collection, which is still the one from the Intent until a
                // fetch has succeeded.
                intent.putExtra("collection.model", collection);
                intent.putExtra("collection.attribute.model", adapter.getItem(position));
                startActivityForResult(intent, REQUEST_ATTRIBUTE);
            }
        });
        fetchCollection();
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnAddAttribute:
                Intent intent = new Intent(this, AddAttributeActivity.class);
                intent.putExtra("collection.model", collection);
                intent.putExtra("mode", AddAttributeActivity.Mode.ADD.name());
                startActivityForResult(intent, REQUEST_ATTRIBUTE);
                break;
            case R.id.btnNewSample:
                // Only closes this screen with a result and the collection; no scan starts here.
                finishWith(RESULT_NEW_SAMPLE);
                break;
            case R.id.btnDeleteCollection:
                // Deletion needs confirmation: the server call starts only from the popup's OK
                // button.
                new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView())
                        .setTitle(R.string.message_delete_title)
                        .setMessage(R.string.message_are_you_sure)
                        .setDefaultCancel()
                        .setOkOnClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteCollection();
                            }
                        })
                        .show();
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adding, editing and deleting an attribute all change the collection on the server.
        if (requestCode == REQUEST_ATTRIBUTE) {
            // The result code is ignored, so even a cancelled attribute screen causes a refetch.
            fetchCollection();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_UPDATED with the collection, even when nothing changed;
        // setResult must come before super, which finishes the activity and fixes the result.
        setResult(RESULT_UPDATED, new Intent().putExtra("collection", collection));
        super.onBackPressed();
    }

    private void finishWith(int resultCode) {
        // Used for the new-sample button; the collection goes along as "collection".
        setResult(resultCode, new Intent().putExtra("collection", collection));
        finish();
    }

    private void fetchCollection() {
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_collection_data_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // Fetched by id, so the server's current copy replaces whatever the Intent
                // carried.
                return new ServerAPI(ResearcherModelParser.getInstance()).getCollection(getApplicationContext(), collection.getId());
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                // Replacing the field means later intents and results carry the server's copy.
                collection = result.getModel();
                adapter.setData(collection.getAttributes());
            }

            @Override
            protected void onPostExecute() {
                showLoading(false);
            }
        });
    }

    private void deleteCollection() {
        // Both flags go on together here and both go off in onPostExecute.
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_delete_collection_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).deleteCollection(getApplicationContext(), collection.getId());
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                // Unlike the other two results, this one carries no Intent, since the collection
                // no longer exists.
                setResult(RESULT_DELETED);
                finish();
            }

            @Override
            protected void onPostExecute() {
                setWorking(false);
                showLoading(false);
            }
        });
    }
}
