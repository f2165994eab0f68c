/*
 * Restarts the device's Bluetooth adapter and stops the SCiO BLE service, then closes the screen
 * once both have happened. onCreate destroys the service, and onStart turns the adapter off. A
 * receiver turns the adapter back on when it reports OFF and marks the restart when it reports ON.
 * Meanwhile a polling loop keeps destroying the service until it stops running or the retries run
 * out. Both paths call nextActivity, which finishes only when both flags are set, so whichever
 * path completes second closes the activity.
 */
package com.jalvotec.researcher.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.researcher.R;

public class ResetBluetoothActivity extends BaseActivity {

    private static final Logger log = Logger.getLogger(ResetBluetoothActivity.class);

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("on receive");
            // A missing extra yields -1, which matches none of the states handled below and is
            // only logged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            handleBluetoothSupportChanged(state);
        }
    };

    private IntentFilter bluetoothAdapterChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    /**
     * Retry budget for the service poll: at 500 ms per retry, 12 retries wait about 6 seconds
     * before the service is treated as down anyway.
     */
    private int serviceIsDownTestCounter = 12;
    private boolean serviceDown = false;
    private boolean bluetoothRestated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_bluetooth);
        getTitleBarView().showHamburger(false);

        serviceIsDownTestCounter = 12;
        SCiOBLeService.destroy(this);
    }

    private void continueWhenServiceIsDown() {
        log.d("cont when service is down");

        // When the counter reaches zero the else branch runs too, so a service that never stops
        // still lets the flow continue.
        if (serviceIsDownTestCounter > 0 && AppUtils.isAppServiceRunning(this, SCiOBLeService.class)) {
            serviceIsDownTestCounter--;
            serviceDown = false;
            log.d("continue when service is down - service is up, counter: " + serviceIsDownTestCounter);
            SCiOBLeService.destroy(this);

            getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    continueWhenServiceIsDown();
                }
            }, 500);
        } else {
            serviceDown = true;
            log.d("continue when service is down - service is down, counter: " + serviceIsDownTestCounter);
            nextActivity();
        }
    }

    private void handleBluetoothSupportChanged(int state) {
        log.d("handle bluetooth support change state: " + state);

        if (state == BluetoothAdapter.STATE_TURNING_ON) {
            log.d("turning on bluetooth");
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            log.d("turning off bluetooth");
        } else if (state == BluetoothAdapter.STATE_OFF) {
            log.d("enable bluetooth");
            // Reaching OFF is the midpoint of the restart: turning the adapter on here is what
            // later produces STATE_ON.
            BLEUtils.setBluetooth(true);
        } else if (state == BluetoothAdapter.STATE_ON) {
            log.d("bluetooth restarted");
            bluetoothRestated = true;
            nextActivity();
        }
    }

    private boolean canContinue() {
        log.d("can continue bluetoothrestarted, servicedown: " + bluetoothRestated + ", " + serviceDown);
        return bluetoothRestated && serviceDown;
    }

    private void nextActivity() {
        if (!canContinue()) {
            log.d("next activity - ignored - can't continue");
            return;
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before the adapter is switched off so the OFF and ON broadcasts that follow
        // are caught.
        registerReceiver(bluetoothReceiver, bluetoothAdapterChanged);

        if (BLEUtils.isSupported(this) == BLEUtils.SupportStatus.ALL_GOOD) {
            log.d("disable bluetooth");
            BLEUtils.setBluetooth(false);
        } else {
            // Without a usable BLE adapter no ON broadcast is expected, so the restart flag is set
            // directly and only the service check gates finishing.
            bluetoothRestated = true; // make sure we pass this state
        }
        continueWhenServiceIsDown();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(bluetoothReceiver);
        super.onStop();
    }


}
