package com.jalvotec.researcher.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.DeviceAccessoriesModel;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.LeDevicesListAdapter;
import com.jalvotec.researcher.adapters.SCiOBluetoothDevice;
import com.jalvotec.researcher.factory.ScioDeviceFactory;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.services.BackgroundIntentService;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.utils.SoundUtils;
import com.jalvotec.researcher.widgets.ViewUtils;

/**
 * Lets the user pick a nearby SCiO over BLE and connect it. It saves the chosen device in prefs
 * and then hands the connection over to SCiOBLeService.
 */
public class SelectDeviceActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(SelectDeviceActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private WorkingView workingView;
    private View scioNotConnected;
    private View scioConnected;

    private Prefs prefs;

    // Stops scanning after 5 seconds.
    private static final long SCAN_PERIOD = 5 * 1000;
    private Handler handler;
    private boolean isScanning;
    private Runnable scanStopRunnable;

    private View availableDevices;
    private ListView list;

    private LeDevicesListAdapter leDeviceListAdapter;
    private BluetoothAdapter bluetoothAdapter;

    private IntentFilter bluetoothAdapterChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("on receive");
            handleBluetoothSupportChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
        }
    };

    private LinearLayout additionalTop;
    private ScioInternalDevice scioDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        setContentView(R.layout.activity_select_device);

        getTitleBarView().disableScioAwernessButton();

        // views for the connected / not connected states
        additionalTop = (LinearLayout) viewById(R.id.additionalTop);
        scioNotConnected = viewById(R.id.notConnected);
        scioConnected = viewById(R.id.connected);
        // to be able to connect with additional SCiO
        availableDevices = viewById(R.id.availableDevices);

        // show / hide according to connection status
        workingView = (WorkingView) viewById(R.id.workingView);
        workingView.reset(WorkingView.CycleColor.LIGHT);
        workingView.startAnimation();

        list = (ListView) viewById(R.id.list);
        // An empty header is added, which shifts every item position by one.
        list.addHeaderView(new View(this));
        leDeviceListAdapter = new LeDevicesListAdapter(this);

        getTitleBarView().showCalibrate(false)
                .setBackEnabled(true)
                .showNoScio(false)
                .showNoBat(false);

        prefs = getPrefs();

        list.setAdapter(leDeviceListAdapter);

        // clicking on one of the lists items will launch the connection to the device
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                log.d("item clicked");
                showLoading(true);
                // stop searching - we will disconnect anyway
                scanLeDevice(false, false);

                // subtracting one from the index to compensate for the header
                final SCiOBluetoothDevice scioBluetoothDevice = leDeviceListAdapter.getDevice(position - 1);
                if (scioBluetoothDevice == null) {
                    log.e("scio device null");
                    showErrorDeviceNotConnected();
                    return;
                }

                // Clicking the already saved device returns RESULT_OK without disconnecting or
                // reconnecting.
                if (scioBluetoothDevice.getAddress().equals(prefs.getBTDeviceAddress())) {
                    // same device clicked, nothing to be done
                    log.d("same device. nothing to do");
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                // peek scioTimeout so that the timer will start and then when the connection is made
                // we will update again to make sure we have the latest
                requestScioTimout(1);

                // need this to work
                setAutoReconnectEnabled(false);

                // disconnect the current device before connecting to the new one
                if (getScioDevice() != null) {
                    getScioDevice().disconnect(true);
                }

                // now we are ready to connect to the current device
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        continueWhenServiceIsDown(new Runnable() {
                            @Override
                            public void run() {
                                connectToScio(scioBluetoothDevice);
                            }
                        }, 50);
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (hasBT()) {
            ScioConnectionUtils.resetErrorView(this, additionalTop);

            // make sure gets bluetooth adapter
            bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
            updateUI();

            // Without location permission the error is shown, but the rest of the screen is still
            // set up.
            if (!checkLocationPermission()) {
                ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
            }
        } else {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, prefs.getBTDeviceName());
        }

    }

    protected boolean checkLocationPermission() {
        // Either fine or coarse location is enough for this check.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateUI() {
        // if we don't have a scio saved then no chance that we will be connected
        if (StringUtils.isEmpty(prefs.getBTDeviceAddress()) ||
                StringUtils.isEmpty(prefs.getBTDeviceName())) {

            // showing available devices
            showAvailableDevices();
        }

        String name = prefs.getBTDeviceName();
        if (!StringUtils.isEmpty(prefs.getBTDeviceAddress()) && !StringUtils.isEmpty(prefs.getBTDeviceName())) {
            ((TextView) viewById(R.id.scioNameConnected)).setText(name);
            ((TextView) viewById(R.id.scioNameNotConnected)).setText(name);
        }

        // With no saved name or address there is no device to show as connected or not connected,
        // so those views stay as they are.
        if (StringUtils.isEmpty(prefs.getBTDeviceAddress()) || StringUtils.isEmpty(prefs.getBTDeviceName())){
            return;
        }

        // The saved device is shown as connected, or the working animation runs while it is not.
        if (isConnected()) {
            scioConnected.setVisibility(View.VISIBLE);
            workingView.setVisibility(View.GONE);
            workingView.stopAnimation();
        } else {
            // saved scio is not connected
            scioNotConnected.setVisibility(View.VISIBLE);
            workingView.setVisibility(View.VISIBLE);
            workingView.startAnimation();
        }
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scioNotConnected.setVisibility(View.GONE);
                scioConnected.setVisibility(View.VISIBLE);

                workingView.setVisibility(View.GONE);

                // need to show these buttons again
                ViewUtils.setVisibility(
                        View.VISIBLE,
                        viewById(R.id.turnOff),
                        viewById(R.id.connectOtherConnected),
                        viewById(R.id.connectOtherNotConnected)
                );

                // if available devices was shown when connected then hide them
                availableDevices.setVisibility(View.GONE);

                // already connected, stop searching
                scanLeDevice(false, false);
            }
        });
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scioNotConnected.setVisibility(View.VISIBLE);
                scioConnected.setVisibility(View.GONE);

                workingView.setVisibility(View.VISIBLE);
                workingView.startAnimation();

                // need to show these buttons again
                ViewUtils.setVisibility(
                        View.VISIBLE,
                        viewById(R.id.turnOff),
                        viewById(R.id.connectOtherConnected),
                        viewById(R.id.connectOtherNotConnected)
                );

                // if available devices was shown when connected then hide them
                availableDevices.setVisibility(View.GONE);

                // stop searching so that we will be able to connect to the scio
                scanLeDevice(false, false);
            }
        });
    }


    private void connectToScio(final SCiOBluetoothDevice scioBluetoothDevice) {
        scioDevice = ScioDeviceFactory.getScioDevice(this, scioBluetoothDevice.getAddress());

        scioDevice.connect(new ScioDeviceConnectHandler() {

            @Override
            public void onConnected() {
                // handling successful connection
                handleSuccessfulConnection(scioBluetoothDevice);
            }

            @Override
            public void onConnectFailed() {
                showErrorDeviceNotConnected();
            }

            @Override
            public void onTimeout() {
                showErrorDeviceNotConnected();
            }
        });

    }

    private void handleSuccessfulConnection(SCiOBluetoothDevice device) {
        // Without a device ID nothing is written to prefs and the error is shown.
        if (StringUtils.isEmpty(scioDevice.getId())) {
            // don't have device ID
            showErrorDeviceNotConnected();
            return;
        }

        // since we are changing devices then I think we need to remove calibration information
        prefs.clearDeviceInfo();

        // need to clear may cached information just to be sure it won't affect our connection
        SCiOBLeService.clearDeviceInfoCache();

        // update calibration limits
        scioDevice.updateCalibrationLimits(prefs.getToken());

        prefs.setBTDevice(device.getName(), device.getAddress());

        // we are done - update prefs and close
        prefs.setSCiOId(scioDevice.getId());
        prefs.setDeviceI2STag(scioDevice.getImage2SpecTag());
        prefs.setDeviceBleId(scioDevice.getBleId());
        prefs.setDeviceFWVersion(scioDevice.getFirmwareVersion());

        prefs.setBTDevice(device.getName(), device.getAddress());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // now we disconnect and let the service connect
                scioDevice.disconnect();

                // played only on connect
                SoundUtils.getInstance().playDevicePairedSound(getApplicationContext());

                handleConnectionCompleted();
            }
        });

        // TODO: need to make sure this information is saved - unless communication with device was done then
        // it will not save the accessory serial number
        getDeviceSerial(scioDevice.getId());
        BackgroundIntentService.startActionCheckUpgrade(getApplicationContext(), scioDevice.getFirmwareFileVersions());

    }

    private void handleConnectionCompleted() {
        // The calibration status is read now, before the 1000 ms delay, so the decision reflects
        // the device state at connect time.
        final boolean isNeedToCalibrate = (scioDevice.isCalibrationNeeded() != CalibrateStatus.NO_NEED);
        // just wait for a bit before closing connect activity
        list.postDelayed(new Runnable() {
            public void run() {
                finish();

                if (isNeedToCalibrate) {
                    Intent intent = new Intent(SelectDeviceActivity.this, CalibrateActivity.class);
                    startActivity(intent);
                }
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(bluetoothReceiver, bluetoothAdapterChanged);
        // in case we already turned on bluetooth register by adapter changed
        // no event will occur so we won't be calling on receive so we need
        // to make sure we have adapter
        if (bluetoothAdapter == null && hasBT()) {
            bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.d("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with registerReceiver in onStart. The receiver is only active between onStart and
        // onStop.
        unregisterReceiver(bluetoothReceiver);

        // stop scan if didn't already stopped
        scanLeDevice(false, false);
        log.d("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
    }

    @Override
    public void onScioServicesDiscoveredFailed() {
        super.onScioServicesDiscoveredFailed();
        getTitleBarView().showNoScio(false);
    }

    @Override
    public void onScioServicesDiscovered() {
        super.onScioServicesDiscovered();
        getTitleBarView().showNoScio(false);
    }

    private void showAvailableDevices() {
        // showing the list
        availableDevices.setVisibility(View.VISIBLE);

        workingView.setVisibility(View.VISIBLE);
        workingView.startAnimation();

        // lets just wait for half a second before starting to search
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanLeDevice(true, true);
                showLoading(false);
            }
        }, 500);
    }

    @Override
    public void clickHandler(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.connectOtherConnected:
            case R.id.connectOtherNotConnected: {

                // need to hide the turn off & other connect buttons because if user repeatedly clicks on
                // another connect then we have problems. Hide it and we are good.
                ViewUtils.setVisibility(View.GONE,
                        viewById(R.id.turnOff),
                        viewById(R.id.connectOtherConnected),
                        viewById(R.id.connectOtherNotConnected));

                showAvailableDevices();
                break;
            }

            case R.id.reset_bluetooth: {
                performResetBluetooth();
                break;
            }

            case R.id.scioNotListed: {
                final Intent intent = new Intent(this, ScioNotListedActivity.class);
                startActivity(intent);
                break;
            }
            default: {
                super.clickHandler(v);
                break;
            }
        }
    }

    private void showErrorDeviceNotConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScioError(R.string.error_device_not_connected_message);
                showLoading(false);
            }
        });
    }

    private void continueWhenServiceIsDown(final Runnable runnable, final int numberOfRetries) {
        // The caller passes 50. Each pass requests destroy and retries after 1000 ms, counting
        // down to -1. So the runnable runs as soon as the service is down, or after about 51
        // seconds even if it is still up.
        if (AppUtils.isAppServiceRunning(this, SCiOBLeService.class) && numberOfRetries >= 0) {
            // still running, retry after delay
            log.d("continue when service is down - service is up. trying " + numberOfRetries + " more times.");
            // make sure it is destroyed!
            SCiOBLeService.destroy(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    continueWhenServiceIsDown(runnable, numberOfRetries -1);
                }
            }, 1000 /*delay*/);
        } else {
            // service is down run runnable
            log.d("continue when service is down - service is down");
            runnable.run();
        }
    }

    // scans for BLE devices; with isRestartScan a new scan starts whenever one ends
    private void scanLeDevice(final boolean enable, final boolean isRestartScan) {
        log.d("scanLeDevices enable: " + enable);
        if (bluetoothAdapter == null) {
            log.w("btnAdapter is null");
            return;
        }

        // to make sure only one scan at a time will be performed
        if (scanStopRunnable != null) {
            handler.removeCallbacks(scanStopRunnable);
            scanStopRunnable = null;
        }

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            scanStopRunnable = new Runnable() {
                @Override
                public void run() {
                    // isRestartScan is passed on, so with true the scan stops and restarts every
                    // SCAN_PERIOD (5000 ms) until it is stopped with false.
                    scanLeDevice(false, isRestartScan);
                }
            };
            handler.postDelayed(scanStopRunnable, SCAN_PERIOD);

            isScanning = true;

            bluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            // disable device scan
            isScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            // A restart happens only while the activity is active, so a backgrounded activity does
            // not keep the loop going.
            if (isRestartScan && isActivityActive()) {
                // if we stopped and restart scan set to true
                // then will start another scan
                scanLeDevice(true, isRestartScan);
            }
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // check if is SCiO
            final String name = "" + device.getName();

            // Only devices whose advertised name starts with "SCiO" are listed.
            if (!name.startsWith("SCiO")) {
                log.d("found device - not scio: " + name + ", " + device.getAddress());
                return;
            } else {
                log.d("found scio device: " + name + ", " + device.getAddress() + ", " + rssi);
            }

            // The scan callback may arrive off the UI thread; the adapter must be changed on the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // add the found device to the list
                    SCiOBluetoothDevice scioBluetoothDevice = new SCiOBluetoothDevice();
                    scioBluetoothDevice.setDevice(device);
                    scioBluetoothDevice.setAddress(device.getAddress());
                    scioBluetoothDevice.setRssi(rssi);
                    leDeviceListAdapter.addDevice(scioBluetoothDevice);
                    leDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private void showScioError(final int messageResId) {
        log.e("on scio timeout");

        // No popup is shown once the activity is no longer active.
        if (!isActivityActive()) {
            return;
        }

        MessagePopup popup = new MessagePopup(this, MessagePopup.Type.ERROR, getBaseView());
        popup.setTitle(R.string.error_title_scio_comm_error)
                .setMessage(messageResId);

        popup.show();

        // not working anymore
        setWorking(false);

        // stop loading
        showLoading(false);
    }

    private void handleBluetoothSupportChanged(int state) {
        log.d("handle bluetooth support change state: " + state);
        if (state == BluetoothAdapter.STATE_TURNING_ON) {
            log.d("turning on bluetooth");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScioConnectionUtils.resetErrorView(SelectDeviceActivity.this, additionalTop);
                    showLoading(false);
                }
            });

        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            log.d("turning off bluetooth");
        } else if (state == BluetoothAdapter.STATE_OFF) {
            log.d("enable bluetooth");

            scanLeDevice(false, false);
            // With a null adapter, scanLeDevice returns at once until STATE_ON sets the adapter
            // again.
            bluetoothAdapter = null;

            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, prefs.getBTDeviceName(), new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // by default we don't show loading, if we don't have bluetooth then we show loading
                            if (!hasBT()) {
                                showLoading(true);
                            }
                        }
                    });
                }
            });
        } else if (state == BluetoothAdapter.STATE_ON) {
            log.d("bluetooth restarted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScioConnectionUtils.resetErrorView(SelectDeviceActivity.this, additionalTop);
                    updateUI();
                    showLoading(false);
                }
            });
            // The adapter is fetched again after Bluetooth comes back, because the one from before
            // STATE_OFF was discarded.
            if (hasBT()) {
                // (re)start scan so we can connect device
                bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
                // Scanning restarts in the repeating mode so the device list refills.
                scanLeDevice(true, true);
            }
        }
    }

    private void performResetBluetooth() {
        // now we move to activity for reset bluetooth instructions
        Intent intent = new Intent(this, ResetBluetoothActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onScioTimeout(int timeout) {
        super.onScioTimeout(timeout);
        // we have timeout from service stop any attempt if we have any
        // attempt of our own
        if (scioDevice != null) {
            scioDevice.disconnect();
            scioDevice = null;
        }

        showScioTimeout();
    }

    private void getDeviceSerial(final String deviceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                BaseServerResponse response = serverAPI.getAccessoriesSerial(getApplicationContext(), deviceId);

                if (response.isSuccess()) {
                    DeviceAccessoriesModel model = (DeviceAccessoriesModel) response.getModel();

                    // if response empty then don't clear existing data

                    if (!StringUtils.isEmpty(model.getCoverSerialNumber())) {
                        getPrefs().setAccessoriesCover(model.getCoverSerialNumber());
                    }

                    if (!StringUtils.isEmpty(model.getSolidHolderSerialNumber())) {
                        getPrefs().setAccessoriesSolidHolder((model.getSolidHolderSerialNumber()));
                    }

                    if (!StringUtils.isEmpty(model.getDeviceSerialNumber())) {
                        getPrefs().setConnectedDeviceSerialNumber(model.getDeviceSerialNumber());
                    }
                }
            }
        }).start();
    }
}
