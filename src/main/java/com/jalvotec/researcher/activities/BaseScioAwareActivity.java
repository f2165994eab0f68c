/*
 * Keeps one SCiO device connection for an activity: it creates the device from the saved Bluetooth
 * address and token, routes the device's callbacks to overridable hooks, and drops the connection
 * when the activity stops. Lifecycle order drives it: onCreate and onStart call
 * initializeScioServiceConnection; onResume starts a self-rescheduling toolbar loop on
 * handlerScioConnected that also triggers reconnects; onPause clears both loop handlers; and
 * onStop cancels request timeouts, unregisters the Bluetooth state receiver and disconnects.
 * Device events that touch views are wrapped in runOnUiThread or posted to the title bar view.
 * Subclasses add behaviour by overriding onScioButton, onScioTimeout, onScioNotConnected and
 * getIgnoreScioSampler, and guard their own device requests with requestScioTimout and
 * clearScioTimout, keyed by an int id.
 */
package com.jalvotec.researcher.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.analytics.LogglyProvider;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.factory.ScioDeviceFactory;
import com.jalvotec.researcher.popups.BasePopupWindow;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.popups.WaitingForScioPopup;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.utils.SoundUtils;
import com.jalvotec.researcher.utils.Utils;
import com.crashlytics.android.Crashlytics;

public class BaseScioAwareActivity extends BaseActivity {

    /**
     * Grace window after a device selection returns, measured from waitingForConnectionFrom,
     * during which updateToolbarConnection keeps the no-scio icon hidden.
     */
    private final static int WAITING_FOR_CONNECTION_TIMEOUT_IN_MILLISECONDS = 8000;
    /**
     * Grace window after the screen resumes, measured from getScreenResumeOn(), during which the
     * no-scio icon also stays hidden.
     */
    private final static int WAITING_FOR_SCREEN_LOADING_TIMEOUT_IN_MILLISECONDS = 2000;
    /**
     * Period between battery reads while the battery sampling loop runs.
     */
    private final static int SAMPLE_BATTERY_LOOP_IN_MILLISECONDS = 2000;
    /**
     * Period between runs of updateToolbarConnection.
     */
    private final static int UPDATE_TOOLBAR_CONNECTION_LOOP_IN_MILLISECONDS = 2000;
    private Logger log = Logger.getLogger(BaseScioAwareActivity.class.getSimpleName()).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private boolean isShowNoScio = true;
    /**
     * Time in milliseconds when a device selection last returned. At 0 the current time minus it
     * is far above 8000, so the grace window counts as expired.
     */
    private long waitingForConnectionFrom = 0;
    /**
     * True until the first onStart completes; a later onStart that finds a device takes the
     * reconnect branch instead of the plain connect branch.
     */
    private boolean isStarting = true;

    /**
     * The single device instance. Null means none was created or disconnect() dropped it;
     * initializeScioServiceConnection only builds a new one while this is null.
     */
    private ScioInternalDevice scioDevice;

    /**
     * Runs the battery sampling loop; onPause and stopSampleBattery remove everything queued on
     * it.
     */
    private android.os.Handler handlerScioSampler = new android.os.Handler();
    /**
     * Runs the updateToolbarConnection loop; onPause removes everything queued on it, so each
     * resume starts exactly one new chain.
     */
    private android.os.Handler handlerScioConnected = new android.os.Handler();
    private MessagePopup noScioMessagePopup;

    /**
     * Set on every successful connection and never cleared in this class; kept for subclasses.
     */
    protected boolean wasConnected = false;
    /**
     * When false, updateToolbarConnection still updates the icons but no longer calls reconnect().
     */
    private boolean isAutoReconnectEnabled = true;

    public void setAutoReconnectEnabled(boolean isAutoReconnectEnabled) {
        this.isAutoReconnectEnabled = isAutoReconnectEnabled;
    }

    /**
     * Both checks are needed: an instance can exist while its link is down, for example between
     * reconnect attempts.
     */
    protected boolean isConnected() {
        return this.scioDevice != null && this.scioDevice.isConnected();
    }

    public ScioInternalDevice getScioDevice() {
        return scioDevice;
    }

