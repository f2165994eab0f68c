/*
 * Shows one collection attribute passed in the intent: its name, a summary line of type, unit and
 * required flag, and, for attributes of type List, the enum values fetched from the server. Intent
 * data must be read before the views are filled, since both the name and the summary read
 * collectionAttributeModel. The edit button hands the collection, the attribute and any loaded
 * enum to AddAttributeActivity in edit mode, and this screen closes when that edit returns
 * RESULT_OK. The fetch maps each response state to logout, an error dialog or a rebuilt value
 * list.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.Utils;
import com.crashlytics.android.Crashlytics;

public class ViewAttributeActivity extends BaseScioAwareActivity {

    /**
     * Request code that onActivityResult matches to recognise a return from the edit screen.
     */
    private static final int REQUEST_EDIT = 101;
    private static final String SEPARATOR = " | ";

    private CollectionModel collection;
    private CollectionAttributeModel collectionAttributeModel;
    /**
     * Null until fetchEnum succeeds; the edit intent carries whatever it holds at click time,
     * which is null for a non-List attribute or before the fetch finishes.
     */
    private EnumModel enumModel;

    private TextView attributeName;
    private TextView attributeValues;
    private LinearLayout values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get intent data
        handleIntentData();

        // Content view
        setContentView(R.layout.activity_view_attribute);
        getTitleBarView().setVisibility(View.GONE);

        // Find views
        attributeName = (TextView) viewById(R.id.attribute_name);
        attributeValues = (TextView) viewById(R.id.attribute_values);
        values = (LinearLayout) viewById(R.id.values);

        // init view
        attributeName.setText(collectionAttributeModel.getName());
        buildAttributeValuesString();

        // build attribute list
        if ("List".equals(collectionAttributeModel.getType())) {
            fetchEnum(collectionAttributeModel.getEnumId());
        }
    }

    /**
     * Clicks are routed here by view id; ids not handled below fall through to the superclass
     * handler.
     */
    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.close:
                onBackPressed();
                break;
            case R.id.edit:
                Intent intent = new Intent(this, AddAttributeActivity.class);
                intent.putExtra("collection.model", collection);
                intent.putExtra("collection.attribute.model", collectionAttributeModel);
                intent.putExtra("collection.enum", enumModel);
                intent.putExtra("mode", AddAttributeActivity.Mode.EDIT.name());
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            default:
                super.clickHandler(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A saved edit finishes this screen instead of refreshing it, because its fields still
        // hold the pre-edit copies from the intent; any other result goes to the superclass.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For a mandatory attribute of type Numeric with numericUnit kg this builds "Numeric | kg |
     * Required"; numericUnit wins over unit when both are set, and each optional part is skipped
     * when empty or false.
     */
    private void buildAttributeValuesString() {
        StringBuilder sb = new StringBuilder();
        sb.append(collectionAttributeModel.getType());

        if (!StringUtils.isEmpty(collectionAttributeModel.getNumericUnit())) {
            sb.append(SEPARATOR);
            sb.append(collectionAttributeModel.getNumericUnit());
        } else if (!StringUtils.isEmpty(collectionAttributeModel.getUnit())) {
            sb.append(SEPARATOR);
            sb.append(collectionAttributeModel.getUnit());
        }

        if (collectionAttributeModel.isMandatory()) {
            sb.append(SEPARATOR);
            sb.append("Required");
        }

        attributeValues.setText(sb.toString());
    }

    /**
     * Shows loading and clears the list before the request so a repeated call does not append to
     * old rows; showLoading(false) runs at the end of onPostExecute after every branch.
     */
    private void fetchEnum(final String enumId) {
        showLoading(true);
        values.removeAllViews();

        ServerAsyncTask.execute(new ServerAsyncTask() {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                ServerAPI api = new ServerAPI(ResearcherModelParser.getInstance());

                return api.getEnum(ViewAttributeActivity.this, enumId);
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                // The checks run in this order and at most one branch runs; a response matching
                // none only hides the loading indicator.
                if (response.isUnAuthorized()) {
                    Utils.performLogout(ViewAttributeActivity.this);
                } else if (response.isConnectionError()) {
                    ErrorUtils.showNoInternetError(ViewAttributeActivity.this, getString(R.string.failed_to_load_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                } else if (response.isError()) {
                    BaseErrorModel errorModel = (BaseErrorModel) response.getModel();

                    // Passes null for the listener, where the connection and general branches pass
                    // one that finishes the activity.
                    ErrorUtils.showServerError(ViewAttributeActivity.this, getString(R.string.failed_to_load_attribute_title), null, errorModel);
                } else if (response.isFail()) {
                    // Failures are also reported to Crashlytics, wrapped in a ServerApiException
                    // that carries the response.
                    Crashlytics.logException(new ServerApiException(response));

                    ErrorUtils.showGeneralError(ViewAttributeActivity.this, getString(R.string.failed_to_load_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                } else if (response.isSuccess()) {
                    enumModel = (EnumModel) response.getModel();

                    // Each value becomes a full-width black text row followed by a 1-pixel black
                    // divider, so three values add six children and the last child is always a
                    // divider.
                    for (String enumValue : enumModel.getValues()) {
                        TextView valueTextView = new TextView(ViewAttributeActivity.this);
                        valueTextView.setText(enumValue);
                        valueTextView.setTextColor(Color.BLACK);
                        // getDimension returns pixels as a float, truncated here by the int cast
                        // and applied to all four sides.
                        int padding = (int) ViewAttributeActivity.this.getResources().getDimension(R.dimen.element_padding);
                        valueTextView.setPadding(padding, padding, padding, padding);
                        valueTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        values.addView(valueTextView);

                        View divider = new View(ViewAttributeActivity.this);
                        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        divider.setBackgroundColor(Color.BLACK);
                        values.addView(divider);
                    }

                    values.invalidate();
                }

                showLoading(false);
            }
        });
    }

    /**
     * Both extras are cast from Serializable; a missing attribute extra leaves
     * collectionAttributeModel null, and onCreate then throws when it reads the name.
     */
    private void handleIntentData() {
        Intent intent = getIntent();
        collection = (CollectionModel) intent.getSerializableExtra("collection.model");
        collectionAttributeModel = (CollectionAttributeModel) intent.getSerializableExtra("collection.attribute.model");
    }
}
