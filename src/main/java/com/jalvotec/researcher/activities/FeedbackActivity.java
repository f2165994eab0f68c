/*
 * Collects a feedback message, a mood and a type, plus up to two images, and posts them as JSON to
 * the server. onCreate reads the intent extras, shows the stored screenshot through initForm and
 * starts fetchFromServer, which fills both spinners from the server. Until that succeeds the
 * spinners have no selection, so performSend returns without sending. The extra image comes from a
 * chooser started in openImageIntent and arrives through onActivityResult at handleCapturedImage.
 * The hasScreenshot and hasAnotherImage flags decide which of the base64 strings performSend
 * attaches.
 */
package com.jalvotec.researcher.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.model.UserFeedbackModel;
import com.jalvotec.researcher.popups.BasePopupWindow;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.ImageUtils;
import com.jalvotec.researcher.utils.Utils;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseScioAwareActivity {

    /**
     * Name of the screenshot file in the app's private files directory, found through
     * getFileStreamPath, which initForm decodes when the intent asks for an image.
     */
    public static final String FEEDBACK_IMAGE_NAME = "feedback.png";
    private static final Logger log = Logger.getLogger(FeedbackActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);


    private EditText txtMessage;
    private Spinner spinnerFeel;
    private Spinner spinnerType;
    private ImageView imgLastScreen;
    private ImageView imgAnotherImage;
    private Uri cameraFileUri;

    /**
     * True while the last-screen screenshot should be attached; it is set from the "include.image"
     * extra and cleared by performDeleteImage.
     */
    private boolean hasScreenshot = false;
    /**
     * Set only after handleCapturedImage has shown and encoded an image, and cleared by
     * performDeleteAnotherImage.
     */
    private boolean hasAnotherImage = false;

    /**
     * Base64 forms of the two images as they go into the "attachments" array. A delete leaves them
     * set, so the flags above decide what is sent, not these strings.
     */
    private String encodedLastScreenImage = null;
    private String encodedAnotherImage = null;
    /**
     * Value of the "last.screen.name" extra, used only as an analytics value.
     */
    private String lastScreenName = null;

    /**
     * Error popup from fetchFromServer, kept here so onPause can dismiss it.
     */
    private BasePopupWindow popup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getTitleBarView().showCalibrate(false);

        txtMessage = (EditText) viewById(R.id.txtMessage);
        txtMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops ancestor views from intercepting touches while the finger is on the
                // message box, so the gesture stays with the text field; ACTION_UP allows
                // interception again.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK strips the pointer index bits, so the comparison also works for
                // multi-touch events.
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event unconsumed, so the EditText still handles it
                // normally.
                return false;
            }
        });


        spinnerFeel = (Spinner) viewById(R.id.spnMood);
        spinnerType = (Spinner) viewById(R.id.spnType);
        imgLastScreen = (ImageView) viewById(R.id.imgLastScreen);
        imgAnotherImage = (ImageView) viewById(R.id.imgAnotherImage);

        Intent i = getIntent();
        // Defaults to false, so without the extra the screenshot section is hidden.
        hasScreenshot = i.getBooleanExtra("include.image", false);
        if (i.hasExtra("last.screen.name")){
            lastScreenName = i.getStringExtra("last.screen.name");
        }


        // initForm must run after imgLastScreen is looked up, because it sets the bitmap on that
        // view.
        initForm();

        fetchFromServer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses any open error popup when the activity leaves the foreground and drops the
        // reference, so the popup is not dismissed a second time.
        if (popup != null && popup.isShowing()){
            popup.dismiss();
            popup = null;
        }

    }

    @Override
    public void clickHandler(View view) {
        // Routes button clicks from the layout by view id; any id not handled here goes to the
        // base activity.
        switch (view.getId()) {
            case R.id.btnSend:
                performSend();
                break;
            case R.id.btnAddAnotherImage:
                performAddAnotherImage();
                break;
            case R.id.btnDeleteLastScreen:
                performDeleteImage();
                break;
            case R.id.btnDeleteAnotherImage:
                performDeleteAnotherImage();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1005 is the request code that openImageIntent uses. Other results and cancelled picks go
        // straight to the superclass.
        if (requestCode == 1005) {

            if (resultCode == RESULT_OK) {

                // handleCapturedImage returns true only when no bitmap could be decoded, and then
                // the result is not forwarded; after a successful pick the result falls through to
                // super.
                if (handleCapturedImage(data)) {
                    return;
                }

            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void fetchFromServer() {
        // The loading indicator stays on until onPostExecute, which hides it in every branch.
        showLoading(true);

        SimpleAsyncTask.execute(new SimpleAsyncTask<BaseServerResponse>() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).getUserFeedback(getApplicationContext());
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {

                if (response.isSuccess()) {




                    try {
                        // The response body is parsed as JSON into the model, and its feel and
                        // type lists become the two spinner adapters. A malformed body lands in
                        // the catch below.
                        UserFeedbackModel userFeedbackModel = new UserFeedbackModel(new JSONObject(response.getHcasString()));
                        ArrayAdapter<String> dataAdapterFeel = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, userFeedbackModel.getFeelList());
                        dataAdapterFeel.setDropDownViewResource(R.layout.spinner_item_dropdown);
                        spinnerFeel.setAdapter(dataAdapterFeel);

                        ArrayAdapter<String> dataAdapterType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, userFeedbackModel.getTypeList());
                        dataAdapterType.setDropDownViewResource(R.layout.spinner_item_dropdown);
                        spinnerType.setAdapter(dataAdapterType);
                    } catch (JSONException e) {
                        // As with the other failure popups here, closing it finishes the activity,
                        // because without the lists performSend can never send.
                        popup = ErrorUtils.showGeneralError(FeedbackActivity.this, getString(R.string.failed_to_load_feedback_title), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    }


                } else if (response.isConnectionError()) {
                    popup = ErrorUtils.showNoInternetError(FeedbackActivity.this, getString(R.string.failed_to_load_feedback_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else if (response.isUnAuthorized()) {
                    // An unauthorized response logs the user out without showing a popup.
                    Utils.performLogout(getApplicationContext());

                } else if (response.isFail()){
                    // Other server failures are logged to Crashlytics before the error popup
                    // appears.
                    Crashlytics.logException(new ServerApiException(response));

                    popup = ErrorUtils.showGeneralError(FeedbackActivity.this, getString(R.string.failed_to_load_feedback_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });

                }

                showLoading(false);
            }
        });
    }

    private void initForm() {

        // When no screenshot was requested, the label and the image are both hidden and nothing is
        // encoded.
        if (!hasScreenshot) {
            viewById(R.id.txtLastScreen).setVisibility(View.GONE);
            imgLastScreen.setVisibility(View.GONE);
            return;
        }


        File file = getFileStreamPath(FEEDBACK_IMAGE_NAME );
        // If the file does not exist, the image stays empty and encodedLastScreenImage stays null.
        if (file.exists()) {

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imgLastScreen.setImageBitmap(bitmap);
            imgLastScreen.requestLayout();

            encodedLastScreenImage = ImageUtils.encodeTobase64(bitmap, 2);
        }


    }

    private void performDeleteImage() {
        // Clearing the flag keeps the screenshot out of the attachments and the analytics; the
        // encoded string itself is left as it is.
        hasScreenshot = false;
        viewById(R.id.txtLastScreen).setVisibility(View.GONE);
        viewById(R.id.btnDeleteLastScreen).setVisibility(View.GONE);
        imgLastScreen.setVisibility(View.GONE);
    }

    private void performSend() {
        log.d("perform send");
        // Both spinners stay empty until fetchFromServer fills them, so a tap before then does
        // nothing. This check also keeps the toString calls below and in reportToAnalytics off
        // null.
        if (spinnerFeel.getSelectedItem() == null || spinnerType.getSelectedItem() == null) {
            return;
        }
        showLoading(true);
        // After a successful send, loading and working stay on because the activity then finishes;
        // on failure, showError turns them off.
        setWorking(true);
        log.d("send");
        reportToAnalytics();

        final JSONObject json = new JSONObject();
        try {
            json.put("message", txtMessage.getText().toString());
            // For example, an app name "X" with version name "1.2" gives the subject "Android X
            // 1.2 Release".
            json.put("subject", "Android " + getString(R.string.app_name) + " " + AppUtils.getPackageInfo(this).versionName + " Release");

            // Attachments keep a fixed order, the screenshot first and then the extra image. The
            // key is left out when neither is included.
            JSONArray attachments = new JSONArray();
            if (hasScreenshot) {
                attachments.put(encodedLastScreenImage);
            }
            if (hasAnotherImage) {
                attachments.put(encodedAnotherImage);
            }

            if (attachments.length() > 0) {
                json.put("attachments", attachments);
            }

            json.put("feeling", spinnerFeel.getSelectedItem().toString());
            json.put("type", spinnerType.getSelectedItem().toString());


        } catch (JSONException e) {
            // A JSONException is only printed, and the request below is still sent with whatever
            // fields were already put.
            e.printStackTrace();
        }

        SimpleAsyncTask.execute(new SimpleAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).postUserFeedback(getApplicationContext(), json);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // aBoolean is unboxed here, so postUserFeedback must return a non-null Boolean.
                if (!aBoolean) {
                    showError(getString(R.string.failed_to_send_feedback_title));
                    return;
                }

                // On success, the activity finishes only if it is still active.
                if (!isActivityActive()) {
                    return;
                }

                finish();
            }
        });
    }

    private void showError(String title) {
        // Each failure shows a new MessagePopup, and the loading and working state is reset so the
        // user can send again.
        MessagePopup popup = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getRootView());
        popup.setTitle(title).setMessage(R.string.error_generic_try_again);
        popup.show();
        setWorking(false);
        showLoading(false);
    }

    private void reportToAnalytics() {

        // Fills an event with the chosen mood and type, which images are included, the last screen
        // name, the cached battery and signal values from SCiOBLeService, the connection state and
        // the user id. Both spinner selections must be non-null, which performSend checks before
        // calling this.
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Filled Feedback");
        event.setValue("user_status", spinnerFeel.getSelectedItem().toString());
        event.setValue("user_about", spinnerType.getSelectedItem().toString());
        event.setValue("screenshot", hasScreenshot ? "has_screenshot" : "no_screenshot");
        event.setValue("image", hasAnotherImage ? "has_image" : "no_image");
        event.setValue("last_screen", lastScreenName);
        event.setValue("battery_state_of_charge", SCiOBLeService.chargePercentCache + "%");
        event.setValue("battery_health_percentage", SCiOBLeService.healthPercentCache + "%");
        event.setValue("battery_state_of_health_status", SCiOBLeService.healthStatusCache + "");
        event.setValue("battery_charging_status", SCiOBLeService.chargingStatusCache + "");
        event.setValue("bt_connectivity_status", isConnected() ? "connected" : "disconnected");
        event.setValue("ble_RSSI", SCiOBLeService.remoteRssiCache + "");

        event.setValue("User ID", getPrefs().getUserID());

    }

    private void performDeleteAnotherImage() {
        // Hides the extra image and its delete button and shows the add button again, so at most
        // one extra image is held at a time.
        hasAnotherImage = false;
        ViewUtils.setVisibility(View.GONE, imgAnotherImage, viewById(R.id.btnDeleteAnotherImage));
        ViewUtils.setVisibility(View.VISIBLE, viewById(R.id.btnAddAnotherImage));
    }

    private void performAddAnotherImage() {
        openImageIntent();
    }





    private void openImageIntent() {

// Camera apps.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        // One explicit copy of the capture intent is made for each activity that can handle it, so
        // each camera app appears as its own entry in the chooser.
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);


            cameraIntents.add(intent);

        }

