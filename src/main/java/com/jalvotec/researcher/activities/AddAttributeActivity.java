/*
 * Screen that adds a new attribute to a collection, or edits or deletes an existing one, by
 * calling the server API. onCreate reads the intent extras and sets up the views, then loads enums
 * and then units one after the other; only after both finish does updateUI fill the type spinner.
 * Choosing a type sets the isNumeric, isCustomEnum and isPredefinedEnum flags, and these decide
 * what is sent on save. For a custom list, the enum is posted first (addEnum or modifyEnum), and
 * its returned id is then used when posting the attribute; other types post the attribute
 * directly. Type, unit and list changes are allowed only while the collection has no records.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.EnumsModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.WrappableViewPager;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.TipsPagerAdapter;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.model.UnitsModel;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.popups.SettingsPopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each server call runs through ServerAsyncTask: onPreExecute reads the views on the main thread,
 * doInBackground does the request, and onPostExecute or onSuccess updates the UI and the shared
 * fields.
 */
public class AddAttributeActivity extends BaseScioAwareActivity {


    /**
     * Label added as the last entry of the list-type spinner; selecting it means the user defines
     * the list values.
     */
    private static final String CUSTOM = "Custom";
    /**
     * These three flags are reset together by handleList, handleNumeric and the type listener, so
     * at most one of them is true at a time.
     */
    private boolean isCustomEnum = false;
    private boolean isNumeric = false;
    private boolean isPredefinedEnum = false;
    /**
     * Stops the list-values screen from opening on the first listType selection callback, which
     * the spinner fires on its own once its adapter is set. ADD sets it true up front, so picking
     * Custom there opens the screen at once.
     */
    private boolean isLoaded = false;
    /**
     * Values of a custom list: sent to ListAttributeActivity and replaced by what that screen
     * returns.
     */
    private ArrayList<String> addedEnums = new ArrayList<>();
    private ArrayList<String> deletedEnums = new ArrayList<>();

    private TextView title;
    private EditText name;
    private Spinner unitType;
    private Spinner unit;
    private Spinner listType;
    private TextView done;
    private TextView close;
    private CheckBox required;

    private SettingsPopup contexualSettings;

    private Spinner type;

    private UnitsModel units;

    private EnumsModel enums;
    private CollectionModel collection;
    /**
     * Defaults to ADD unless the "mode" extra says otherwise.
     */
    private Mode mode = Mode.ADD;
    private LinearLayout valuesCount;
    private TextView listValues;
    /**
     * The attribute being edited; it is set only in EDIT mode, so every path that reads it must
     * run only in that mode.
     */
    private CollectionAttributeModel collectionAttributeModel;
    private WrappableViewPager pager;
    private TipsPagerAdapter pagerAdapter;
    private CirclePageIndicator circlePageIndicator;
    /**
     * Enum already attached to the edited attribute, from the "collection.enum" extra; may be
     * null.
     */
    private EnumModel enumModel;
    /**
     * Maps enum name to enum id and is built in fetchEnums; it stays null until enums have loaded.
     */
    private Map<String, String> predefinedEnumIds;

    private boolean isNewCollection = false;

    /**
     * Enum returned by addEnum or modifyEnum in EDIT mode; it is kept so that a connection-error
     * retry of editCollectionAttribute links the same enum again.
     */
    private EnumModel newlyAddedEnumModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything reads mode or isNewCollection, because the close label, the
        // tips and handleMode all depend on them.
        handleIntentData();
        getTitleBarView().setVisibility(View.GONE);


        setContentView(R.layout.activity_add_attribute);

        close = (TextView)viewById(R.id.close);

        if(isNewCollection) {
            close.setText(R.string.add_attribute_done);
        }


