/*
 * Shows one record of a collection as a form of attribute values, checks that mandatory values are
 * filled, and passes the record on to a scan screen or back to the caller. Intent extras supply
 * the collection, the record and a numeric mode; the mode decides which buttons appear, whether
 * back asks for confirmation and whether a photo can be attached. After start, enum values for
 * each list-type attribute are fetched in the background before the list is shown, and every edit
 * reruns the mandatory check that sets canSave and invalidAttributeId. Next asks the server
 * whether a sample with these values already exists, then either shows a duplicate message or
 * starts the scan activity for a result; save first updates the record on the server and then
 * takes the same path. Photos come from a camera-or-gallery chooser and barcode values from a
 * scanner activity, and both return through onActivityResult into the adapter.
 */
package com.jalvotec.researcher.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.SampleAttributesListAdapter;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.config.Global;
import com.jalvotec.researcher.model.CollectionAndRecordModel;
import com.jalvotec.researcher.model.FilterAttributeModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.model.Sample;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.services.LastLocationService;
import com.jalvotec.researcher.utils.ActivityUtils;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.ImageUtils;
import com.jalvotec.researcher.utils.SoundUtils;
import com.jalvotec.researcher.utils.Utils;
import com.jalvotec.researcher.widgets.AdapterBasedLinearLayout;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SampleActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(SampleActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    private static final String TAG = SampleActivity.class.getSimpleName();

    // ============================================================
    // Members
    // ------------------------------------------------------------
    private AdapterBasedLinearLayout list;
    private ScrollView listScroll;

    /**
     * Replaced by performEdit with a new instance, so code that reads the adapter later always
     * sees the one currently attached to the list.
     */
    private SampleAttributesListAdapter adapter;

    private View lytBottomStrip;
    private View btnSave;
    private View btnEdit;
    private View btnNew;
    private View btnNext;
    private TextView txtName;
    private View btnClear;
    private View btnDelete;

    private CollectionModel collection;
    private RecordModel record;

    /**
     * Numeric mode read from the intent (3 when absent) and overwritten by changeButtonsMode.
     * Modes 1 and 2 show Next and Clear and ask before discarding on back; modes 3 and 4 refuse to
     * take a picture.
     */
    private int mode;
    /**
     * Set once a save is attempted; nothing in this class reads it back.
     */
    private boolean editRecord;
    /**
     * Set just before deletion starts, and sent to the caller as the "DELETE_REC" extra.
     */
    private boolean deleteRecord;
    /**
     * Result of the last enableSaveChanges run. It starts false and is recomputed in modes 1 and 2
     * by changeButtonsMode and after every edit; save and next refuse to proceed while it is
     * false.
     */
    private boolean canSave = false;
    private boolean canSaveNotDuplicateSample = true;
    /**
     * Id of the first mandatory attribute, in collection order, that has no value; null when the
     * form is valid. Used to highlight that field and to scroll to it.
     */
    private String invalidAttributeId = null;

    /**
     * File location for the camera output. The data-less branch of onActivityResult decodes this
     * path, and performStartScan forwards it when hasNewImage is set.
     */
    private Uri cameraFileUri;
    private String base64Image;

    private AnalyticsPrefs analyticsPrefs;
    /**
     * True only after a picked or captured image has been decoded and handed to the adapter;
     * clearTheImage resets it. It decides whether the image URI travels with the record to the
     * scan screen.
     */
    private boolean hasNewImage = false;
    /**
     * Enum id to fetched EnumModel. getEnum fills it on a background thread, and the same map
     * instance is given to each adapter.
     */
    private HashMap<String, EnumModel> enums = new HashMap<>();
    /**
     * Collection attribute id to its type string, built once in onCreate. createAttributesJSON
     * uses it to choose how each value is encoded.
     */
    private HashMap<String, String> attributesTypesMap = new HashMap<>();

    // ============================================================
    // Public
    // ------------------------------------------------------------
    public static boolean needToClose = false;

    // ============================================================
    // Android
    // ------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analyticsPrefs = new AnalyticsPrefs(this);
        // no results screen lies above a form just created, so an earlier request to close is stale
        if (savedInstanceState == null) {
            needToClose = false;
        }

        // Must run before anything below, since the adapter flag, the title and the record name
        // all read the collection, record and mode it fills in.
        handleIntentParameters();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Started here and stopped in onDestroy, so location updates last as long as this screen.
        LastLocationService.requestUpdate(this);

        setContentView(R.layout.activity_sample);

        lytBottomStrip = viewById(R.id.lytBottomStrip);
        btnSave = viewById(R.id.btnSaveChanges);
        btnEdit = viewById(R.id.btnEditRecord);
        btnNew = viewById(R.id.btnNewRecord);
        btnNext = viewById(R.id.btnNext);
        txtName = (TextView) viewById(R.id.txtName);
        btnClear = viewById(R.id.btnClear);
        btnDelete = viewById(R.id.btnDeleteLastScreen);

        setErrorMessageVisibility(false);

        final TextView txtMessage = (TextView) viewById(R.id.txtErrorMessage);
        txtMessage.setText(Html.fromHtml(getString(R.string.message_sample_already_exist)));

        // The third argument is true only in mode 3; performEdit later builds a replacement
        // adapter with false.
        adapter = new SampleAttributesListAdapter(this, this.enums, mode == 3);

        // Each edit reruns the mandatory check, so canSave and invalidAttributeId always reflect
        // the values currently in the form.
        adapter.setDataChangedListener(new SampleAttributesListAdapter.DataChangedListener() {

            @Override
            public void onDataChanged(CollectionAndRecordModel item, RecordAttributeModel attribute) {
                log.d("on data changed: " + attribute.getCollectionAttributeId() + ": " + attribute.getValue());
                enableSaveChanges();
            }
        });

        adapter.setOnItemClickListener(new SampleAttributesListAdapter.ItemClickListener() {

            // Per-listener time of the last accepted barcode tap, used to drop repeat taps.
            private long _lastClickedTime = 0;

            @Override
            public void onBarCodeClick(int item) {

                // Taps less than a second apart are ignored: with a previous tap at 5000 ms of
                // uptime, a tap at 5600 ms is dropped and one at 6100 ms opens the scanner. This
                // keeps a double tap from opening two scanners.
                if (SystemClock.elapsedRealtime() - _lastClickedTime < 1000) {
                    return;
                }
                _lastClickedTime = SystemClock.elapsedRealtime();

                final Intent intent = new Intent(SampleActivity.this, BarcodeScannerActivity.class);
                // The item index goes out with the request and comes back in the result, so
                // onActivityResult knows which row receives the scanned value.
                intent.putExtra("barcode.scanner.item.index", item);
                startActivityForResult(intent, C.REQ_BARCODE_SCAN_RESULT);
            }
        });

        listScroll = (ScrollView) viewById(R.id.listScroll);
        list = (AdapterBasedLinearLayout) viewById(R.id.list);

        initAttributesTypeMap();

        CollectionAndRecordModel parentData = new CollectionAndRecordModel();
        parentData.setCollection(collection);
        parentData.setRecord(record);

        // The list itself is not attached yet; showList attaches the adapter only after getEnum
        // has finished loading enum values.
        adapter.setData(parentData);

        getTitleBarView().setTitle(collection.getName());

        // A record without an internal name gets a prompt instead of a record number.
        if (record.getInternalName() == null) {
            txtName.setText(R.string.enter_values);
        } else {
            txtName.setText(getString(R.string.record_number, record.getInternalName()));
        }

        getEnum();

        // Also runs the first mandatory check in modes 1 and 2, so canSave is correct before any
        // edit.
        changeButtonsMode(mode);

        // Default result, so leaving by back or discard reports cancellation unless a later path
        // replaces it.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        // In modes 1 and 2, back goes through the discard confirmation instead of closing right
        // away.
        if (mode == 1 || mode == 2) {
            performDiscard();
        } else {
            super.onBackPressed();
        }
    }

    // To override default config update behavior
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.d("on configuration changed");
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            list.setVisibility(View.GONE);
            getTitleBarView().setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            getTitleBarView().setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
            if (record.getPhotoUrl() != null && !"".equals(record.getPhotoUrl())) {
            }
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LastLocationService.stop(this);
    }


    // ============================================================
    // Methods
    // ------------------------------------------------------------

    private void showList() {

        // Called only from getEnum after a load with no connection error, so the list is built
        // once the enum map has been filled.
        list.setAdapter(adapter);
        list.postInvalidate();
    }

    @Override
    public void clickHandler(View view) {
        // Any click hides the inline duplicate-sample banner first.
        setErrorMessageVisibility(false);
        switch (view.getId()) {
            case R.id.btnSaveChanges:
                performSaveChanges();
                break;
            case R.id.btnNewRecord:
                performNewRecord();
                break;
            case R.id.btnEditRecord:
                performEdit();
                break;
            case R.id.btnDiscard:
                performDiscard();
                break;
            case R.id.btnNext:
                performStartScan();
                break;
            case R.id.btnClear:
                performClear();
                break;
            case R.id.btnDeleteLastScreen:
                performDelete();
                break;
            case R.id.btnTakeImage:
            case R.id.imgImage:
                performTakeImage();
                break;
            case R.id.lytErrorMessage:
                performSampleAlreadyExist();
                break;
            case R.id.btnClearImage:
                performClearImage();
            default:
                super.clickHandler(view);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (needToClose) {
            log.d("need to close!");
            needToClose = false;
            finish();
        }
    }

    /**
     * Handles results from the scan screen, the image chooser and the barcode scanner in that
     * order; the first two return early, and barcode results still fall through to the superclass
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful scan ends this form with RESULT_CHANGED, which reaches the caller.
        if (requestCode == C.REQ_SCAN && resultCode == RESULT_OK) {
            log.d("on activity result - scan - ok");
            setResult(C.RESULT_CHANGED);
            finish();
            return;
        }
        // A duplicate reported by the scan screen always opens the full message, because
        // forceMessage is true.
        if (requestCode == C.REQ_SCAN && resultCode == C.RESULT_DUPLICATE_SAMPLE) {
            log.d("on activity result - scan - duplicate sample");
            showDuplicateSampleMessage(true);
            return;
        }
        if (requestCode == C.REQ_CODE_CAPTURE_IMAGE_AND_GALLERY && resultCode == RESULT_OK) {
            log.d("on activity result - take picture - ok");
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory decodes at a quarter of the width and height, so a 4000x3000 photo
                // becomes 1000x750 before scaling.
                options.inSampleSize = 4;
                Bitmap bitmap;
                int rotation;
                // No result intent means the camera wrote to the prepared output file, so the
                // image is read from cameraFileUri; otherwise the gallery returned a content URI
                // in the data.
                if (data == null) {
                    final Uri selectedImage = cameraFileUri;
                    bitmap = BitmapFactory.decodeFile(selectedImage.getPath(), options);
                    rotation = ImageUtils.getRotationBasedOnOrientation(selectedImage.getPath());
                } else {
                    final Uri selectedImage = data.getData();
                    final InputStream imageStream = getContentResolver().openInputStream(selectedImage);
                    try {
                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    } finally {
                        imageStream.close();
                    }
                    // The content stream is opened a second time for the rotation lookup because
                    // decoding has already consumed and closed the first one.
                    final InputStream rotationStream = getContentResolver().openInputStream(selectedImage);
                    try {
                        rotation = ImageUtils.getRotationBasedOnOrientation(rotationStream);
                    } finally {
                        rotationStream.close();
                    }
                }

                // hasNewImage is set only after decoding and scaling succeed; on any exception the
                // old image and flag stay as they were and the error is only logged.
                final Bitmap scaledBitmap = ImageUtils.scaleBitmapToServer(bitmap, rotation);
                hasNewImage = true;
                adapter.setRecordImageBitmap(scaledBitmap);

            } catch (Exception e) {
                log.e("take picture failed", e);
            }
            return;
        }
        if (requestCode == C.REQ_BARCODE_SCAN_RESULT && data != null) {
            // The index defaults to -1 when the extra is missing; the adapter receives it as is.
            final int index = data.getIntExtra("barcode.scanner.item.index", -1);
            final String value = data.getStringExtra("barcode.scanner.result.string");
            adapter.onItemChange(index, value);
        }
        log.d("on activity result - other");
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ============================================================

    private void performClear() {

        // After confirmation, every collection attribute's value in the record is set to null.
        // This expects the record to hold an attribute model for each collection attribute id,
        // otherwise get returns null and setValue throws.
        showMessagePopup(R.string.message_clear_title, R.string.message_are_you_sure, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                log.d("clear form ");

                final CollectionAndRecordModel data = adapter.getData();

                for (CollectionAttributeModel attr : data.getCollection().getAttributes()) {
                    final RecordAttributeModel attribute = data.getRecord().getAttributeModels().get(attr.getId());
                    attribute.setValue(null);
                }

                adapter.notifyDataSetChanged();
            }
        }, null, true);
    }

    /**
     * Clears the photo URL, the displayed bitmap and hasNewImage together, so performStartScan
     * stops forwarding the camera file URI.
     */
    private void clearTheImage() {

        log.d("clear the image");

        final CollectionAndRecordModel data = adapter.getData();
        data.getRecord().setPhotoUrl(null);

        adapter.setRecordImageBitmap(null);

        hasNewImage = false;
    }

    // ============================================================
    private void scrollToPos(int position) {

        // Negative positions, such as a not-found index, leave the scroll where it is.
        if (position < 0) {
            return;
        }

        final int item1_scroll = ViewUtils.toPx(getActivity(), 100);
        final int item1_height = ViewUtils.toPx(getActivity(), 60);
        // The first row is taken to sit 100 dp down and each row 60 dp tall: position 1 scrolls to
        // 100 dp and position 3 to 100 + 2 * 60 = 220 dp, each converted to pixels.
        final int scrollTo = item1_scroll + ((position - 1) * item1_height);

        list.clearFocus();
        // Posted so the scroll happens after the list has handled the focus change and laid itself
        // out.
        list.post(new Runnable() {

            @Override
            public void run() {
                list.requestFocusFromTouch();
                listScroll.scrollTo(0, scrollTo);
            }
        });
    }

    // ============================================================
    private void performSaveChanges() {

        editRecord = true;
        log.d("save changes");
        ViewUtils.hideKeyboard(this);

        // An invalid form is not sent; the first missing mandatory field is highlighted and
        // scrolled into view.
        if (!canSave) {
            log.w("can save is false");
            adapter.highlightMandatory(invalidAttributeId);
            scrollToPos(adapter.getPosition(invalidAttributeId));
            return;
        }

        showLoading(true);
        setWorking(true);
        // The record is sent to the server off the main thread and the response is handled on it.
        // On success the loading state is left on and performStartScan continues with the
        // duplicate check; every other outcome except logout hides loading and clears the working
        // flag.
        SimpleAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).updateRecord(getApplicationContext(), adapter.getData().getRecord(), collection);
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {

                // A null response skips every branch and only restores the UI and logs the
                // failure.
                if (response != null) {
                    if (response.isSuccess()) {
                        log.d("saved successfully");
                        Utils.toast(getActivity(), R.string.saved_successfully);

                        performStartScan();
                        return;
                    } else if (response.isUnAuthorized()) {
                        Utils.performLogout(getBaseContext());
                        return;
                    } else if (response.isError()) {
                        final BaseErrorModel error = (BaseErrorModel) response.getModel();

                        ErrorUtils.showServerError(SampleActivity.this, getString(R.string.failed_to_update_sample_title), null, error);
                    } else { // fail
                        Utils.toast(getActivity(), R.string.save_failed);
                    }
                }

                showLoading(false);
                setWorking(false);
                log.e("failed to save record");
            }

        });
    }

    // ============================================================
    // checks that all mandatory attributes have a value
    private void enableSaveChanges() {
        log.d("enable save changes check start");
        final CollectionAndRecordModel recordNModel = adapter.getData();
        final ArrayList<CollectionAttributeModel> attrs = recordNModel.getCollection().getAttributes();

        final List<FilterAttributeModel> model = new ArrayList<FilterAttributeModel>();

        canSave = true;
        invalidAttributeId = null;

        for (CollectionAttributeModel c : attrs) {

            final FilterAttributeModel m = new FilterAttributeModel();

            // May be null when the record has no model for this attribute id; that counts as
            // missing for a mandatory attribute.
            final RecordAttributeModel attribute = recordNModel.getRecord().getAttributeModels().get(c.getId());

            m.setId(c.getId());
            m.setType(c.getType());

            if (attribute != null && attribute.getValue() != null) {
                m.setValue(attribute.getValue());
            } else {
                m.setValue(null);
            }

            model.add(m);

            if (c.isMandatory() && (attribute == null || attribute.getValue() == null || "".equals(attribute.getValue()))) {
                invalidAttributeId = c.getId();
                log.d("invalid attribute: " + invalidAttributeId + ", " + c.getName());
                canSave = false;
                break;
            }
        }

        log.d("enable save changes after validation check, is valid: " + canSave);

        if (!canSave) {

            return;
        }
    }

    // ============================================================
    private void setErrorMessageVisibility(boolean visible) {

        final View lytErrorMessage = viewById(R.id.lytErrorMessage);

        ViewUtils.setVisibility(lytErrorMessage, visible);
    }

    // ============================================================
    private void showDuplicateSampleMessage(boolean forceMessage) {

        // Analytics are prepared on every duplicate, whichever branch shows the message.
        reportDuplicateSampleAnalytics();

        // With forceMessage false and the full message already seen once, only the inline banner
        // and an error sound are shown; in every other case the full SampleExistsActivity opens
        // and the seen flag is stored.
        if (!forceMessage && getPrefs().getSawDuplicateSampleMessage()) {
            setErrorMessageVisibility(true);
            SoundUtils.getInstance().playErrorSound(getApplicationContext());

            getRootView().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The banner is hidden after three seconds, but only if the activity is still
                    // active by then.
                    if (!isActivityActive()) {
                        return;
                    }

                    final View lytErrorMessage = viewById(R.id.lytErrorMessage);
                    ViewUtils.setVisibility(lytErrorMessage, false);
                }
            }, 3000);
        } else {
            performSampleAlreadyExist();
            getPrefs().setSawDuplicateSampleMessage(true);
        }
    }

    private void reportDuplicateSampleAnalytics() {
        final String scanMode = analyticsPrefs.getNewScanMode();
        BaseAnalyticsEvent sampleAlreadyExistError = new BaseAnalyticsEvent("Sample already exist error");
        sampleAlreadyExistError.setValue("sample_type", scanMode);
        // A collection with a null attribute list is reported as 0 attributes.
        sampleAlreadyExistError.setValue("number_of_attributes", collection.getAttributes() == null ? 0 : collection.getAttributes().size());
        sampleAlreadyExistError.setValue("User ID", getPrefs().getUserID());
    }

    // ============================================================
    private void performEdit() {

        // Builds a fresh adapter with the third argument false over the same collection and
        // record, attaches it, and switches the buttons to mode 2.
        adapter = new SampleAttributesListAdapter(this, this.enums, false);

        CollectionAndRecordModel parentData = new CollectionAndRecordModel();
        parentData.setCollection(collection);
        parentData.setRecord(record);

        adapter.setData(parentData);

        adapter.setDataChangedListener(new SampleAttributesListAdapter.DataChangedListener() {

            @Override
            public void onDataChanged(CollectionAndRecordModel item, RecordAttributeModel attribute) {

                log.d("on data changed: " + attribute.getCollectionAttributeId() + ": " + attribute.getValue());
                enableSaveChanges();
            }
        });

        list.setAdapter(adapter);
        list.invalidate();

        changeButtonsMode(2);
    }

    // ============================================================
    private void performNewRecord() {
        // Returns the current record to the caller with RESULT_OK and closes this form.
        final Intent intent = new Intent();
        intent.putExtra("record.model", record);
        setResult(RESULT_OK, intent);
        finish();
        return;
    }

    // ============================================================
    private void getEnum() {

        // Loads enums one attribute at a time on a background thread, showing the loading and
        // working state for the whole run.
        SimpleAsyncTask.execute(new SimpleAsyncTask<Object>() {

            private BaseErrorModel errorModel = null;

            @Override
            protected void onPreExecute() {

                showLoading(true);
                setWorking(true);
            }

            @Override
            protected Object doInBackground(Void... objects) {

                for (CollectionAttributeModel c : collection.getAttributes()) {
                    // Only attributes of type "List" carry an enum to fetch.
                    if (!"List".equals(c.getType())) {
                        continue;
                    }

                    final String enumId = c.getEnumId();
                    log.d("fetching: " + enumId);

                    final BaseServerResponse response = new ServerAPI(ResearcherModelParser.getInstance()).getEnum(getApplicationContext(), enumId);

                    // A response that is neither a success nor a connection error skips that enum
                    // and the loop goes on.
                    if (response.isSuccess()) {
                        final EnumModel model = (EnumModel) response.getModel();

                        enums.put(enumId, model);
                    }
                    // A connection error stops the loop, and onPostExecute shows the error instead
                    // of the list.
                    if (response.isConnectionError()) {

                        errorModel = (BaseErrorModel) response.getModel();

                        break;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object response) {

                showLoading(false);
                setWorking(false);

                // Without a connection error the list is shown, even if some enums failed to load.
                if (errorModel != null) {
                    ErrorUtils.showServerError(SampleActivity.this, getString(R.string.failed_to_load_sample_data_title), null, errorModel);
                } else {
                    showList();
                }
            }
        });
    }

    // ============================================================
    private void handleIntentParameters() {
        final Intent intent = getIntent();

        // The collection extra is expected to be present; later code calls its methods without a
        // null check.
        collection = (CollectionModel) intent.getSerializableExtra("collection.model");

        if (intent.hasExtra("record.model")) {
            record = (RecordModel) intent.getSerializableExtra("record.model");
        } else {
            // Without a record extra the form starts from an empty record.
            record = new RecordModel();
        }

        mode = intent.getIntExtra("mode", 3);

        final boolean replicate = intent.getBooleanExtra("replicate", false);
        // A replicated record keeps its attribute values but loses its sample name.
        if (replicate) {
            record.setSampleName(null);
        }
    }

    // ============================================================
    private void changeButtonsMode(int mode) {
        log.d("change buttons mode: " + mode);
        // Stores the mode so back handling and image taking follow the new one.
        this.mode = mode;

        if (mode == 1) {
            ViewUtils.setVisibility(View.GONE, btnEdit, btnNew, btnSave, btnDelete);
            ViewUtils.setVisibility(View.VISIBLE, btnNext, btnClear);
            enableSaveChanges();
        } else if (mode == 2) {
            ViewUtils.setVisibility(View.GONE, btnEdit, btnSave, btnNew, btnDelete);
            ViewUtils.setVisibility(View.VISIBLE, btnClear, btnNext);
            enableSaveChanges();
        } else {
            // Modes other than 1 and 2 show only Delete. Mode 4 then makes Delete invisible, which
            // keeps its space in the layout, and Edit is hidden in every case of this branch.
            ViewUtils.setVisibility(View.GONE, btnClear, btnSave, btnNext);
            ViewUtils.setVisibility(View.VISIBLE, btnDelete);
            if (mode == 4) {
                ViewUtils.setVisibility(View.GONE, btnNext, btnEdit, btnNew, btnSave);
                ViewUtils.setVisibility(View.INVISIBLE, btnDelete);
            }
            ViewUtils.setVisibility(View.GONE, btnEdit);
        }
    }

    // ============================================================
    private void performSampleAlreadyExist() {
        final Intent intent = new Intent(this, SampleExistsActivity.class);

        intent.putExtra("collection.model", collection);
        // Started without a request code, so its result is not handled here.
        startActivity(intent);
    }

    // ============================================================
    private void performDiscard() {

        showMessagePopup(R.string.message_discard_title, R.string.message_are_you_sure, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        }, null, true);

    }

    private void performClearImage() {

        showMessagePopup(R.string.message_delete_title, R.string.message_are_you_sure,
                new View.OnClickListener() {
                    // Repeat taps on confirm within one second are ignored, so the image is
                    // cleared once.
                    private long _lastClickedTime = 0;

                    @Override
                    public void onClick(View arg0) {
                        if (SystemClock.elapsedRealtime() - _lastClickedTime < 1000) {
                            return;
                        }
                        _lastClickedTime = SystemClock.elapsedRealtime();

                        log.d("deleting image");

                        clearTheImage();
                    }
                }, null, true);

    }

    private void performTakeImage() {
        // Images can be added only in modes 1 and 2.
        if (mode == 3 || mode == 4) {
            log.d("ignore take picture - not edit mode");
            return;
        }

        final String[] premissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With both permissions the chooser opens at once; otherwise permissions are requested and
        // onRequestPermissionsResult calls this method again.
        if (hasPermissions(premissions)) {
            final Intent pictureIntent = getCameraAndGalleryOptionsIntent();
            startActivityForResult(pictureIntent, C.REQ_CODE_CAPTURE_IMAGE_AND_GALLERY);
            return;
        }

        // This request code is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, premissions, 104);
    }

    /**
     * Builds a chooser whose main choice is a gallery pick and whose extra choices are one
     * explicit capture intent per camera app found, each told where to write the photo.
     */
    private Intent getCameraAndGalleryOptionsIntent() {
        Global.BASE_DIR.mkdirs();

        final String fileName = System.currentTimeMillis() + ".jpg";
        // Named by the current time in milliseconds. When a camera app is found, the loop below
        // replaces this URI with one from Utils.getOutputMediaFileUri, so the value kept is the
        // last one set.
        cameraFileUri = Uri.fromFile(new File(Global.BASE_DIR, fileName));

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Each capture intent is bound to one camera activity so it can be listed on its own
            // in the chooser.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);

            cameraFileUri = Utils.getOutputMediaFileUri(1);
            File file = Utils.getOutputMediaFile(1);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);

            // Up to API 22 the file URI is given to the camera directly; on newer versions the
            // output extra is replaced by a content URI from FileProvider for the same file.
            if (Build.VERSION.SDK_INT <= 22) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.jalvotec.researcher.provider", file));
            }
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Camera intents are added as initial intents, so they appear in the chooser next to the
        // gallery apps.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        return chooserIntent;
    }

    // ============================================================
    private void performDelete() {
        // Deletion runs only after the OK confirmation.
        new MessagePopup(getActivity(), MessagePopup.Type.OK, getTitleBarView())
                .setTitle(R.string.message_delete_title).setMessage(R.string.message_are_you_sure).setDefaultCancel().setOkOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteRecord();
            }
        }).show();
    }

    // ============================================================
    private void deleteRecord() {

        deleteRecord = true;

        // In mode 1 nothing is sent to the server; the caller gets RESULT_CHANGED with
        // "DELETE_REC" set and handles the removal itself.
        if (mode == 1) {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("DELETE_REC", deleteRecord);
            setResult(C.RESULT_CHANGED, resultIntent);
            finish();
            return;
        }

        showLoading(true);
        setWorking(true);
        SimpleAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).deleteRecord(getApplicationContext(), adapter.getData().getRecord());
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {

                // An unauthorized response logs the user out, a failure is reported to Crashlytics
                // and shown as a toast with the UI restored, and any other response counts as a
                // successful delete and closes the form with RESULT_CHANGED.
                if (response.isUnAuthorized()) {
                    Utils.performLogout(getBaseContext());

                } else if (response.isFail()) {

                    Crashlytics.logException(new ServerApiException(response));

                    log.w("failed to delete record");
                    Utils.toast(getApplicationContext(), R.string.toast_failed_to_delete);
                    showLoading(false);
                    setWorking(false);
                } else {
                    log.d("delete success");
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("DELETE_REC", deleteRecord);
                    setResult(C.RESULT_CHANGED, resultIntent);
                    finish();
                }
            }
        });
    }

    // ============================================================
    private void performStartScan() {

        log.d("start scan");
        ViewUtils.hideKeyboard(this);

        // Same gate as save, but without scrolling to the invalid field.
        if (!canSave) {
            log.w("can save is false");
            adapter.highlightMandatory(invalidAttributeId);
            return;
        }

        showLoading(true);
        SimpleAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // The attribute JSON is built on the background thread from the adapter's current
                // record.
                return new ServerAPI(ResearcherModelParser.getInstance())
                        .getSampleExist(getApplicationContext(), collection.getId(), createAttributesJSON());

            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                showLoading(false);
                if (response != null) {
                    if (response.isSuccess()) {
                        log.d("is sample exist succeeded");

                        // The server answers with a Sample whose name is non-empty when a matching
                        // sample exists; any other model, or none, means the values are new.
                        if (response.getModel() != null && response.getModel() instanceof Sample
                                && ((Sample) response.getModel()).getName() != null && !StringUtils.isEmpty(((Sample) response.getModel()).getName())) {
                            showDuplicateSampleMessage(false);
                        } else {
                            // The scan activity class is picked from rolloutConfig, and its result
                            // comes back to onActivityResult under C.REQ_SCAN.
                            final Intent intent = new Intent(getBaseContext(), ActivityUtils.detectScanActivity(rolloutConfig));
                            final RecordModel record = adapter.getData().getRecord();
                            // The collection name is copied into the record so it travels with the
                            // record extra.
                            record.setInternalCollectionName(adapter.getData().getCollection().getName());
                            if (hasNewImage) {
                                log.d("has new image");
                                intent.putExtra("image.file.uri", cameraFileUri);
                            }
                            intent.putExtra("record.model", record);
                            intent.putExtra("collection.model", collection);
                            startActivityForResult(intent, C.REQ_SCAN);
                        }
                        return;
                    } else if (response.isUnAuthorized()) {
                        Utils.performLogout(getBaseContext());
                        return;
                    } else if (response.isError()) {
                        final BaseErrorModel error = (BaseErrorModel) response.getModel();

                        ErrorUtils.showServerError(SampleActivity.this, getString(R.string.failed_to_add_attribute_title), null, error);
                    }
                }

                // Reached only when the request was not a success or logout, including a null
                // response, and then clears the working flag.
                setWorking(false);
                log.e("is sample exist failed");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 104) {
            // A single denied permission ends here without opening the chooser; only when all are
            // granted does performTakeImage run again and find them.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }

            performTakeImage();
        }
    }

    // ============================================================
    public void initAttributesTypeMap() {
        // An attribute id that appears more than once keeps the type of the last one listed.
        for (CollectionAttributeModel attribute : collection.getAttributes()) {
            attributesTypesMap.put(attribute.getId(), attribute.getType());
        }
    }

    // ============================================================
    public JSONArray createAttributesJSON() {

        final List<Map<String, Object>> attrsJSON = new ArrayList<>();

        final HashMap<String, RecordAttributeModel> recordAttributes = adapter.getData().getRecord().getAttributeModels();

        // Iterates the record's map in HashMap order, so the array order is not tied to the
        // collection's attribute order.
        for (String attributeID : recordAttributes.keySet()) {

            final Map<String, Object> jsonAttr = new HashMap<>();

            jsonAttr.put("collection_attribute_id", attributeID);

            final RecordAttributeModel attribute = recordAttributes.get(attributeID);

            final String attrValue = attribute.getValue(); // as string
            final String attrType = attributesTypesMap.get(attributeID);

            if (attrValue == null || "No Value".equals(attrValue)) {
                continue;
            }
            // "Numeric" values are sent as doubles, so "12.5" becomes 12.5, and text that cannot
            // be parsed throws NumberFormatException out of this method. "Binary" values become
            // true only for exactly "Yes". Any other type, including an id missing from the type
            // map, is sent as the original string.
            if ("Numeric".equals(attrType)) {
                jsonAttr.put("value", Double.parseDouble(attrValue));
            } else if ("Binary".equals(attrType)) {
                jsonAttr.put("value", "Yes".equals(attrValue));
            } else {
                jsonAttr.put("value", attrValue);
            }
            attrsJSON.add(jsonAttr);
        }

        final JSONArray allAttrsJSON = new JSONArray(attrsJSON);

        return allAttrsJSON;
    }
}