// Filesystem.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);


// Chooser of filesystem options.
        Intent chooserIntent = Intent.createChooser(intent, "Select Source");

// Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

        // The chooser lists the ACTION_GET_CONTENT image pickers, with the camera intents added
        // through EXTRA_INITIAL_INTENTS. The request code must match the check in
        // onActivityResult.
        startActivityForResult(chooserIntent, 1005);
    }

    private boolean handleCapturedImage(Intent intent) {
        Uri imageUri;
        Bitmap bm;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Used only for picked content, which is then decoded at a quarter of its width and
        // height.
        o.inSampleSize = 4;
        // Without EXTRA_OUTPUT, a camera app returns a small bitmap in the "data" extra. It is
        // written to a cache file so that a file path exists for the rotation lookup below.
        if (intent.getExtras() != null && intent.getExtras().get("data") != null) {
            bm = (Bitmap) intent.getExtras().get("data");
            File f = saveBitmapToInternalCache(bm);
            imageUri = Uri.fromFile(f);
        } else if (intent.getData() != null) {
            imageUri = intent.getData();
            try {
                bm = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, o);
            } catch (FileNotFoundException e) {
                log.e("failed to decode bitmap image", e);
                return true;
            }
        } else {
            log.e("failed to decode bitmap image");
            return true;
        }

        // The rotation is derived from the path of the file or content Uri and is applied while
        // the bitmap is scaled for the server.
        Bitmap scaledBitmap = ImageUtils.scaleBitmapToServer(bm, ImageUtils.getRotationBasedOnOrientation(imageUri.getPath()));
        try {

            imgAnotherImage.setImageBitmap(scaledBitmap);
            imgAnotherImage.requestLayout();

            encodedAnotherImage = ImageUtils.encodeTobase64(scaledBitmap, 2);
            ViewUtils.setVisibility(View.VISIBLE, imgAnotherImage, viewById(R.id.btnDeleteAnotherImage));
            ViewUtils.setVisibility(View.GONE, viewById(R.id.btnAddAnotherImage));
            // The flag is set last, so if showing or encoding throws, the image is not marked as
            // attached.
            hasAnotherImage = true;


        } catch (Exception e) {
            log.e("take picture failed", e);
        }

        // Returns false whenever a bitmap was decoded, even if displaying or encoding it failed
        // above.
        return false;
    }

    @NonNull
    private File saveBitmapToInternalCache(Bitmap bm) {
        FileOutputStream out = null;
        // The file name in the cache directory is always the same, so each camera capture
        // overwrites the previous one.
        File file = new File(getCacheDir(), "scio.jpg");
        try {
            out = new FileOutputStream(file);
            // Writes a JPEG at quality 100. Errors are only logged, and the File is still returned
            // even though it may be empty or hold an older image.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
        return file;
    }

    @Override
    public void setupContextualSettings() {
        // Adds the help entry to the settings menu in this screen's title bar.
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);

    }
}
