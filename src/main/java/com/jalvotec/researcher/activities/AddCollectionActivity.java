/*
 * Creates a new collection or edits an existing one, depending on the "type" extra. In ADD mode
 * the name, description and chosen SCiO version go to the server. The returned collection is then
 * passed to AddAttributeActivity for a result. When that result is OK, CollectionActivity opens
 * and this screen closes; any other result launches AddAttributeActivity again. EDIT mode sends
 * only name and description, returns the updated collection to the caller as the "collection"
 * extra and finishes. The collection field is shared by both flows and kept across instance-state
 * restores.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.SettingsPopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;

import it.sephiroth.android.library.tooltip.Tooltip;

public class AddCollectionActivity extends BaseScioAwareActivity {
    private static final int ADD_ATTRIBUTE_REQUEST_CODE = 1000;

    private EditText collectionName;
    private EditText collectionDescription;
    private CollectionModel collection;
    private SettingsPopup contexualSettings;
    /**
     * ADD is used when the intent carries no "type" extra.
     */
    private Type type = Type.ADD;
    private TextView title;
    private Spinner scioVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().setVisibility(View.GONE);
        // The intent must be read before the EDIT checks below, which depend on type and
        // collection.
        handleIntentParameters();
        setContentView(R.layout.activity_add_collection);

        title = (TextView) viewById(R.id.title);

        scioVersion = (Spinner) viewById(R.id.scioVersion);
        final String[] scioVersions = getResources().getStringArray(R.array.scio_version);
        // Without a stored version, the spinner defaults to its last entry.
        scioVersion.setSelection(scioVersions.length - 1);


        // In EDIT mode, collection must be non-null, because its version and id are read from it.
        if(type == Type.EDIT) {
            // The version is locked here because editCollection never sends it to the server.
            scioVersion.setEnabled(false);
            if (!StringUtils.isEmpty(collection.getScioVersion())) {
                for (int i = 0; i < scioVersions.length; i++) {
                    // This reverses the format built in addCollection. substring(5) drops the
                    // five-character "scio_" prefix, and underscores become dots. For example,
                    // "scio_1_2" becomes "1.2" and is matched against the spinner entries.
                    if (scioVersions[i].equals(collection.getScioVersion().substring(5).replace("_", "."))) {
                        scioVersion.setSelection(i);
                        break;
                    }
                }
            } else {
                // A collection with no stored version hides the version row entirely.
                findViewById(R.id.version).setVisibility(View.GONE);
            }
        }

        contexualSettings = new SettingsPopup(getActivity(), viewById(R.id.add));
        contexualSettings.addItem(ContextualSettingsFactory.getFeedbackItem(this), false);
        contexualSettings.addItem(ContextualSettingsFactory.getHelpItem(this), false);

        collectionName = (EditText) viewById(R.id.collectionName);
        collectionDescription = (EditText) viewById(R.id.collectionDescription);
        if(type == Type.EDIT) {
            collectionName.setText(collection.getName());
            collectionDescription.setText(collection.getDescription());
            title.setText(R.string.edit_collection_title);
        }
    }

    private void handleIntentParameters() {
        if(getIntent() != null) {
            if(getIntent().hasExtra("type")) {
                // Type.valueOf throws IllegalArgumentException if the extra is not exactly "EDIT"
                // or "ADD".
                type = Type.valueOf(getIntent().getStringExtra("type"));
            }
            if(getIntent().hasExtra("collection")) {
                collection = (CollectionModel) getIntent().getSerializableExtra("collection");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored collection replaces the one read from the intent. This keeps a collection
        // created in ADD mode before the activity was recreated.
        collection = (CollectionModel) savedInstanceState.getSerializable("collection");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("collection", collection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from AddAttributeActivity lets the user leave to the collection screen.
        // Any other result reopens the attribute screen for the same collection.
        if(requestCode == ADD_ATTRIBUTE_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                Intent intent = new Intent(this, CollectionActivity.class);
                intent.putExtra("collection.model", collection);
                intent.putExtra("has_attributes", true);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, AddAttributeActivity.class);
                intent.putExtra("collection.model", collection);
                intent.putExtra("new.collection", true);
                startActivityForResult(intent, ADD_ATTRIBUTE_REQUEST_CODE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public enum Type {
        EDIT, ADD;
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.close:
                onBackPressed();
                break;
            case R.id.add:
                switch (type) {
                    case EDIT: editCollection();break;
                    case ADD: addCollection();break;
                }
                break;
            case R.id.whyScioVersion:
                // Tooltip id 101 anchors below the "why" icon. It closes on a touch inside or
                // outside, or after 2500 ms.
                Tooltip.Builder tooltipBuilder = new Tooltip.Builder(101)
                        .anchor(viewById(R.id.whyScioVersion), Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 2500)
                        .withStyleId(R.style.add_collection_tooltip)
                        .text(getResources(), R.string.add_collection_scio_version_tooltip)
                        .withArrow(true)
                        .withOverlay(false)
                        .fadeDuration(500);

                Tooltip.make(AddCollectionActivity.this, tooltipBuilder.build()).show();
                break;
            case R.id.btnContextualSettings:
                contexualSettings.show();
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }

    /**
     * The name is checked before any loading state is shown, so an empty name only marks the field
     * with an error.
     */
    private void addCollection() {
        String name = collectionName.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            collectionName.setError(getString(R.string.add_attribute_mandatory));
            return;
        }

        showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_add_collection_title)) {

            private String name;
            private String description;
            private String selectedScioVersion;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The fields are read again on the UI thread in onPreExecute, because
                // doInBackground must not touch views.
                name = collectionName.getText().toString().trim();
                description = collectionDescription.getText().toString().trim();
                selectedScioVersion = (String) scioVersion.getSelectedItem();
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // Turns the spinner label into the stored format. For example, "1.2" becomes
                // "scio_1_2".
                selectedScioVersion = "scio_" + selectedScioVersion.replace(".", "_");
                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                return serverAPI.addCollection(AddCollectionActivity.this, name, description, false, null, selectedScioVersion, getPrefs().getSCiOId());
            }

            @Override
            protected void onSuccess(BaseServerResponse resp) {
                // The server's model replaces the local field, giving the later screens the
                // collection as the server created it.
                collection = (CollectionModel) resp.getModel();
                Intent intent = new Intent(AddCollectionActivity.this, AddAttributeActivity.class);
                intent.putExtra("collection.model", collection);
                intent.putExtra("new.collection", true);
                startActivityForResult(intent, ADD_ATTRIBUTE_REQUEST_CODE);
            }

            @Override
            protected void onPostExecute() {
                // Clears the task's working flag and the loading view once the request has
                // finished.
                setWorking(false);
                showLoading(false);
            }
        });
    }

    private void editCollection() {
        String name = collectionName.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            collectionName.setError(getString(R.string.add_attribute_mandatory));
            return;
        }

        showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_edit_collection_title)) {

            private String name;
            private String description;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                name = collectionName.getText().toString().trim();
                description = collectionDescription.getText().toString().trim();
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                // The id comes from the collection passed in or restored, so editing needs one to
                // be present.
                return serverAPI.editCollection(AddCollectionActivity.this, collection.getId(), name, description, false, null);
            }

            @Override
            protected void onSuccess(BaseServerResponse resp) {
                collection = (CollectionModel) resp.getModel();

                // The caller gets the updated collection under the "collection" extra with
                // RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("collection", collection);
                setResult(RESULT_OK, intent);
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
