/*
 * Drives one spectral scan from a connected device, through server analysis, to the next screen.
 * onCreate reads the record, collection and batch from the intent, then either opens calibration
 * or, on an auto request, starts a scan. A scan runs doScan, then performScan, then scan; the
 * device callback stores the samples and starts a background thread that runs performAnalyse. That
 * method builds the JSON request, posts a new record or a model test, and branches on the response
 * into error states or handleAnalysisSuccess. A ViewFlipper shows one of four children indexed by
 * the STATE_ constants, and timings gathered along the way feed the two analytics reporting
 * methods.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.ModelNameModel;
import com.jalvotec.common.model.ModelsNameModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.TestModelResultModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.services.LastLocationService;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.ImageUtils;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.utils.SoundUtils;
import com.jalvotec.researcher.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanActivity extends BaseScioAwareActivity {

	private static final Logger log = Logger.getLogger(ScanActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

	/**
	 * Child indexes of viewSwitcher as passed to setDisplayedChild; switchDisplayView treats
	 * indexes 2 and 3 as error screens, giving them the error title and the error sound.
	 */
	private static final int STATE_READY = 0;
	private static final int STATE_SCAN = 1;
	private static final int STATE_ERROR_INVALID_SCAN = 2;
	private static final int STATE_ERROR_HIGH = 3;

	private ViewFlipper viewSwitcher;
	private ImageView imgSpinner;
	private AnimationDrawable spinnerAnimation;
	private CheckBox quick;
	private MessagePopup popup;

	private RecordModel recordModel;

	protected TextView txtProcessText;
	/**
	 * The raw sample strings of the last device reading, written in onSuccess before the analysis
	 * thread starts and read by performAnalyse; when sampleGradient is null, neither gradient
	 * field is sent.
	 */
	protected String sampleDark = null;
	protected String sample = null;
	protected String sampleGradient = null;
	protected String sampleDateTime;

	/**
	 * True only when the intent's "auto.action" int is exactly 1; startCalibrate and doScan clear
	 * it again.
	 */
	private boolean isAutoScio = false;
	private boolean isNeedCalibrate = false;
	/**
	 * Set when doScan finds no connection; onScioConnected or onScioServicesDiscovered, whichever
	 * runs first, clears it and retries doScan once.
	 */
	private boolean isScanOnConnect = false;
	protected boolean lightsOn = false;
	private TextView txtScanTitle;
	private boolean isNewBatch = true;
	/**
	 * Either a fresh UUID, also saved as the last batch id, or the saved last batch id; only the
	 * presence of the "batch.id" extra matters, never its value.
	 */
	private String batchId;
	private String photoUrl;
	private Uri imageFileUri;
	private CollectionModel collection;
	private ModelsNameModel collectionModels;
	protected boolean isTestModel;
	private TestModelResultModel responseTestModel;
	private TextView testModelExplain;
	private RecordModel responseRecordModel;
	protected AnalyticsPrefs analyticsPrefs;
	/**
	 * Holds the request start time until the server call returns, then the elapsed milliseconds,
	 * e.g. started at 1000 and returned at 1800 gives 800.
	 */
	private long serverTime;
	private String xRequestId;
	/**
	 * Analytics label for the latest failure; it starts as "none" and is overwritten by
	 * connectivity failures and scan errors, and nothing in this class sets it back.
	 */
	private String errorType = "none";
	/**
	 * True for scans started from the on-screen buttons and false for the device button; it picks
	 * the "button" value in both analytics events.
	 */
	private boolean isScanFromAppBtn;

	/**
	 * Status strings shown in this order, 1.5 seconds apart, while a scan runs; performScan resets
	 * processTextIndex to 0 before each scan.
	 */
	protected int[] processText = { R.string.process_sampling, R.string.process_create_spectrum, R.string.process_analyze };
	protected int processTextIndex = 0;
	/**
	 * Start time set in scan(), replaced by the duration in onSuccess: start 10000 and success at
	 * 12500 gives 2500.
	 */
	protected long scanTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan);

		Intent intent = getIntent();
		recordModel = (RecordModel) intent.getSerializableExtra("record.model");
		isTestModel = intent.getBooleanExtra("test.model", false);

		// Without the extra a new batch begins; with it, this scan joins the batch saved by an
		// earlier screen.
		if (!intent.hasExtra("batch.id")) {
			batchId = UUID.randomUUID().toString();
			getPrefs().setLastBatchId(batchId);
			log.d("new batch id: " + batchId);
		} else {
			isNewBatch = false;
			batchId = getPrefs().getLastBatchId();
			log.d("old batch id: " + batchId);
		}

		// When a photo file is given, performAnalyse uploads the image itself and ignores the
		// record's photo URL.
		if (intent.hasExtra("image.file.uri")) {
			imageFileUri = intent.getParcelableExtra("image.file.uri");
		}

		if (recordModel != null)
			photoUrl = recordModel.getPhotoUrl();

		collectionModels = (ModelsNameModel) intent.getSerializableExtra("collection.models");
		collection = (CollectionModel) intent.getSerializableExtra("collection.model");

		// Any value other than 1, including the -1 default for a missing extra, means no automatic
		// scan.
		isAutoScio = intent.getIntExtra("auto.action", -1) == 1;

		testModelExplain = (TextView) viewById(R.id.testModelExplain);
		txtScanTitle = (TextView) viewById(R.id.txtScanTitle);

		viewSwitcher = (ViewFlipper) viewById(R.id.viewSwitcher);
		viewSwitcher.setAutoStart(false);

		quick = (CheckBox) viewById(R.id.quick);
		quick.setChecked(getPrefs().isQuickMode());
		if (isTestModel) {
			quick.setVisibility(View.GONE);
		}

		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

		viewSwitcher.setInAnimation(in);
		viewSwitcher.setOutAnimation(out);

		txtProcessText = (TextView) viewById(R.id.txtProcessText);
		txtProcessText.setText("");

		imgSpinner = (ImageView) viewById(R.id.imgSpinner);
		// The spinner's background must be an AnimationDrawable, or this cast throws.
		spinnerAnimation = (AnimationDrawable) imgSpinner.getBackground();
		spinnerAnimation.setEnterFadeDuration(500);
		spinnerAnimation.setExitFadeDuration(500);


		getTitleBarView().showCalibrate(true).showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED).showNoScio(true);

		if (!isTestModel) {
			setTitle(getString(R.string.scan_add_scan));
		} else {
			setTitle(getString(R.string.scan_test_model));

			// Test mode needs a non-null collection. With one model needing more than one scan,
			// the count is written out, e.g. minScans 3 gives "at least 3 scans". Otherwise the
			// largest minScans over all models decides only whether the explanation view becomes
			// visible, and its text is left as the layout sets it.
			if (collection.getModels().size() == 1 && collection.getModels().get(0).getMinScans() > 1) {
				testModelExplain.setVisibility(View.VISIBLE);
				testModelExplain.setText("Your model requires at least " + collection.getModels().get(0).getMinScans() + " scans.");
			} else {
				int maxScans = 1;
				for (ModelNameModel model : collection.getModels()) {
					if (model.getMinScans() > maxScans)
						maxScans = model.getMinScans();
				}
				if (maxScans > 1) {
					testModelExplain.setVisibility(View.VISIBLE);
				}
			}
		}
		analyticsPrefs = new AnalyticsPrefs(getActivity());

		// Clears the accumulated response time that reportToAnalyticsScanned adds to after each
		// scan.
		analyticsPrefs.setResTime(0);

		isNeedCalibrate = isCalibrateNeeded() != CalibrateStatus.NO_NEED;
		log.d("need wr: " + isNeedCalibrate);
		// Calibration wins over an auto scan: startCalibrate clears isAutoScio, so the requested
		// scan is dropped rather than queued.
		if (isNeedCalibrate) {
			// calibration has to be done before a scan can run
			startCalibrate();
		} else if (isAutoScio) {
			// a scan was requested from the app, start it once the view is ready
			switchDisplayView(1);
			log.d("auto scio requested from in app");
			// A zero delay still defers doScan to a later main-thread message, so it runs after
			// onCreate returns.
			viewSwitcher.postDelayed(new Runnable() {
				@Override
				public void run() {
					doScan();
				}
			}, 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The scan count defaults to -1 when the intent lacks it; it is checked against 50 on
		// every start, not only on creation.
		int collectionScans = getIntent().getIntExtra("collection.total.scans", -1);
		showScansCapacityWarningIfNeedeed(collectionScans, 50L);
	}

	@Override
	protected void onPause() {
		super.onPause();

		dismissPopup();
	}
	
	/**
	 * The reference is dropped only for a popup that is showing; a popup that is already hidden
	 * keeps its reference.
	 */
	private void dismissPopup() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		}
	}

	@Override
	public void setupContextualSettings() {
		ContextualSettingsItem item = new ContextualSettingsItem(R.drawable.settings_rename_scio, getString(R.string.contextual_settings_scio_settings), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ScanActivity.this, ScioSettingsActivity.class);
				startActivity(intent);

			}
		});

		getTitleBarView().addContexualSettingsItem(item, true);
		getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);
		getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);
	}

	protected void startCalibrate() {
		isAutoScio = false;
		Intent intent = new Intent(ScanActivity.this, CalibrateActivity.class);
		intent.putExtra("analytics.from.screen", "new_record");
		// The outcome comes back through onActivityResult under C.REQ_CALIBRATE.
		startActivityForResult(intent, C.REQ_CALIBRATE);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is ignored; the need for calibration is computed again, and no scan is
		// restarted here.
		if (requestCode == C.REQ_CALIBRATE) {
			// we are coming back from calibrate, check if still required
			isNeedCalibrate = isCalibrateNeeded() != CalibrateStatus.NO_NEED;
			getTitleBarView().showNeedCalibrate(true, isNeedCalibrate);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns early when the child is already displayed, so repeating the same error neither plays
	 * the sound nor sets the title again.
	 */
	private void switchDisplayView(int newView) {
		int currentDisplay = viewSwitcher.getDisplayedChild();
		log.d("switch display view: " + newView + " current view: " + currentDisplay);
		if (currentDisplay == newView) {
			return;
		}

		viewSwitcher.setDisplayedChild(newView);
		if (newView == STATE_ERROR_INVALID_SCAN || newView == STATE_ERROR_HIGH) {
			txtScanTitle.setText(R.string.scan_title_error);
			SoundUtils.getInstance().playErrorSound(this);
		} else {
			txtScanTitle.setText(R.string.scan_title);
		}
	}

	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {

		case R.id.btnErrorDone:
			finish();
			break;
		// The re-scan button on the error screens and the main scan button take the same path.
		case R.id.btnErrorReScan:
		case R.id.btnScan:
			doScanFromAppButton();
			break;
		default:
			super.clickHandler(view);
			break;
		}
	}

	/**
	 * Unlike doScan, a disconnected device here is reported to analytics and shown to the user at
	 * once, and isScanOnConnect is not set, so no scan follows a later connection.
	 */
	private void doScanFromAppButton() {
		if (!hasBT()) {
			showNoBluetoothMessage();
			return;
		}
		isScanFromAppBtn = true;
		if (!isConnected()) {
			errorType = "device_connectivity";
			if (isTestModel) {
				reportToAnalyticsTestModel();
			} else {
				reportToAnalyticsScanned();
			}
			showScioNotConnectedMessage();
		} else {
			doScan();
		}
	}

	/**
	 * Adds a return to the ready view to the inherited timeout handling, and returns no popup to
	 * the caller.
	 */
	@Override
	protected MessagePopup showScioTimeout() {
		super.showScioTimeout();
		resetScreen(true);
		return null;
	}

	private void showCalibrationNeeded() {
		if (!isActivityActive()) {
			log.w("calibration needed - activity not active - exit");
			return;
		}
		startCalibrate();
	}

	/**
	 * Cancels pending device timeouts and clears the working flag so doScan accepts a new scan.
	 * Passing false keeps the current child, which is how the error screens stay visible after
	 * showScanError.
	 */
	protected void resetScreen(boolean changeView) {
		clearScioTimoutAll();
		if (changeView) {
			switchDisplayView(STATE_READY);
		}

		setWorking(false);
		showBlockContent(false, false);
		viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
		spinnerAnimation.stop();
	}

	protected void changeProcessText() {
		// a scan started while the previous one's steps are still posted runs a second chain;
		// whichever reaches the end of the array first ends both
		if (!isActivityActive() || processTextIndex >= processText.length)
			return;

		// Trace: index 0 shows process_sampling and schedules the next step; index 2 shows
		// process_analyze, after which the index is 3, equal to the length, so nothing more is
		// posted.
		int str = processText[processTextIndex++];
		txtProcessText.setText(str);
		if (processTextIndex < processText.length) {
			txtProcessText.postDelayed(new Runnable() {

				@Override
				public void run() {
					changeProcessText();
				}
			}, 1500);
		}
	}

	/**
	 * Runs on the thread started in onSuccess and blocks on the server call, so every UI change
	 * inside goes through runOnUiThread. Any exception, including one from a null recordModel or
	 * collection, ends in the general error popup.
	 */
	protected void performAnalyse(String sample) {
		clearScioTimoutAll();
		boolean ok = false;
		JSONObject json = new JSONObject();
		BaseServerResponse response = null;
		try {

			Prefs prefs = getPrefs();
			ScioDevicePreferences settings = new ScioDevicePreferences(this);

			// The white reference values come from the stored calibration, so a scan is analysed
			// against the last calibration saved on this phone.
			json.put("batch_id", batchId);
			json.put("device_id", prefs.getSCiOId());
			json.put("sampled_at", sampleDateTime);
			json.put("sampled_white_at", DateUtils.asISODate(settings.getWhiteReferenceTimestamp()));
			json.put("scio_edition", "scio_edition");
			json.put("collection_id", recordModel.getCollectionId());

			// The photo file is decoded, rotated to its orientation, scaled for the server and
			// encoded as JPEG at quality 100 in Base64 without line breaks; it takes precedence
			// over photo_url.
			if (imageFileUri != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFileUri.getPath());
				int rotation = ImageUtils.getRotationBasedOnOrientation(imageFileUri.getPath());
				bitmap = ImageUtils.scaleBitmapToServer(bitmap, rotation);
				String encodedImage = ImageUtils.encodeTobase64(bitmap, Bitmap.CompressFormat.JPEG, 100, Base64.NO_WRAP);
				log.d("add photo length: " + encodedImage.length());
				json.put("photo", encodedImage);
			} else if (photoUrl != null) {
				json.put("photo_url", photoUrl);
			}

			// The last known location and address are sent as they are, with no new fix requested
			// here.
			Location location = LastLocationService.getLastKnownLocation();
			Address address = LastLocationService.getLastKnownAddress();
			JSONObject mobileGPS = LastLocationService.getLocationJSONObject(address, location);
			json.put("mobile_GPS", mobileGPS);

			String mac = Utils.getMACAddress(getApplicationContext());
			json.put("mobile_mac_address", mac);

			json.put("sample", sample);
			json.put("sample_dark", sampleDark);

			json.put("sample_white", settings.getWhiteReferenceSample());
			json.put("sample_white_dark", settings.getWhiteReferenceDarkSample());

			if (sampleGradient != null) {
				json.put("sample_gradient", sampleGradient);
				json.put("sample_white_gradient", settings.getWhiteReferenceSampleGradient());
			}

			json.put("i2s_tag_config", prefs.getDeviceI2STag());

			JSONArray attributes = new JSONArray();

			// Null, empty and "No Value" entries are never sent. An attribute whose id is not in
			// the collection's map is sent as its raw string.
			for (RecordAttributeModel attribute : recordModel.getAttributeModels().values()) {
				if (attribute.getValue() == null || "".equals(attribute.getValue()) || "No Value".equals(attribute.getValue())) {
					// value is empty, ignore..
					continue;
				}
				JSONObject a = new JSONObject();
				a.put("collection_attribute_id", attribute.getCollectionAttributeId());

				String value;
				CollectionAttributeModel collAttr = collection.getInternalAttributesMap().get(attribute.getCollectionAttributeId());
				value = attribute.getValue();

				if (collAttr == null) {
					a.put("value", value);
				} else if (collAttr.isBoolean()) {
					// if we know this is a boolean attribute, parse the value
					String stringValue = attribute.getValue();
					if (stringValue == null)
						continue;
					// The value is compared with the localized yes string, so any other text is
					// sent as false.
					boolean isYes = stringValue.equals(getString(R.string.boolean_yes));
					a.put("value", isYes);
				} else if (collAttr.isNumeric()) {
					// A numeric attribute whose text does not parse, as getValueAsDouble returns
					// null, is left out instead of failing the request; "12.5" would be sent as
					// 12.5.
					Double numValue = attribute.getValueAsDouble();
					if (numValue == null)
						continue; // value not valid to post to server..
					a.put("value", numValue);
				} else if (collAttr.isDate() || collAttr.isDatetime()) {
					a.put("value", value);
				} else {
					a.put("value", value);
				}

				attributes.put(a);
			}

			json.put("attributes", attributes);
			log.d("new record json:\n" + json);
			
			// Measures only the blocking API call, not the JSON building or the image encoding
			// above.
			serverTime = System.currentTimeMillis();

			if (isTestModel) {
				// A test started here begins a new set of scans: the state an earlier test left
				// is cleared, so "{}" is posted, and the test's queued scans then send the state
				// that this one returns.
				getPrefs().setTestMutliModelState(null);
				
				json.put("state_info", new JSONObject(getPrefs().getTestMutliModelState()).toString());
				
				response = new ServerAPI(ResearcherModelParser.getInstance()).testModelMany(getApplicationContext(), json);
			} else {
				response = new ServerAPI(ResearcherModelParser.getInstance()).newRecord(getApplicationContext(), recordModel.getCollectionId(), json);
			}
			
			serverTime = System.currentTimeMillis() - serverTime;
			
			// Kept in a field so the analytics event can carry the server's request id.
			xRequestId = response.getxRequestId();
			
			analyticsPrefs.setResultReceived(System.currentTimeMillis());

			// The order matters: an unauthorized response logs out before any error handling, and
			// only a response that passes all four checks counts as a success.
			if (response.isUnAuthorized()) {
				log.d("unauthorized");
				performLogout();
			} else if (response.isConnectionError()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetScreen(true);
						popup = ErrorUtils.showNoInternetError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), new View.OnClickListener() {

							@Override
							public void onClick(View v) {}
						});
					}
				});
			} else if (response.isError()) {
				final BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
				// A 422 response means the sample was rejected. Duplicate sample attributes end
				// the screen with RESULT_DUPLICATE_SAMPLE and no reset or popup; every other type
				// goes to showScanError.
				if (response.getCode() == 422) {
					log.d("scan error 422 - " + errorModel);
					
					analyticsPrefs.incSampleErrorNum();

					if (errorModel.getErrorType().equals("SampleAttributesAreNotUnique")) {
						setResult(C.RESULT_DUPLICATE_SAMPLE);
						finish();
					} else {
						// the error type tells which error state to show
						showScanError(errorModel);
					}
				} else {
					// general error:
					log.d("server error");

					// Non-422 errors count as upload errors, not sample errors, in the analytics
					// preferences.
					analyticsPrefs.incUploadErrorNum();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							resetScreen(true);
							popup = ErrorUtils.showServerError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, errorModel);
						}
					});
				}
			} else if (response.isFail()) {
				// Responses that fail without an error model are sent to Crashlytics as a
				// ServerApiException before the general popup.
				Crashlytics.logException(new ServerApiException(response));
				// general error:
				log.d("server error");

				analyticsPrefs.incUploadErrorNum();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetScreen(true);
						popup = ErrorUtils.showGeneralError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null);
					}
				});
			} else {
				if (isTestModel)
				{
					responseTestModel = (TestModelResultModel) response.getModel();
					log.d("response test model ok");
				}
				else
				{
					responseRecordModel = (RecordModel) response.getModel();
					log.d("response ok");
				}
				
				 // ok is set only in this branch, so handleAnalysisSuccess runs only after a typed
				 // model has been stored for the current mode.
				 ok = true;
			}

		} catch (Exception e) {
			log.e("failed to post analyze to server", e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetScreen(true);
					popup = ErrorUtils.showGeneralError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null);
				}
			});
		}

		if (ok) {
			handleAnalysisSuccess(json, response);
		} else {
			log.w("something went wrong");
		}
	}

	protected void performAnalyse() {
		performAnalyse(sample);
	}

	/**
	 * Called on the analysis thread after a successful response; test mode goes to the test result
	 * screen and other scans go to the record result screens.
	 */
	protected void handleAnalysisSuccess(JSONObject json, BaseServerResponse response) {
		if (isTestModel) {
			startTestModelActivity(json, response);
		} else {
			startResultActivity(json);
		}
	};

	/**
	 * SampleHighAmbient and InvalidScan each show their own error child and keep it by resetting
	 * with false; any other 422 type shows a server error popup and returns to the ready view. The
	 * analytics event is built last, after errorType has been set.
	 */
	private void showScanError(final BaseErrorModel errorModel) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if ("SampleHighAmbient".equals(errorModel.getErrorType())) {
					errorType = "high_ambient";
					
					analyticsPrefs.incHighSamples();
					
					switchDisplayView(STATE_ERROR_HIGH);
					resetScreen(false);
				} else if ("InvalidScan".equals(errorModel.getErrorType())) {
					errorType = "weak_intensity";
					
					analyticsPrefs.incWeakSamples();
					
					switchDisplayView(STATE_ERROR_INVALID_SCAN);
					resetScreen(false);
				} else {
					errorType = "network_connectivity";
					
					popup = ErrorUtils.showServerError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, errorModel);
					resetScreen(true);
				}
				
				if (isTestModel) {
					reportToAnalyticsTestModel();
				} else {
					reportToAnalyticsScanned();
				}
			}
		});
	}

	/**
	 * The sample count and the analytics event are updated before the activity check, so they are
	 * recorded even when no result screen opens.
	 */
	protected void startResultActivity(JSONObject json) {
		
		analyticsPrefs.incSampleNum();
		
		reportToAnalyticsScanned();
		
		if (!isActivityActive()) {
			log.w("dont show results - activity not activity");
			return;
		}

		responseRecordModel.setInternalCollectionName(recordModel.getInternalCollectionName());
		
		// The checkbox state is saved as the default for the next scan. Quick mode passes the
		// original record, renamed with the server's sample name, while the full results screen
		// gets the record the server returned.
		if (quick.isChecked()) {
			getPrefs().setQuickMode(true);
			recordModel.setSampleName(responseRecordModel.getSampleName());
			Intent intent = new Intent(ScanActivity.this, QuickScanActivity.class);
			intent.putExtra("batch.id", batchId);
			intent.putExtra("scan.id", responseRecordModel.getId());
			intent.putExtra("record.model", recordModel);
			intent.putExtra("collection.model", collection);
			intent.putExtra("auto.action", false);
			intent.putExtra("first.time", true);
			startActivity(intent);
			finish();
		} else {
			getPrefs().setQuickMode(false);
			Intent intent = new Intent(ScanActivity.this, ResultsActivity.class);
			intent.putExtra("collection.model", collection);
			intent.putExtra("batch.id", batchId);
			intent.putExtra("record.model", responseRecordModel);
			// as for the quick screen, the results screen shows the take-3 hint until the batch's
			// third scan
			intent.putExtra("first.time", true);
			startActivity(intent);
			finish();
		}
	}

	protected void startTestModelActivity(JSONObject json, BaseServerResponse response) {
		
		reportToAnalyticsTestModel();
		
		Intent intent = new Intent(getApplicationContext(), TestMultiModelActivity.class);
		// the test result carries no collection name, take it from the record
		responseTestModel.setInternalCollectionName(recordModel.getInternalCollectionName());
		
		// Saves the state the server returned so later scans in this test can send it.
		getPrefs().setTestMutliModelState(responseTestModel.getState());

		intent.putExtra("collection.model", collection);
		intent.putExtra("collection.models", collectionModels);
		intent.putExtra("record.model", responseTestModel);
		intent.putExtra("collection.model.id", recordModel.getCollectionId());
		startActivity(intent);
		finish();
	};

	/**
	 * Handles the device's own button. It is ignored while the screen is inactive or finishing,
	 * and closes any open popup before scanning.
	 */
	@Override
	public void onScioButton() {
		super.onScioButton();

		if (!isActivityActive() || isFinishing()) // no ui updated when activity
													// not active..
		{
			return;
		}

		dismissPopup();
		// avoid double pressess on the scan button:
		if (scanLock.tryLock()) {
			try {
				isScanFromAppBtn = false;
				doScan();
			} finally {
				scanLock.unlock();
			}
		}
	}

	/**
	 * The press time is stored before any checks, so it is updated even when the scan is then
	 * ignored. The isWorking check stops a second scan while one is running; resetScreen clears
	 * that flag.
	 */
	protected void doScan() {
		isAutoScio = false;

		// just for the scan timer, measuring scan round trip (scan btn -> answer
		// comes in)
		analyticsPrefs.setScannedPressed(System.currentTimeMillis());

		if (!hasBT()) {
			showNoBluetoothMessage();
			return;
		}

		if (!isConnected()) {
			isScanOnConnect = true;
			log.w("do scan ignore: not connected");
			return;
		}

		if (isWorking()) {
			log.d("do scan ignored: working");
			return;
		}

		performScan();
	}

	/**
	 * Used only by onScioButton; doScan and doScanFromAppButton do not take it.
	 */
	private Lock scanLock = new ReentrantLock();

	private void performScan() {

		// Calibration is checked again here, since it can become necessary between onCreate and
		// the scan; the screen is reset before calibration opens.
		if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
			log.d("calibration needed");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetScreen(true);
					showCalibrationNeeded();
				}
			});
			return;
		}

		// Arms a device timeout that onScioTimeout answers with showScioTimeout;
		// clearScioTimoutAll cancels it on success, on error or on reset.
		requestScioTimout(1);
		setWorking(true);
		showBlockContent(true, false);

		switchDisplayView(STATE_SCAN);
		spinnerAnimation.setEnterFadeDuration(500);
		spinnerAnimation.setExitFadeDuration(500);
		spinnerAnimation.start();
		processTextIndex = 0;

		scan();
	}

	/**
	 * Starts the status texts, stores the start times, then asks the device for a reading. UI work
	 * in the callbacks is posted with runOnUiThread, and onSuccess hands the server call to a new
	 * thread so the callback does not block on the network.
	 */
	protected void scan() {
		changeProcessText();

		analyticsPrefs.setBTSend(System.currentTimeMillis());
		scanTime = System.currentTimeMillis();

		getScioDevice().scan(new ScioDeviceScanHandler() {
			@Override
			public void onLightOff() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The stop-pointing hint and the ready sound mark when the light goes off;
						// resetScreen hides the hint again.
						viewById(R.id.stopPointing).setVisibility(View.VISIBLE);

						SoundUtils.getInstance().playResultReadySound(ScanActivity.this);
					}
				});
			}

			@Override
			public void onSuccess(ScioReading reading) {
				scanTime = System.currentTimeMillis() - scanTime;
				
				clearScioTimoutAll();

				analyticsPrefs.setBTReceived(System.currentTimeMillis());

				// These fields are filled before the thread starts, so performAnalyse() reads this
				// reading and not an older one.
				sampleDark = reading.getDarkSample();
				sample = reading.getSample();
				sampleDateTime = DateUtils.getNow();
				sampleGradient = reading.getSampleGradient();

				new Thread(new Runnable() {
					@Override
					public void run() {
						performAnalyse();
					}
				}).start();
			}

			@Override
			public void onNeedCalibrate() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startCalibrate();
						log.d("startCalibrate onNeedCalibrate " + isCalibrateNeeded());
					}
				});
			}
			// onError and onTimeout both clear the timers and return to the ready view through
			// showScioTimeout.
			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearScioTimoutAll();
						showScioTimeout();
					}
				});
			}

			@Override
			public void onTimeout() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearScioTimoutAll();
						showScioTimeout();
					}
				});
			}
		});
	}


	@Override
	public void onScioServicesDiscovered() {
		super.onScioServicesDiscovered();

		// The same check is made on connect and on service discovery; clearing the flag first
		// means only the earlier callback retries the scan.
		if (isScanOnConnect && isConnected()) {
			log.d("scan on connected true");
			isScanOnConnect = false;
			viewSwitcher.postDelayed(new Runnable() {
				@Override
				public void run() {
					doScan();
				}
			}, 0);
		}
	}

	@Override
	public void onScioConnected() {
		super.onScioConnected();

		if (isScanOnConnect && isConnected()) {
			log.d("scan on connected true");
			isScanOnConnect = false;
			viewSwitcher.postDelayed(new Runnable() {
				@Override
				public void run() {
					doScan();
				}
			}, 0);
		}
	}

	@Override
	protected boolean getIgnoreScioSampler() {
		return true;
	}

	/**
	 * Called from the analysis thread, so the logout is moved onto the UI thread.
	 */
	private void performLogout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.performLogout(getApplicationContext());
			}
		});
	}

	/**
	 * Reached when the timer armed in performScan expires, which resets the screen through the
	 * override above.
	 */
	@Override
	protected void onScioTimeout(int id) {
		super.onScioTimeout(id);
		showScioTimeout();
	}

	/**
	 * The event gets device, battery and timing values. Minutes since calibration: a reference
	 * taken 600000 ms ago gives 600000/1000/60 = 10. The BT and response durations use whatever
	 * timestamps the analytics preferences last stored, which can belong to an earlier scan when
	 * this one failed early.
	 */
	private void reportToAnalyticsScanned() {
		ScioDevicePreferences settings = new ScioDevicePreferences(this);
		BaseAnalyticsEvent event = new BaseAnalyticsEvent("Scanned");
		event.setValue("button", isScanFromAppBtn ? "app_button" : "device_button");
		long minutsSinceCal = (System.currentTimeMillis() - settings.getWhiteReferenceTimestamp()) / 1000 / 60;
		event.setValue("minutes_from_last_calibration", minutsSinceCal);
		event.setValue("number_of_samples_since_last_calibration", settings.getNumberOfScansSinceLastCalibration());

		if (getScioDevice() != null) {
			TemperatureResponseCommandHandler.DeviceTemperature temp = getScioDevice().getLastTemperature();
			if (temp != null) {
				event.setValue("temp_sample", "" + temp.getObjectTemperature());
				event.setValue("temp_temp_sensor", "" + temp.getChipTemperature());
				event.setValue("temp_aptina", Float.valueOf(temp.getAptinaTemperature()));
			}
		}
		event.setValue("battery_state_of_charge", SCiOBLeService.chargePercentCache);
		event.setValue("battery_health_percentage", SCiOBLeService.healthPercentCache);
		event.setValue("battery_state_of_health_status", SCiOBLeService.healthStatusCache);
		event.setValue("battery_charging_status", SCiOBLeService.chargingStatusCache);
		event.setValue("bt_milsec_duration", "" + (analyticsPrefs.getBTReceived() - analyticsPrefs.getBTSend()));
		long resTime = analyticsPrefs.getResultReceived() - analyticsPrefs.getScannedPressed();
		// The response time is added to the running total that onCreate resets to 0.
		analyticsPrefs.incResTime(resTime);
		event.setValue("response_time", "" + (resTime));
		event.setValue("scan_time", scanTime);
		event.setValue("server_time", serverTime);
		event.setValue("x_request_id", xRequestId);
		event.setValue("error_type", errorType);
		event.setValue("User ID", getPrefs().getUserID());
	}
	
	/**
	 * Builds the same fields as reportToAnalyticsScanned under the "TestModel" name, but does not
	 * add the response time to the running total.
	 */
	private void reportToAnalyticsTestModel() {
		ScioDevicePreferences settings = new ScioDevicePreferences(this);
		BaseAnalyticsEvent event = new BaseAnalyticsEvent("TestModel");
		event.setValue("button", isScanFromAppBtn ? "app_button" : "device_button");
		long minutsSinceCal = (System.currentTimeMillis() - settings.getWhiteReferenceTimestamp()) / 1000 / 60;
		event.setValue("minutes_from_last_calibration", minutsSinceCal);
		event.setValue("number_of_samples_since_last_calibration", settings.getNumberOfScansSinceLastCalibration());
		
		if (getScioDevice() != null) {
			TemperatureResponseCommandHandler.DeviceTemperature temp = getScioDevice().getLastTemperature();
			if (temp != null) {
				event.setValue("temp_sample", "" + temp.getObjectTemperature());
				event.setValue("temp_temp_sensor", "" + temp.getChipTemperature());
				event.setValue("temp_aptina", Float.valueOf(temp.getAptinaTemperature()));
			}
		}
		event.setValue("battery_state_of_charge", SCiOBLeService.chargePercentCache);
		event.setValue("battery_health_percentage", SCiOBLeService.healthPercentCache);
		event.setValue("battery_state_of_health_status", SCiOBLeService.healthStatusCache);
		event.setValue("battery_charging_status", SCiOBLeService.chargingStatusCache);
		event.setValue("bt_milsec_duration", "" + (analyticsPrefs.getBTReceived() - analyticsPrefs.getBTSend()));
		event.setValue("response_time", "" + (analyticsPrefs.getResultReceived() - analyticsPrefs.getScannedPressed()));
		event.setValue("scan_time", scanTime);
		event.setValue("server_time", serverTime);
		event.setValue("x_request_id", xRequestId);
		event.setValue("error_type", errorType);
		event.setValue("User ID", getPrefs().getUserID());
	}

	/**
	 * Shows the not-connected message only while a scan is running. The screen is reset in every
	 * case, through a posted message to the title bar view, so the reset runs later on the UI
	 * thread.
	 */
	@Override
	public void onScioDisconnected() {
		super.onScioDisconnected();

		if (isWorking()) {
			log.d("scio disconnected while working - cancel work");
			showScioNotConnectedMessage();
		} else {
			log.d("scio disconnected - not working");
		}

		getTitleBarView().post(new Runnable() {

			@Override
			public void run() {
				resetScreen(true);
			}
		});

	}
}