    /**
     * Without a device this reports NO_NEED, so the toolbar's calibrate flag is off when nothing
     * is connected.
     */
    protected CalibrateStatus isCalibrateNeeded() {
        if (getScioDevice() != null) {
            return getScioDevice().isCalibrationNeeded();

        }
        return CalibrateStatus.NO_NEED;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleBluetoothSupportChanged();
    }

    /**
     * If the stored calibration was never marked verified, its data is wiped and the flag is set.
     * Because the flag is set, the wipe happens only once for each unverified calibration, even
     * though onResume calls this on every resume.
     */
    private void verifyCalibration() {
        if (!getPrefs().isCalibrationVerified()) {
            LogglyProvider.d("calibration did not complete. clearing calibration data.");
            new ScioDevicePreferences(this).storeCalibrationData(null);
            getPrefs().setCalibrationVerified(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so the two calls stay paired across start
        // and stop cycles.
        registerReceiver(bluetoothReceiver, bluetoothAdapterChanged);

        // reconnect when the activity is started again after it was already started once
        if (scioDevice != null && !isStarting) {
            log.d("activity start - reconnect to gatt");
            scioDevice.disconnect();
            scioDevice.connect(scioDeviceConnectHandler);
            initializeScioServiceConnection();
        } else if (hasBT()) {
            log.d("not connected to scio - have bluetooth - will try to connect");
            initializeScioServiceConnection();
        }

        // After the first start, any later start with a live device goes through the reconnect
        // branch above.
        isStarting = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        verifyCalibration();

        // The icon is reset here; updateToolbarConnection right below decides its real state, and
        // it stays hidden during the 2000 ms screen-loading window.
        if(getTitleBarView() != null) {
            getTitleBarView().showNoScio(false);
        }

        updateToolbarAlertsDisplay();
        // Starts the toolbar loop, which reschedules itself every 2000 ms until onPause clears
        // handlerScioConnected.
        updateToolbarConnection();

        if(!getIgnoreScioSampler()) {
            // A single battery read, not a loop; it is skipped if the device is not connected or
            // the activity is working.
            runScioSampler();
        }

        // The hook runs only when Bluetooth is usable; without Bluetooth the missing connection is
        // expected.
        if ( ! isConnected() && hasBT() ) {
            onScioNotConnected();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending runnable, so neither loop fires while the activity is
        // paused.
        handlerScioSampler.removeCallbacksAndMessages(null);
        handlerScioConnected.removeCallbacksAndMessages(null);
        if(noScioMessagePopup != null && noScioMessagePopup.isShowing()) {
            noScioMessagePopup.dismiss();
            noScioMessagePopup = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending timeouts are cancelled first so onScioTimeout is not delivered after the
        // activity has stopped.
        clearScioTimoutAll();
        unregisterReceiver(bluetoothReceiver);

        // Nulls scioDevice, so the next onStart builds a fresh device through the hasBT branch.
        disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        log.d("on activity result");


        // Runs for every request code first; it returns early when a device exists or when the
        // saved address or the token is missing.
        initializeScioServiceConnection();

        if(requestCode == C.REQ_BLUETOOTH) {
            log.d("on activity result req bluetooth");
            handleBluetoothSupportChanged();
        } else if (requestCode == C.REQ_SELECT_DEVICE) {
            log.d("return from select device activity");
            // Either a successful selection or an already saved address starts the grace window.
            // For example, a return at t=100000 ms keeps the icon hidden on a loop run at t=105000
            // (5000 < 8000) and shows it at t=108000 if still not connected.
            if(hasTitleBar() && resultCode == RESULT_OK) {
                log.d("has title bar and result ok");
                getTitleBarView().showNoScio(false);
                waitingForConnectionFrom = System.currentTimeMillis();
            } else if(hasTitleBar() && getPrefs().getBTDeviceAddress() != null) {
                log.d("has title bar and already connected to device");
                getTitleBarView().showNoScio(false);
                waitingForConnectionFrom = System.currentTimeMillis();
            }
            ;
        } else {
            // Other request codes go to the parent activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts or stops the periodic battery sampling of the scio device.
     *
     * @param command -1 to start sampling, -2 to stop it
     */
    public void sampleScioBattery(final int command) {
        // Any other command value is ignored.
        if (command == C.STOP_SAMPLING_BATTERY) {
            stopSampleBattery();
        } else if(command == C.START_SAMPLING_BATTERY) {
            startSampleBattery();
        }
    }

    public void onScioConnected() {
        log.d("on scio connected");
        wasConnected = true;

        if(scioDevice != null) {
            // Reads the signal strength once, right after connecting.
            scioDevice.readRemoteRssi();
        }
        isShowNoScio = true;

        // Calibration limits are updated on the callback's thread, while handleAutoConnect moves
        // its work to a new thread.
        updateScioDeviceCalibrationLimits();
        handleAutoConnect();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTitleBarView().showNoScio(false).
                        showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED);

                updateToolbarAlertsDisplay();

                // Asks open popups to close through BasePopupWindow's broadcast, now that the
                // device is available.
                BasePopupWindow.broadcastDismiss(BaseScioAwareActivity.this, "scioconnected");

                if (noScioMessagePopup != null && noScioMessagePopup.isShowing()) {
                    noScioMessagePopup.dismiss();
                    noScioMessagePopup = null;
                }

            }
        });
    }

    private void updateScioDeviceCalibrationLimits() {
        if (getScioDevice() != null) {
            scioDevice.updateCalibrationLimits(getPrefs().getToken());
        }
    }

    /**
     * Copies the device's id, BLE id and image tag into prefs on a background thread. Empty values
     * are skipped, so a blank read never overwrites a value already stored.
     */
    private void handleAutoConnect() {
        final Prefs prefs = this.getPrefs();
        if (this.scioDevice != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String id = scioDevice.getId();
                    String bleId = scioDevice.getBleId();
                    String i2STag = scioDevice.getImage2SpecTag();
                    if (StringUtils.isEmpty(id) == false) {
                        prefs.setSCiOId(id);
                    }
                    if (StringUtils.isEmpty(bleId) == false) {
                        prefs.setDeviceBleId(bleId);
                    }
                    if (StringUtils.isEmpty(i2STag) == false) {
                        prefs.setDeviceI2STag(i2STag);
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * Both a failed connection and a connection timeout end here, through
     * scioDeviceConnectHandler.
     */
    public void onScioConnectFailed() {
        log.d("on scio connect failed");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTitleBarView().showNoScio(true).showNoBat(false);
            }
        });
    }

    public void onScioDisconnected() {
        log.d("on scio disconnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTitleBarView().showNoScio(true).showNoBat(false);
            }
        });
    }

