/*
 * Shows device settings for the SCiO: a battery gauge plus buttons for connection, Bluetooth
 * reset, power saver, external light, rename and calibration. clickHandler dispatches by view id,
 * and most actions start another activity and finish this one. The connect button chooses between
 * device discovery, a waiting-for-device popup and a connected-status popup, based on the saved
 * device name and a cached value in the service. While connected, a self-reposting Handler loop
 * refreshes the battery view from the service's static caches. onPause and onScioDisconnected
 * cancel that loop and stop battery sampling.
 */
package com.jalvotec.researcher.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.common.model.RolloutConfigModel;
import com.jalvotec.common.widgets.BatteryLevelView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.popups.WaitingForScioPopup;
import com.jalvotec.researcher.utils.Utils;

public class ScioSettingsActivity extends BaseScioAwareActivity {

	private BatteryLevelView batteryLevelView;
	/**
	 * Created in onCreate, so it posts to that thread; its queued callbacks are what keep the
	 * battery loop alive, and removing them ends polling.
	 */
	private Handler updateBatteryHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scio_settings);
		batteryLevelView = (BatteryLevelView) viewById(R.id.battery);
        updateBatteryHandler = new Handler();
        	// The external light option is offered only with the rollout flag; hidden, it keeps its
        	// space in the layout, because INVISIBLE is used rather than GONE.
        	if (!rolloutConfig.get(RolloutConfigModel.ENABLE_EXTERNAL_LIGHT, false))
        	viewById(R.id.externalLightWrapper).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void clickHandler(View v) {
		// Ids not handled here are passed to the base class handler.
		switch (v.getId()) {
		case R.id.btnConnection:
			performConnect();
			break;
		case R.id.btnResetBT:
			performResetBluetooth();
			break;
		case R.id.btnPowerSaver:
			performSetScioTimeout();
			break;
		case R.id.btnExternalLight:
			performSetExternalLightMode();
			break;
		case R.id.btnRename:
			performRenameScio();
			break;
		case R.id.calibrate:
			performCalibrate();
			break;
		default:
			super.clickHandler(v);
			break;
		}
	}

	/**
	 * Like the other screen launchers in this class, it finishes itself, so this settings screen
	 * is not left on the back stack.
	 */
	private void performCalibrate() {
		startActivity(new Intent(this, CalibrateActivity.class));
		finish();
	}

	protected boolean hasLocationPermission() {
		// Either a fine or a coarse location grant is enough to return true.
		return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	private void performConnect() {
		if (!hasBT()) {
			// Without Bluetooth, the message's button listener does nothing, so the user stays on
			// this screen.
			Utils.showNoBluetoothMessage(getActivity(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// do nothing
				}
			});
		} else {
			// do we have saved SCiO device name?
			if (getPrefs().getBTDeviceName() == null) {
				// NO -> open device discovery dialog
				openDeviceDiscovery();
			} else {
				// YES -> is SCiO On now and connected?
				if (SCiOBLeService.remoteRssiCache == -1000) {
					// NO -> connect dialog
					openConnectDialog();
				} else {
					// YES -> SCiO status dialog
					openScioStatDialog();
				}
			}
		}
	}

	/**
	 * Reached from the connect button when no device name is saved, and from the alternative
	 * button of both popups below; every path to discovery finishes this screen.
	 */
	private void openDeviceDiscovery() {
		Intent intent = new Intent(getActivity(), SelectDeviceActivity.class);
		intent.putExtra("from.inapp", true);
		getActivity().startActivityForResult(intent, C.REQ_SELECT_DEVICE);
		finish();
	}

	private void openConnectDialog() {
		final WaitingForScioPopup popup = new WaitingForScioPopup(getActivity(), getActivity().getRootView());
		// The alternative button lets the user pick a different device instead of waiting for the
		// saved one.
		popup.setAlternativeButton(R.string.error_device_sleep_not_connected_button_replace, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDeviceDiscovery();
			}
		});
		popup.show();
	}

	private void openScioStatDialog() {
		String message = getActivity().getString(R.string.device_connected_message, getPrefs().getBTDeviceName());
		final MessagePopup popup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getActivity().getRootView());
		// Cancel gets the shared empty listener and OK gets null, so only the alternative button
		// has an action of its own, opening device discovery.
		popup.setTitle(R.string.device_connected_title).setMessage(message).setCancelOnClick(MessagePopup.ONCLICK_EMPTY).setOkOnClick(null).setAlternativeButton(R.string.error_device_sleep_not_connected_button_replace, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDeviceDiscovery();
			}
		});
		popup.show();
	}

	private void performRenameScio() {
		Intent intent = new Intent(this, RenameDeviceActivity.class);
		getActivity().startActivity(intent);
		finish();
	}

	private void performSetScioTimeout() {
		Intent intent = new Intent(this, PowerSaverActivity.class);
		getActivity().startActivity(intent);
		finish();
	}

	private void performSetExternalLightMode() {
		Intent intent = new Intent(this, ExternalLightSettingsActivity.class);
		getActivity().startActivity(intent);
		finish();
		
	}

	private void performResetBluetooth() {
		Intent intent = new Intent(this, ResetBluetoothActivity.class);
		getActivity().startActivity(intent);
		finish();
	}

	@Override
	public void onScioConnected() {
		super.onScioConnected();
		
		// now we ask for the battery stats
		sampleScioBattery(C.START_SAMPLING_BATTERY);
		
		updateBatteryHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateBattery();
			}
		}, 500);
	}

	@Override
	public void onScioDisconnected() {
		sampleScioBattery(C.STOP_SAMPLING_BATTERY);
		// -1 with a null battery are the same values updateBattery uses when not connected.
		batteryLevelView.updateView(-1, null);
		// Passing null removes every pending callback on this handler, which breaks the
		// self-reposting refresh chain.
		updateBatteryHandler.removeCallbacksAndMessages(null);
		super.onScioDisconnected();
	}
	
	@Override
	protected void onPause() {
		sampleScioBattery(C.STOP_SAMPLING_BATTERY);
		// In this class only onScioConnected posts the loop again, so polling stays stopped until
		// the next connection.
		updateBatteryHandler.removeCallbacksAndMessages(null);
		super.onPause();
	};
	
	private void updateBattery() {
		if (isConnected()) {
			// Reads the service's static cached fields rather than querying the device, together
			// with the saved firmware version.
			ScioInternalBattery battery = new ScioInternalBattery(SCiOBLeService.chargePercentCache, SCiOBLeService.healthPercentCache, SCiOBLeService.healthStatusCache, SCiOBLeService.chargingStatusCache, SCiOBLeService.voltageCache);
			batteryLevelView.updateView(getPrefs().getDeviceFWVersion(), battery);
		} else {
			batteryLevelView.updateView( -1, (ScioInternalBattery) null);
		}
		// Reposts even when disconnected, so the loop runs until onPause or onScioDisconnected
		// clears the handler.
		updateBatteryHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateBattery();
			}
		}, 2000); 
	}
	
	
}
