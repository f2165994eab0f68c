/*
 * Runs the device calibration screen. An idle explanation view waits until the user taps the
 * calibrate button or presses the device button, or the launching intent asks for auto action 2.
 * Once Bluetooth and the device connection check out, the screen switches to a progress view and
 * runs a LED reset followed by an internal or external-light calibration. Device callbacks arrive
 * off the UI thread and are passed back with runOnUiThread. A successful calibration is first
 * stored as unverified, then either validated against the server with the last white reference or
 * accepted directly. Acceptance plays a sound, sets RESULT_OK and finishes; failures wipe stored
 * calibration data, reset the view and re-arm the device.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.model.DeviceCalibrationModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.BasePopupWindow;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.SoundUtils;

public class CalibrateActivity extends BaseScioAwareActivity {
	
	private static final Logger log = Logger.getLogger(CalibrateActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

	/**
	 * Rollout key read in calibrate(): whether it is present, and its value, decide if a new
	 * calibration is sent to the server for validation.
	 */
	private static final String CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY = "calibration_validation";

	private ViewSwitcher viewSwitcher;
	private View imgScioCore;
	private ImageView imgSpinner;
	
	/**
	 * The single error or result popup currently tracked, so dismissPopups can close it on pause
	 * or when a new attempt starts.
	 */
	private BasePopupWindow popup;
	private MessagePopup timeoutPopup;
	
	private TextView txtProcessText;
	
	private Animation updownAnimation;
	private AnimationDrawable spinnerAnimation;
	
	private boolean working = false;
	/**
	 * Set when the device disconnects mid-calibration and cleared again by resetView.
	 */
	private boolean cancelCommands = false;
	
	/**
	 * Reported in analytics as device_button versus app_button; once set by onScioButton it stays
	 * true for the rest of this activity.
	 */
	private boolean analyticsDeviceButton = false;
	private String analyticsFromScreen = "";
	
	// when requested by the caller, calibration starts automatically on start
	private boolean autoCalibrate = false;

	/**
	 * Chooses externalLightCalibrate over calibrate, and also makes a flagged calibration skip
	 * server validation.
	 */
	private boolean isExternalLight = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibrate);

		getTitleBarView().showCalibrate(false).showNoScio(false);

		Intent intent = getIntent();
		analyticsFromScreen = intent.getStringExtra("analytics.from.screen");
		// Only an auto.action of 2 starts calibration on its own; a missing extra defaults to -1,
		// so autoCalibrate is false.
		autoCalibrate = intent.getIntExtra("auto.action", -1) == 2;
		
		txtProcessText = (TextView) viewById(R.id.txtProcessText);
		txtProcessText.setText(R.string.calibrate_calibrating);

		// initialize view
		viewSwitcher = (ViewSwitcher)viewById(R.id.viewSwitcher);
		// initialize view switching animation
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		// Child 0 is the idle view and child 1 the progress view; resetView and doCalibrate switch
		// between them with these slides.
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		viewSwitcher.setInAnimation(in);
		viewSwitcher.setOutAnimation(out);

		imgScioCore = viewById(R.id.scioCore);
		updownAnimation = AnimationUtils.loadAnimation(this, R.anim.calibrate_explain);
		imgScioCore.startAnimation(updownAnimation);
		imgSpinner = (ImageView) viewById(R.id.imgSpinner);
		// The spinner image's background must be an AnimationDrawable for this cast; frames
		// cross-fade over 500 ms.
		spinnerAnimation = (AnimationDrawable) imgSpinner.getBackground();
		spinnerAnimation.setExitFadeDuration(500);
		spinnerAnimation.setEnterFadeDuration(500);
		
		// auto calibration
		if (autoCalibrate) {
			log.d("auto scio requested");
			
			// Progress view is shown at once so the idle view never appears before the deferred
			// start.
			viewSwitcher.setDisplayedChild(1);
			
			// A zero delay still defers doCalibrate to a later message-loop pass, so onCreate
			// finishes first, including reading isExternalLight below.
			imgScioCore.postDelayed(new Runnable() {
				@Override
				public void run() {
					doCalibrate();
				}
			}, 0);
			
		}
		isExternalLight = rolloutConfig.get("use_external_light", false);
	}

	@Override
	protected void onPause() {
		// Only when no calibration is needed is the device's ready-for-white-reference state
		// cleared on leaving; otherwise it stays armed.
		if (isCalibrateNeeded() == CalibrateStatus.NO_NEED && getScioDevice() != null)
		{
			getScioDevice().clearReadyForWR();
		}
		super.onPause();
		dismissPopups();
	}

	@Override
	public void clickHandler(View v) {
		// The calibrate button returns without reaching the base handler; txtWhy and every other
		// id fall through to super.clickHandler.
		switch(v.getId()) {
		
		case R.id.btnCalibrate:
			doCalibrate();
			return;
		case R.id.txtWhy:
			showWhy();
			break;
		}
		super.clickHandler(v);
	}

	private void showWhy() {
		
		// Default text for any status not listed below, such as NO_NEED.
		int message = R.string.calibrate_status_you;
		switch (isCalibrateNeeded()) {
		case NEVER:
			message = R.string.calibrate_status_never;
			break;
		case TIME_THRESHOLD:
			message = R.string.calibrate_status_time;
			break;
		case TEMP_THRESHOLD:
			message = R.string.calibrate_status_temp;
			break;
		}
		
		showMessagePopup(R.string.why, message, null, null, false);
	}

	@Override
	public void onScioConnected() {
		super.onScioConnected();
		// Firmware below 144 gets no LED activation here: 143 returns early, 144 arms the device.
		if ((getScioDevice().getFirmwareVersion()) < 144)
		{
			return;
		}
		activateCalibrationLed();
	}

	private void activateCalibrationLed() {
		// Null check matters because error and reset paths call this after the device may be gone.
		if (getScioDevice() != null) {
			getScioDevice().readyForWR();
		}
	}

	@Override
	// if we press the scio button we need to provide using it for calibration
	public void onScioButton() {
		super.onScioButton();
		analyticsDeviceButton = true;
		// Closes any earlier error popup so the new attempt starts on a clear screen.
		dismissPopups();
		doCalibrate();
	}
	
	private void doCalibrate() {
		// Ignores repeated triggers, e.g. a device button press during an app-started calibration.
		if (isWorking())
			return;
		
		if (!hasBT()) {
			showNoBluetoothMessage();
			return;
		}
		
		// scio ?
		if (!isConnected()) {
			// message
			showScioNotConnectedMessage();
			return;
		}
		
		// Progress view and spinner are shown before the asynchronous device work begins.
		viewSwitcher.setDisplayedChild(1);
		spinnerAnimation.start();
		calibrate();
	}

	private void calibrate() {
		// Calibration only starts after the LED reset succeeds; errors and timeouts from either
		// stage go to the same handleError and handleTimeout.
		getScioDevice().resetLed(new ScioDeviceCallbackHandler() {
			@Override
			public void onSuccess() {
				ScioDeviceCalibrateHandler handler = new ScioDeviceCalibrateHandler() {
					@Override
					public void onSuccess() {
						// update preferences off the UI thread
						new Thread(new Runnable() {
							@Override
							public void run() {
								// the new calibration stays unverified until it is accepted
								getPrefs().setCalibrationVerified(false);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Key absent: accept. Key present, value true and internal
										// light: validate with the server. Value false or external
										// light: accept. The default of true only applies when
										// contains() has already passed.
										if (rolloutConfig != null && rolloutConfig.contains(CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY)) {
											if (!isExternalLight && rolloutConfig.get(CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY, true)) {
												// flag set to true -> validate the calibration with the server
												validateCalibration();
											}
											else {
												// flag set to false or external light -> accept new calibration as verified
												handleCalibrationCompleted();
											}
										}
										else {
											// no flag -> accept new calibration as verified
											handleCalibrationCompleted();
										}
									}
								});
							}
						}).start();
					}

					@Override
					public void onError() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleError(true);
							}
						});
					}

					@Override
					public void onTimeout() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleTimeout();
							}
						});
					}
				};
				// The same handler serves both calibration modes.
				if (isExternalLight) {
					getScioDevice().externalLightCalibrate(handler);
				}
				else {
					getScioDevice().calibrate(handler);
				}
			}

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleError(true);
					}
				});
			}

			@Override
			public void onTimeout() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleTimeout();
					}
				});
			}
		});
	}

	private void handleTimeout() {
		// Clears pending device timeouts before the message; the view is not reset here.
		clearScioTimoutAll();
		showScioTimeout();
	}

	/**
	 * Resets the view, wipes stored calibration data and re-arms the device; each caller in this
	 * class passes true, so the popup is shown.
	 */
	private void handleError(boolean showErrorPopup) {
		resetView();
		cleanCalibrationData();
		activateCalibrationLed();
		if (showErrorPopup)
		{
			popup = ErrorUtils.showError(this, getString(R.string.calibrate_title),
					getString(R.string.error_generic_try_again));
		}
	}

	/**
	 * Returns to the idle view; each step only sets state, so repeated calls leave the same
	 * result.
	 */
	private void resetView() {
		cancelCommands = false;
		
		setWorking(false);
		clearScioTimoutAll();
		viewSwitcher.setDisplayedChild(0);
		activateCalibrationLed();
	}

	private void validateCalibration() {
		// Summary of actions:
		// Get last white reference
		// Send to backend
		// Receive response and process show error or mark calibrate as verified
		ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_calibrate_title)) {
			@Override
			protected BaseServerResponse doInBackground(Void... arg0) {
				// Returns null without contacting the server when the device or its last white
				// reference is missing.
				if (CalibrateActivity.this.getScioDevice() == null) {
					return null;
				}
				
				ScioInternalReading reading = CalibrateActivity.this.getScioDevice().getLastWhiteReference();
				if (reading == null)
					return null;

				ServerAPI api = new ServerAPI(ResearcherModelParser.getInstance());
				// Sends the device id, the reading's ISO-formatted timestamp, its sample, dark
				// sample and gradient, plus the device's image2spec tag.
				return api.validateCalibration(
						CalibrateActivity.this, 
						CalibrateActivity.this.getScioDevice().getId(),
						DateUtils.asISODate(reading.getTimestamp()),
						reading.getSample(),
						reading.getDarkSample(),
						reading.getSampleGradient(), 
						CalibrateActivity.this.getScioDevice().getImage2SpecTag()
				);
			}

			@Override
			protected void onSuccess(BaseServerResponse response) {
				// The response model is cast to DeviceCalibrationModel; an invalid result clears
				// the data and shows the failure popup.
				DeviceCalibrationModel calibrateModel = (DeviceCalibrationModel) response.getModel();
				if (calibrateModel.isValid())
				{
					handleCalibrationCompleted();
				}
				else
				{
					handleCalibrationError();
				}
			}

			@Override
			protected void onNotSuccess() {
				// On a failed request only the view is reset; the new calibration data stays
				// stored and marked unverified.
				resetView();
			};
			
			@Override
			protected void onPostExecute() {
				// If the task produced its own popup, older ones are dismissed and this one
				// becomes the tracked popup for later dismissal.
				BasePopupWindow resultPopup = getPopupWindow();
				if (resultPopup != null) {
					dismissPopups();
					CalibrateActivity.this.popup = resultPopup;
					return;
				}
			};
		});
	}

	private void cleanCalibrationData() {
		ScioDevicePreferences prefs = new ScioDevicePreferences(this);
		// Storing null clears the saved calibration data.
		prefs.storeCalibrationData(null);
	}

	private void dismissPopups() {
		// hide popups
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			// Each field is nulled after dismissal so a repeated call does nothing.
			popup = null;
		}
		if (timeoutPopup != null && timeoutPopup.isShowing()) {
			timeoutPopup.dismiss();
			timeoutPopup = null;
		}
	}

	private void handleCalibrationError() {
		// Data is cleared before the reset; unlike handleError, the popup names the failed
		// validation rather than a generic error.
		cleanCalibrationData();
		resetView();

		// report server response error
		MessagePopup msgPopup = new MessagePopup(this, MessagePopup.Type.ERROR, getBaseView());
		msgPopup.setTitle(R.string.calibration_failed_title);
		msgPopup.setMessage(R.string.calibration_failed_message);
		msgPopup.displayX();
		msgPopup.setOkOnClick(null);
		msgPopup.show();

		// Tracked so onPause or a device button press closes it.
		popup = msgPopup;
	}

	private void handleCalibrationCompleted() {
		// calibration verified either because server assured correct noise model
		// or because we set this value by default
		getPrefs().setCalibrationVerified(true);
		// A white reference is required because reportAnalytics reads its timestamp; without one
		// the error path runs.
		if (getScioDevice() == null || getScioDevice().getLastWhiteReference() == null) {
			handleError(true);
		} else {
			clearScioTimoutAll();
			onCalibrationCompleted();
		}
	}

	private void onCalibrationCompleted() {
		// play sound
		SoundUtils.getInstance().playCalibrationSuccessSound(this.getApplicationContext());

		setWorking(false);
		showLoading(false);
		// RESULT_OK tells the caller calibration succeeded; analytics are built before finish
		// closes the screen.
		setResult(RESULT_OK);
		reportAnalytics();
		finish();
	}

	private void reportAnalytics() {
		ScioDevicePreferences prefs = new ScioDevicePreferences(this);
		BaseAnalyticsEvent event = new BaseAnalyticsEvent("Calibrated");
		event.setValue("source", analyticsFromScreen);
		event.setValue("button", analyticsDeviceButton ? "device_button" : "app_button");
		// Integer division truncates: a gap of 150000 ms gives 150000 / 1000 / 60 = 2 minutes.
		event.setValue("minutes_from_last_calibration", (System.currentTimeMillis() - getScioDevice().getLastWhiteReference().getTimestamp()) / 1000 / 60);
		event.setValue("number_of_samples_since_last_calibration", prefs.getNumberOfScansSinceLastCalibration());
		event.setValue("battery_state_of_charge", SCiOBLeService.chargePercentCache);
		event.setValue("battery_health_percentage", SCiOBLeService.healthPercentCache);
		event.setValue("battery_state_of_health_status", SCiOBLeService.healthStatusCache);
		event.setValue("battery_charging_status", SCiOBLeService.chargingStatusCache);
		event.setValue("bt_connectivity_status", isConnected() ? "connected" : "not_connected");
		event.setValue("ble_RSSI", SCiOBLeService.remoteRssiCache + "");
	}

	@Override
	public void onScioDisconnected() {
		super.onScioDisconnected();
		
		if (isWorking()) {
			log.d("scio disconnected while working - cancel work");
			// Marks the interruption and tells the user; the view reset follows.
			cancelCommands = true;
			showScioNotConnectedMessage();
			// reset after called from here
			getTitleBarView().post(new Runnable() {
				@Override
				public void run() {
					resetView();
				}
			});
		} else { // just disconnected
			log.d("scio disconnected - not working");
		}
	}

	@Override
	protected void onScioTimeout(int requestId) {
		super.onScioTimeout(requestId);
		showScioTimeout();
	}
	
	@Override
	public void setupContextualSettings() {
		
		// scio settings
		ContextualSettingsItem renameItem = 
			new ContextualSettingsItem(R.drawable.settings_rename_scio,
			getString(R.string.contextual_settings_scio_settings), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CalibrateActivity.this, ScioSettingsActivity.class));
			}
		});
		
		
		getTitleBarView().addContexualSettingsItem(renameItem, true);
		getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);
		getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(this), false);
	}

}