    /**
     * Reached through the scioServiceDiscovered callback registered in
     * initializeScioServiceConnection.
     */
    public void onScioServicesDiscovered() {
        log.d("on scio service discovered");
        scioDevice.connectToScioButton(true);
    }

    public void onScioServicesDiscoveredFailed() {
        log.d("on scio service discovered failed");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTitleBarView().showNoScio(true).showNoBat(false);
            }
        });
    }

    // called when the button on the scio is pressed
    public void onScioButton() {
        log.d("on scio button pressed");
        // base operation does nothing - override to
        // add actions
    }

    /**
     * The BLE service is destroyed before the activity check, so the connection closes even when
     * no popup can be shown. In that case it returns null; otherwise it returns the popup so the
     * caller can keep it.
     */
    protected MessagePopup showScioTimeout() {
        log.e("on scio timeout");


        // close the connection
        SCiOBLeService.destroy(this);

        if (isActivityActive() == false) {
            return null;
        }

        SoundUtils.getInstance().playErrorSound(this);
        MessagePopup messagePopup = new MessagePopup(
                getActivity(), MessagePopup.Type.ERROR, getBaseView());
        messagePopup.
                setTitle(R.string.error_title_scio_comm_error).
                setMessage(R.string.error_scio_timeout);

        // The link text inside the message opens ResetBluetoothActivity.
        messagePopup.activateActionInMessage(getString(R.string.error_scio_timeout_link), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseScioAwareActivity.this, ResetBluetoothActivity.class));
            }
        });

        messagePopup.show();
        // Clears the working and loading states that a timed-out request would otherwise leave
        // set.
        setWorking(false);
        showLoading(false);
        return messagePopup;
    }

    protected boolean requestScioTimout(int requestId) {
        // Defaults the timeout to 30000 ms.
        return requestScioTimout(requestId, 30000L);
    }

    protected boolean requestScioTimout(int requestId, long millis) {
        // set up timeout
        log.d("request scio timeout for requestid: " + requestId);
        // Queues an empty message whose what is requestId; handlerScioTimeout turns it into
        // onScioTimeout(requestId). For example, requestScioTimout(7, 5000) calls onScioTimeout(7)
        // after 5 s unless clearScioTimout(7) runs first. Requesting the same id twice queues two
        // messages.
        return handlerScioTimeout.sendEmptyMessageDelayed(requestId, millis);
    }

    protected void clearScioTimout(int requestId) {
        log.d("clear scio timeout for requestid: " + requestId);
        // Removes every pending message for this id, including duplicates.
        handlerScioTimeout.removeMessages(requestId);

    }

    protected void clearScioTimoutAll() {

        log.d("clear scio timeout for all");
        handlerScioTimeout.removeCallbacksAndMessages(null);
    }


    /**
     * Hook for subclasses; it receives the id passed to requestScioTimout.
     */
    protected void onScioTimeout(int requestId) {
        // base implementation does nothing
        log.d("default on scio timeout for request id: " + requestId);
    }


    protected void disconnect() {
        if (this.scioDevice != null) {
            log.d("disconnect from scio service");
            scioDevice.disconnect();
            // Nulling the field lets a later initializeScioServiceConnection build a fresh device.
            this.scioDevice = null;
        }
    }

    protected boolean hasBT() {
        // Any support status other than ALL_GOOD counts as no Bluetooth.
        return BLEUtils.isSupported(this) == BLEUtils.SupportStatus.ALL_GOOD;
    }

    protected void updateCalibrationThresholds() {
        // Runs off the calling thread; any exception is reported to Crashlytics and not rethrown.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getScioDevice() != null) {
                        getScioDevice().updateCalibrationLimits(getPrefs().getToken());
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });
        thread.start();
    }

    /**
     * Handles a press of the scio button: forwards it to onScioButton on the UI thread
     * and builds the matching analytics event.
     */
    private final void onScioButtonPressed() {

        // The device callback's thread is not assumed, so the subclass hook is moved to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onScioButton();
            }
        });

        BaseAnalyticsEvent scioButtonEvent = new BaseAnalyticsEvent("Button Pressed");
        scioButtonEvent.setValue("short_click", getAnalyticsScreenName());
        scioButtonEvent.setValue("screen_name", getAnalyticsScreenName());
    }

    /**
     * Called from onCreate, from the Bluetooth state receiver and after the REQ_BLUETOOTH result;
     * it either connects or drops the device and shows the no-scio icon.
     */
    private void handleBluetoothSupportChanged() {
        log.d("handle bluetooth support change");
        if (hasBT()) {
            initializeScioServiceConnection();
        } else {

            // remove all subscriptions
            disconnect();

            if (hasTitleBar()) {
                getTitleBarView().showNoScio(true).showNoBat(false);
            }
        }
    }


    /**
     * Method that initialize the connection to scio device service.
     * If the device address was not saved in preferences - it stays unbounded.
     */
    private void initializeScioServiceConnection() {

        String deviceAddress = getPrefs().getBTDeviceAddress();

        // in case we already connected, there is no device address in prefs or no token - do nothing
        if (deviceAddress == null || scioDevice != null || !getPrefs().hasToken()) {
            log.d("initialize scio service connect - do nothing");
        } else {
            log.d("initialize scio service connect - bind");

            this.scioDevice = ScioDeviceFactory.getScioDevice(
                    BaseScioAwareActivity.this, deviceAddress);
            // All callbacks are attached before connect() so that no early event is missed.
            // Auto-connect on disconnect is turned off, so reconnection here comes only from the
            // reconnect() call in updateToolbarConnection.
            this.scioDevice.setButtonPressedCallback(scioButtonClicked);
            this.scioDevice.setScioDisconnectCallback(scioDisconnectedHandler);
            this.scioDevice.setScioServicesDiscoveredCallback(scioServiceDiscovered);
            this.scioDevice.setScioServicesDiscoveredFailedCallback(scioServiceDiscoverFailed);
            this.scioDevice.disableAutoConnectOnDisconnect();
            this.scioDevice.setDisableGradient(false);
            this.scioDevice.connect(scioDeviceConnectHandler);
        }
    }


    /**
     * These callback fields each forward to a method, so subclasses change behaviour by overriding
     * the method rather than the callback.
     */
    private ScioDeviceCallback scioButtonClicked = new ScioDeviceCallback() {
        @Override
        public void execute() {
            onScioButtonPressed();
        }
    };

    private ScioDeviceCallback scioServiceDiscovered = new ScioDeviceCallback() {
        @Override
        public void execute() {
            onScioServicesDiscovered();
        }
    };

    private ScioDeviceCallback scioServiceDiscoverFailed = new ScioDeviceCallback() {
        @Override
        public void execute() {
            onScioServicesDiscoveredFailed();
        }
    };

    private ScioDeviceCallback scioDisconnectedHandler = new ScioDeviceCallback() {
        @Override
        public void execute() {
            onScioDisconnected();
        }
    };

    /**
     * Success goes to onScioConnected; failure and timeout both go to onScioConnectFailed.
     */
    private ScioDeviceConnectHandler scioDeviceConnectHandler = new ScioDeviceConnectHandler() {
        @Override
        public void onConnected() {
            onScioConnected();
        }

        @Override
        public void onConnectFailed() {
            onScioConnectFailed();

        }

        @Override
        public void onTimeout() {
            onScioConnectFailed();
        }
    };

    /**
     * Success and error both refresh the battery icon on the UI thread; a timeout changes nothing.
     */
    private ScioInternalDeviceBatteryHandler scioInternalDeviceBatteryHandler = new ScioInternalDeviceBatteryHandler() {
        @Override
        public void onSuccess(ScioInternalBattery scioInternalBattery) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateToolbarAlertsDisplay();
                }
            });
        }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateToolbarAlertsDisplay();
                }
            });
        }

        @Override
        public void onTimeout() {

        }
    };


    /**
     * Bound to the thread that creates the activity; msg.what carries the request id passed to
     * requestScioTimout.
     */
    private Handler handlerScioTimeout = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            onScioTimeout(msg.what);
            return false;
        }
    });

    /**
     * Subclasses return true to skip the single battery read made on resume.
     */
    protected boolean getIgnoreScioSampler() {
        return false;
    }

    /**
     * Fires on every Bluetooth adapter state change and re-checks support, connecting or
     * disconnecting to match.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBluetoothSupportChanged();
        }
    };

    private IntentFilter bluetoothAdapterChanged = new IntentFilter(
            BluetoothAdapter.ACTION_STATE_CHANGED);


    private void updateToolbarAlertsDisplay() {
        // A charge of 0 or below leaves the icon as it is. Inside the posted runnable scioDevice
        // is checked again, because disconnect() may have nulled it before the runnable runs. For
        // example, 12 percent shows the low-battery icon and 40 percent hides it.
        if (isConnected() && hasTitleBar() && scioDevice.getScioInternalBattery().getChargePercent() > 0) {
            getTitleBarView().post(new Runnable() {
                @Override
                public void run() {
                    if (scioDevice != null) {
                        getTitleBarView().showNoBat(scioDevice.getScioInternalBattery().getChargePercent() < 15);
                    }
                }
            });
        }
    }

    /**
     * Hook for subclasses, called from onResume when Bluetooth works but no device is connected.
     */
    protected void onScioNotConnected() {
        // do nothing base activity impl.
    };

    /**
     * Updates the no-scio and battery icons of the toolbar, asks the device to reconnect
     * when needed and schedules the next update.
     */
    private void updateToolbarConnection() {

        final boolean isConnected = isConnected();
        // For example, if a selection returned 3000 ms ago, isWaitingForConnection is true and the
        // icon stays hidden. If the screen resumed 5000 ms ago and no selection is pending, all
        // three flags are false, so isNoScio is true and the battery icon is hidden too.
        final boolean isWaitingForConnection = (System.currentTimeMillis() - waitingForConnectionFrom) < WAITING_FOR_CONNECTION_TIMEOUT_IN_MILLISECONDS;
        final boolean isScreenLoading = ((System.currentTimeMillis() - getScreenResumeOn()) < WAITING_FOR_SCREEN_LOADING_TIMEOUT_IN_MILLISECONDS);
        final boolean isNoScio = !(isConnected ||
                isWaitingForConnection || isScreenLoading);

        if (getTitleBarView() != null) {
            getTitleBarView().showNoScio(isNoScio);

            if (isNoScio) {
                getTitleBarView().showNoBat(false);
            }
        }

        // Reconnect is requested only while the activity is active, Bluetooth works, the device is
        // not already waiting for a connection and auto-reconnect is enabled, so the 2000 ms loop
        // does not pile up attempts.
        if (!isConnected && isActivityActive() && this.scioDevice != null && hasBT() &&
                this.scioDevice.isWaitingForConnection() == false &&
                isAutoReconnectEnabled) {
            log.d("call to reconnect");
            this.scioDevice.reconnect();
        }

        // Reschedules on every run, with or without a device or title bar; only clearing
        // handlerScioConnected in onPause ends the chain.
        startUpdateToolbarConnectionLoop();
    }

    private void startUpdateToolbarConnectionLoop() {
        handlerScioConnected.postDelayed(new Runnable() {
            public void run() {
                updateToolbarConnection();
            }
        }, UPDATE_TOOLBAR_CONNECTION_LOOP_IN_MILLISECONDS);
    }

    private void runScioSampler() {
        // Skipped while the activity is working, so a battery read does not compete with a running
        // device operation.
        if (isConnected() && !isWorking()) {
            scioDevice.readBattery(scioInternalDeviceBatteryHandler);
        }
    }

    private void stopSampleBattery() {
        log.d("stop sample rssi");
        handlerScioSampler.removeCallbacksAndMessages(null);
    }

    private void startSampleBattery() {

        // The read is skipped when disconnected, but the loop below is rescheduled anyway, so
        // sampling resumes by itself after a reconnect.
        if (isConnected() && !isWorking() && scioDevice != null) {
            scioDevice.readBattery(scioInternalDeviceBatteryHandler);
        }
        startSampleBatteryLoop();
    }

    private void startSampleBatteryLoop() {
        // Reschedules every 2000 ms until stopSampleBattery or onPause clears handlerScioSampler.
        handlerScioSampler.postDelayed(new Runnable() {
            public void run() {
                startSampleBattery();
            }
        }, SAMPLE_BATTERY_LOOP_IN_MILLISECONDS);
    }


    protected void showNoBluetoothMessage() {
        Utils.showNoBluetoothMessage(getActivity());
        // Marks the first start as done, so a later onStart with a device takes the reconnect
        // branch.
        isStarting = false;
    }

    protected void showScioNotConnectedMessage( ) {

        if(isActivityActive() == true) {

            final Prefs prefs = getPrefs();

            // Without a saved address the user is offered device selection. Its result returns
            // through onActivityResult with REQ_SELECT_DEVICE, which starts the 8000 ms grace
            // window. With an address, a waiting popup is shown instead.
            if(prefs.getBTDeviceAddress() == null) {

                getTitleBarView().showNoScio(false);

                final String noDeviceMessage = getString(R.string.error_device_not_connected_message);
                showMessagePopup(false, getString(R.string.error_device_not_connected_title), noDeviceMessage,
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), SelectDeviceActivity.class);
                        intent.putExtra("from.inapp", true);
                        startActivityForResult(intent, C.REQ_SELECT_DEVICE);
                    }
                }, null, false);

            } else {
                new WaitingForScioPopup(getActivity(), getRootView()).show();
            }
        }
    };
}