        listValues = (TextView)viewById(R.id.listValues);
        valuesCount = (LinearLayout) viewById(R.id.valuesCount);
        valuesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCustomListActivity();
            }
        });


        // The settings popup is anchored to the done view.
        contexualSettings = new SettingsPopup(getActivity(), viewById(R.id.done));
        contexualSettings.addItem(ContextualSettingsFactory.getFeedbackItem(this), false);
        contexualSettings.addItem(ContextualSettingsFactory.getHelpItem(this), false);

        pager = (WrappableViewPager)viewById(R.id.pager);
        circlePageIndicator = (CirclePageIndicator)viewById(R.id.indicator);

        title = (TextView)viewById(R.id.title);
        name = (EditText)viewById(R.id.name);
        required = (CheckBox)viewById(R.id.required);
        type = (Spinner)viewById(R.id.typeSpinner);
        unitType = (Spinner)viewById(R.id.unitTypeSpinner);
        unit = (Spinner)viewById(R.id.unitSpinner);
        listType = (Spinner)viewById(R.id.listTypeSpinner);
        done = (TextView)viewById(R.id.done);

        addTips();

        handleMode();
        // Starts the chain fetchEnums, then fetchUnits, then updateUI; the type spinner stays
        // empty until that chain ends.
        fetchEnums();
    }

    private void addTips() {
        // Tips are shown only when adding.
        if(mode == Mode.ADD) {
            pagerAdapter = new TipsPagerAdapter(this, getSupportFragmentManager());


            // Keeps up to four pages on each side of the current page alive.
            pager.setOffscreenPageLimit(4);

            pager.setAdapter(pagerAdapter);
            circlePageIndicator.setViewPager(pager);

            circlePageIndicator.setFillColor(Color.WHITE);

            viewById(R.id.tips).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123: result of the custom list values screen
        if(requestCode == 123 && resultCode == RESULT_OK) {
            // The whole list is replaced by the returned one; this expects the result intent to be
            // present whenever the result is RESULT_OK.
            addedEnums = data.getStringArrayListExtra("values");
            deletedEnums = data.getStringArrayListExtra("deleted");
            listValues.setText(String.valueOf(addedEnums.size()));
            // In EDIT mode the edited enum takes the new values too, so modifyEnum sends them.
            if(enumModel != null) {
                enumModel.setValues(addedEnums);
            }

        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleMode() {
        switch (mode) {
            case ADD:
                // Setting isLoaded here makes the first pick of Custom open the values screen
                // straight away.
                isLoaded = true;
                // The required checkbox is hidden once the collection has any samples.
                if(!isAllowedToAddRequiredAttributes(collection)) {
                    viewById(R.id.requiredWrapper).setVisibility(View.GONE);
                }
                break;
            case EDIT:
                // Edit mode shows the bottom strip and fills the name and required fields from the
                // stored attribute.
                viewById(R.id.lytBottomStrip).setVisibility(View.VISIBLE);
                title.setText(getString(R.string.edit_attribute_title));
                done.setText(getString(R.string.edit_attribute_save));
                name.setText(collectionAttributeModel.getName());
                required.setChecked(collectionAttributeModel.isMandatory());
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public enum Mode {ADD, EDIT}

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.delete:
                deleteAttribute();
                break;
            case R.id.btnContextualSettings:
                contexualSettings.show();
                break;
            // This branch calls super and returns, while the others break to the shared call
            // below, so super.clickHandler runs exactly once per click.
            case R.id.done:
                switch (mode) {
                    case ADD:
                        addAttribute(false);
                        break;
                    case EDIT:
                        editAttribute();
                        break;
                }
                super.clickHandler(v);
                return;
            case R.id.close:
                onBackPressed();
                break;
            case R.id.closeTips:
                viewById(R.id.tips).setVisibility(View.GONE);
                break;

        }
        super.clickHandler(v);
    }

    private void addAttribute(boolean done) {
        // The trimmed name must be non-empty, so a name of only spaces is rejected.
        if(StringUtils.isEmpty(name.getText().toString().trim())) {
            name.setError(getString(R.string.add_attribute_mandatory));
            return;
        }

        // setWorking and showLoading stay on until the chain of requests started here ends or
        // fails.
        setWorking(true);
        showLoading(true,true);

        // A custom list needs its enum to exist first; addEnum then continues into
        // addCollectionAttribute with the id it receives.
        if(isCustomEnum) {
            addEnum(done);
        }
        else  {
            addCollectionAttribute(done);
        }
    }

    private void addCollectionAttribute(boolean done) {
        addCollectionAttribute(null, done);
    }

    /**
     * enumModel is the enum that addEnum has just created; it is null for every other type.
     */
    private void addCollectionAttribute(final EnumModel enumModel, final boolean done) {
        showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_add_attribute_title)) {
            private CollectionAttributeModel model;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                model = new CollectionAttributeModel();

                // The enum id is chosen in this order: the newly created enum, then the predefined
                // enum looked up by its selected name, then none.
                if(enumModel != null) {
                    model.setEnumId(enumModel.getId());
                }
                else if(isPredefinedEnum) {
                    // The lookup uses the display name, so if two enums share a name, the id put
                    // into the map last wins.
                    model.setEnumId(predefinedEnumIds.get(listType.getSelectedItem()));
                }

                model.setMandatory(required.isChecked());
                model.setName(name.getText().toString().trim());

                model.setType((String)type.getSelectedItem());
                model.setGroupable(true);
                // Unit type and unit are sent only for numeric attributes.
                if(isNumeric) {
                    model.setNumericUnit((String)unitType.getSelectedItem());
                    model.setUnit((String)unit.getSelectedItem());
                }
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                return serverAPI.addAttribute(AddAttributeActivity.this, collection.getId(), model);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // The new attribute is also added to the local collection model.
                collection.addAttribute(model);
                // For a new collection the OK result is set only when done is true; every path
                // here passes false, so there it is decided by onBackPressed instead.
                if(!isNewCollection || done) {
                    setResult(RESULT_OK);
                }

                // The activity closes on success whether or not a result was set.
                AddAttributeActivity.this.finish();
            }


            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // Clears the busy state on every outcome, success or failure.
                setWorking(false);
                showLoading(false);
            }
        });
    }

    private void addEnum(final boolean done) {
        setWorking(true);
        showLoading(true);
        ServerAsyncTask.execute(new ServerAsyncTask() {

            private String name;
            private List<String> values;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // addEnum runs only while isCustomEnum is true, which is set only when the last
                // item is selected, so the enum name is the CUSTOM label.
                name = (String)listType.getSelectedItem();

                if(name != null) {
                    name = name.trim();
                }
                // values points to the addedEnums list itself, not to a copy, and is read later on
                // the background thread.
                values = addedEnums;
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                EnumModel model = new EnumModel();
                model.setName(name);
                // A null or empty list leaves the new model's default values unchanged.
                if(values != null && !values.isEmpty()) {
                    model.getValues().addAll(values);
                }
                return new ServerAPI(ResearcherModelParser.getInstance()).addEnum(AddAttributeActivity.this, model);
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                // The checks run in a fixed order: logout on unauthorized, a retry dialog that
                // reruns addEnum with the same done flag, the server error model, then a logged
                // general error whose button closes the screen.
                if(response.isUnAuthorized()) {
                    Utils.performLogout(AddAttributeActivity.this);
                }
                else if(response.isConnectionError()) {
                    ErrorUtils.showNoInternetError(AddAttributeActivity.this, getString(R.string.failed_to_add_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addEnum(done);
                        }
                    });
                }
                else if(response.isError()) {
                    BaseErrorModel error = (BaseErrorModel)response.getModel();
                    ErrorUtils.showServerError(AddAttributeActivity.this, getString(R.string.failed_to_add_attribute_title), null, error);
                }
                else if(response.isFail()) {
                    Crashlytics.logException(new ServerApiException(response));
                    ErrorUtils.showGeneralError(AddAttributeActivity.this, getString(R.string.failed_to_add_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
                else if(response.isSuccess()) {
                    // On success the next request is started and this method returns early, so
                    // that request keeps the loading state on; ADD links the new enum to a new
                    // attribute, EDIT to the existing one.
                    switch (mode) {
                        case ADD:
                            EnumModel enumModel = (EnumModel)response.getModel();
                            addCollectionAttribute(enumModel, done);
                            break;
                        case EDIT:
                            newlyAddedEnumModel = (EnumModel)response.getModel();
                            editCollectionAttribute(newlyAddedEnumModel);
                            break;
                    }
                    return;
                }

                // Reached only when no success branch ran; it clears the busy state.
                setWorking(false);
                showLoading(false);
            }
        });
    }

    private void fetchUnits() {
        showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_attribute_data_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).getUnits(AddAttributeActivity.this);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // units stays null if this request fails; updateUI still runs, does not fill the
                // type spinner, but still installs its listener.
                units = (UnitsModel)response.getModel();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // Runs from onPostExecute, whatever the result of the request.
                updateUI();

                showLoading(false);
            }
        });
    }

    private void fetchEnums() {
        showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_attribute_data_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).getEnums(AddAttributeActivity.this);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                enums = (EnumsModel)response.getModel();

                // The map is rebuilt from scratch on each successful load.
                predefinedEnumIds = new HashMap<>();
                for(EnumModel enumModel : enums.getEnums()) {
                    predefinedEnumIds.put(enumModel.getName(), enumModel.getId());
                }

                // Units are fetched only after enums succeed, so handleList can always rely on
                // enums; if enums fail, the type spinner is never filled.
                fetchUnits();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                showLoading(false);
            }
        });
    }

    private void handleIntentData() {
        Intent data = getIntent();
        collection = (CollectionModel)data.getSerializableExtra("collection.model");
        isNewCollection = data.getBooleanExtra("new.collection", false);
        if(data.hasExtra("mode")) {
            // Mode.valueOf needs the exact text "ADD" or "EDIT"; any other string makes it throw
            // IllegalArgumentException.
            mode = Mode.valueOf(data.getStringExtra("mode"));
        }

        // The attribute and its enum are read only in EDIT mode; in ADD mode both stay null.
        if(mode == Mode.EDIT) {
            collectionAttributeModel = (CollectionAttributeModel)data.getSerializableExtra("collection.attribute.model");
            enumModel = (EnumModel) data.getSerializableExtra("collection.enum");

        }
    }

    private void updateUI() {
        if(units != null) {
            // Type names come from the server's unit types.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, units.getTypes());
            adapter.setDropDownViewResource(R.layout.simple_cp_spinner_dropdown_item);
            type.setAdapter(adapter);

            if(mode == Mode.EDIT && collectionAttributeModel.getType() != null) {
                // Preselects the stored type when editing.
                type.setSelection(units.getTypes().indexOf(collectionAttributeModel.getType()));
            }

        }

        // The spinner calls this listener for its first selection as well, so handleNumeric or
        // handleList also runs for the preselected type when editing.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The exact type strings "Numeric" and "List" decide the branch; any other type
                // clears all three flags and hides both option panels.
                if("Numeric".equals(type.getItemAtPosition(position))) {
                    handleNumeric();
                }
                else if("List".equals(type.getItemAtPosition(position))) {
                    handleList();
                }
                else {
                    isPredefinedEnum = false;
                    isNumeric = false;
                    isCustomEnum = false;
                    viewById(R.id.numericUnitsWrapper).setVisibility(View.GONE);
                    viewById(R.id.enumerationWrapper).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fields are locked after the listener is set.
        if(mode == Mode.EDIT) {
            disabledEditableFields();
        }
    }

    private void handleList() {
        valuesCount.setVisibility(View.GONE);
        isNumeric = false;
        isCustomEnum = false;
        isPredefinedEnum = false;

        List<String> strings = new ArrayList<>();
        // Each enum name appears once per enum, in the order the server returned them.
        for(EnumModel enums : enums.getEnums()) {
            strings.add(enums.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(R.layout.simple_cp_spinner_dropdown_item);
        // ArrayAdapter keeps the list it was given, so add also appends CUSTOM to strings; with 3
        // enums, positions 0 to 2 are predefined and position 3 is Custom.
        adapter.add(CUSTOM);
        listType.setAdapter(adapter);
        if(mode == Mode.EDIT && enumModel != null && enumModel.getName() != null) {
            // lastIndexOf searches the list that now ends with CUSTOM, so an edited custom enum is
            // found at the last position.
            int index = strings.lastIndexOf(enumModel.getName());

            listType.setSelection(index);
            // addedEnums now refers to the edited enum's own values list.
            addedEnums = enumModel.getValues();
            listValues.setText(String.valueOf(addedEnums.size()));
        }
        listType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only the last position counts as custom; every other position is a predefined
                // enum.
                if(position == listType.getAdapter().getCount()-1) {
                    isCustomEnum = true;
                    isPredefinedEnum = false;
                    valuesCount.setVisibility(View.VISIBLE);
                    // When switching to Custom from a predefined enum in EDIT mode, the list is
                    // cleared so the custom list starts empty; a custom enum keeps its values.
                    if(enumModel != null && !enumModel.getName().equals(CUSTOM) && addedEnums != null) {
                        addedEnums.clear();
                    }

                    listValues.setText(String.valueOf(addedEnums.size()));

                    // Opens the values screen only for selections after the first one.
                    if(isLoaded) {
                        startCustomListActivity();
                    }
                }
                else {
                    valuesCount.setVisibility(View.GONE);
                    isCustomEnum = false;
                    isPredefinedEnum = true;
                }

                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        viewById(R.id.numericUnitsWrapper).setVisibility(View.GONE);
        viewById(R.id.enumerationWrapper).setVisibility(View.VISIBLE);
        // The unit spinner is turned off for list attributes.
        unit.setEnabled(false);
    }

    private void handleNumeric() {
        isNumeric = true;
        isCustomEnum = false;
        isPredefinedEnum = false;
        // Unit types are the keys of the numeric-values map; the index search below walks the same
        // keySet, so its position matches the adapter order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(units.getNumericValues().keySet()));
        adapter.setDropDownViewResource(R.layout.simple_cp_spinner_dropdown_item);
        unitType.setAdapter(adapter);

        if(mode == Mode.EDIT && collectionAttributeModel.getNumericUnit() != null) {
            int index = 0;
            boolean found = false;
            // Finds the first group whose list contains the stored value; with groups [Length,
            // Mass] and the value in Mass, index ends at 1.
            for(String key : units.getNumericValues().keySet()) {
                List<String> lst = units.getNumericValues().get(key);
                if(lst.indexOf(collectionAttributeModel.getNumericUnit()) >= 0) {
                    found = true;
                    break;
                }

                index++;
            }

            // If no group matches, the spinner keeps its default first item.
            if(found) {
                unitType.setSelection(index);
            }
        }

        unitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each time the unit type changes, the unit spinner is rebuilt from that group's
                // list.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(AddAttributeActivity.this, android.R.layout.simple_spinner_item,
                        units.getNumericValues().get(unitType.getItemAtPosition(position)));
                adapter.setDropDownViewResource(R.layout.simple_cp_spinner_dropdown_item);
                unit.setAdapter(adapter);
                unit.setEnabled(true);

                if(mode == Mode.EDIT) {
                    if(collectionAttributeModel.getNumericUnit() != null) {
                        unit.setSelection(units.getNumericValues().get(unitType.getSelectedItem()).indexOf(collectionAttributeModel.getNumericUnit()));
                    }

                    // The unit can be changed only while the collection has no records.
                    if(!isAllowedToEditAll()) {
                        unit.setEnabled(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        viewById(R.id.numericUnitsWrapper).setVisibility(View.VISIBLE);
        viewById(R.id.enumerationWrapper).setVisibility(View.GONE);
        // Off until a unit type selection fires the listener above, which turns it back on.
        unit.setEnabled(false);
    }

    private void disabledEditableFields() {
        // Once records exist, only the name and the required flag can still change.
        if (!isAllowedToEditAll()) {
            type.setEnabled(false);
            unitType.setEnabled(false);
            unit.setEnabled(false);
            listType.setEnabled(false);

            // A required attribute can still be made optional, but an optional one cannot be made
            // required.
            if(!collectionAttributeModel.isMandatory()) {
                required.setEnabled(false);
            }
        }
    }

    private void startCustomListActivity() {
        Intent data = new Intent(this, ListAttributeActivity.class);
        data.putStringArrayListExtra("values", addedEnums);
        // Request code 123 is the one handled in onActivityResult.
        startActivityForResult(data, 123);
    }

    public boolean isAllowedToAddRequiredAttributes(CollectionModel model) {
        // Required attributes can be added only while the collection has no samples.
        return model.getSampleCount() == 0;
    }

    private void editAttribute() {
        if(StringUtils.isEmpty(name.getText().toString())) {
            name.setError(getString(R.string.add_attribute_mandatory));
            return;
        }

        setWorking(true);
        showLoading(true,true);

        // With no records, a new custom enum is created and linked to the attribute; once records
        // exist, the existing enumModel is updated instead, so that branch needs enumModel to be
        // non-null.
        if(isCustomEnum) {
            if(isAllowedToEditAll()) {
                addEnum(false);
            }
            else  {
                modifyEnum();
            }
        }
        else  {
            editCollectionAttribute();
        }
    }

    private void modifyEnum() {
        setWorking(true);
        showLoading(true);
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_update_attribute_title)) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The current list values are written into the edited enum before it is sent.
                enumModel.setValues(addedEnums);
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).editEnum(AddAttributeActivity.this, enumModel);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {

                if(response.isSuccess()) {
                    newlyAddedEnumModel = (EnumModel)response.getModel();
                    // The updated enum is passed on so its id is linked to the attribute.
                    editCollectionAttribute(newlyAddedEnumModel);
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                setWorking(false);
                showLoading(false);
            }
        });
    }

    private void editCollectionAttribute() {
        editCollectionAttribute(null);
    }

    private void editCollectionAttribute(final EnumModel enumModel) {
        showLoading(true);
        ServerAsyncTask.execute(new ServerAsyncTask() {
            private CollectionAttributeModel model;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                model = new CollectionAttributeModel();
                // The existing id tells the server which attribute to update.
                model.setId(collectionAttributeModel.getId());
                model.setName(name.getText().toString());
                model.setMandatory(required.isChecked());

                // Without this permission only the id, name and mandatory flag are sent, and type,
                // enum and unit are left out.
                if(isAllowedToEditAll()) {
                    if(enumModel != null) {
                        model.setEnumId(enumModel.getId());
                    }
                    else if(isPredefinedEnum) {
                        model.setEnumId(predefinedEnumIds.get(listType.getSelectedItem()));
                    }

                    model.setType((String)type.getSelectedItem());
                    model.setGroupable(true);
                    if(isNumeric) {
                        model.setNumericUnit((String)unitType.getSelectedItem());
                        model.setUnit((String)unit.getSelectedItem());
                    }
                }
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).editAttribute(AddAttributeActivity.this, collection.getId(), model);
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if(response.isUnAuthorized()) {
                    Utils.performLogout(AddAttributeActivity.this);
                }
                else if(response.isConnectionError()) {
                    ErrorUtils.showNoInternetError(AddAttributeActivity.this, getString(R.string.failed_to_update_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry uses newlyAddedEnumModel, which holds the enum from the
                            // last addEnum or modifyEnum call, or null if neither has run.
                            editCollectionAttribute(newlyAddedEnumModel);
                        }
                    });
                }
                else if(response.isFail()) {
                    Crashlytics.logException(new ServerApiException(response));
                    ErrorUtils.showGeneralError(AddAttributeActivity.this, getString(R.string.failed_to_update_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
                else if(response.isSuccess()) {
                    // On success the edited model is added to the local collection before the
                    // result is set.
                    collection.addAttribute(model);
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                // Any response that matches none of the branches above only clears the busy state.
                setWorking(false);
                showLoading(false);
            }
        });
    }

    private void deleteAttribute() {
        // The attribute is deleted only after the user confirms with OK.
        new MessagePopup(getActivity(), MessagePopup.Type.OK, getTitleBarView())
                .setTitle(R.string.message_delete_title)
                .setMessage(R.string.message_are_you_sure)
                .setDefaultCancel()
                .setOkOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doDelete();
                    }
                })
                .show();
    }

    private void doDelete() {
        showLoading(true);
        ServerAsyncTask.execute(new ServerAsyncTask() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // Sends collectionAttributeModel, so this works only in EDIT mode.
                return new ServerAPI(ResearcherModelParser.getInstance()).deleteAttribute(AddAttributeActivity.this, collection.getId(), collectionAttributeModel);
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if(response.isUnAuthorized()) {
                    Utils.performLogout(AddAttributeActivity.this);
                }
                else if(response.isConnectionError()) {
                    ErrorUtils.showNoInternetError(AddAttributeActivity.this, getString(R.string.failed_to_delete_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doDelete();
                        }
                    });
                }
                else if(response.isFail()) {
                    Crashlytics.logException(new ServerApiException(response));
                    ErrorUtils.showGeneralError(AddAttributeActivity.this, getString(R.string.failed_to_delete_attribute_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
                else if(response.isSuccess()) {
                    // Removes the attribute from the local collection, matching it through the
                    // list's equality checks.
                    collection.getAttributes().remove(collectionAttributeModel);
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                setWorking(false);
                showLoading(false);
            }
        });
    }

    public boolean isAllowedToEditAll() {
        // Full editing is allowed only while the collection has no records.
        return collection.getRecordCount() == 0;
    }

    @Override
    public void onBackPressed() {
        // Backing out, including the close button, always reports RESULT_OK; for a new collection
        // this is the only place the OK result is set.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
