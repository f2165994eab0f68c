/*
 * Binds an Android component to SCiOBLeService and drives a BLE connection to one configured
 * device address. It also forwards connection events from an internal broadcast receiver to an
 * optional external listener. The address must be set before bind, which registers the internal
 * receiver and then starts and binds the service. If the service is already held, bind instead
 * reconnects directly. onServiceConnected stores the service, pushes the device info, and connects
 * unless the object is passive or the device is already connected. unbind unregisters the receiver
 * and drops the service reference, and every connect call passes the current auto-connect flag.
 */
package com.jalvotec.android.scioconnection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;

public class ScioServiceConnection implements ServiceConnection {

    /**
     * A static counter that numbers each instance's logger, so the first object logs as
     * "0:ScioServiceConnection" and the next as "1:ScioServiceConnection".
     */
    private static int INSTANCE;

    private Logger log = Logger.getLogger(INSTANCE++ + ":ScioServiceConnection");


    private SCiOBLeService scioService;
    private String scioDeviceAddress;
    private boolean hasPassive = false;
    private ScioGattUpdateReceiver.GattUpdateReceiver externalGattUpdateReceiver;
    /**
     * Stays null until setDeviceInfo is called, and whatever is held at connect time is handed to
     * the service.
     */
    private DeviceInfo deviceInfo;
    /**
     * Read on every connect call, so a change affects only later connect attempts, not one already
     * in progress.
     */
    private boolean hasAutoConnectOnDisconnect = true;


    /**
     * If the service is already bound, it gets the new info at once. Otherwise onServiceConnected
     * passes it on once the binding completes.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (scioService != null) {
            this.scioService.setDeviceInfo(deviceInfo);
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void disableAutoConnectOnDisconnect() {
        this.hasAutoConnectOnDisconnect = false;
    }

    public void enableAutoConnectOnDisconnect() {
        this.hasAutoConnectOnDisconnect = true;
    }

    public boolean isAutoConnectOnDisconnect() {
        return hasAutoConnectOnDisconnect;
    }


    public ScioServiceConnection() {
    }

    public ScioServiceConnection(String scioDeviceAddress) {
        this.scioDeviceAddress = scioDeviceAddress;
    }

    /**
     * Passive mode only stops onServiceConnected from connecting. bind still registers the
     * receiver and binds, and reconnect ignores this flag.
     */
    public void setPassiveMode(boolean passiveMode) {
        log.w("set passive mode");
        this.hasPassive = passiveMode;
    }

    public boolean isPassive() {
        return hasPassive;
    }

    public void setDeviceAddress(String scioDeviceAddress) {
        this.scioDeviceAddress = scioDeviceAddress;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        log.d("connected to scio service");
        // The cast works only if the binder is SCiOBLeService.LocalBinder, which is the case when
        // the service runs in the same process.
        scioService = ((SCiOBLeService.LocalBinder) service).getService();
        // Device info is set before any connect attempt or passive early return, so the service
        // holds it in every branch.
        scioService.setDeviceInfo(deviceInfo);

        if (isPassive()) {
            log.d("on service connected - passive mode - will not connect");
            return;
        }

        // When the device is already connected, both connected and services-discovered are
        // replayed to the external listener, so it sees the same sequence as after a fresh
        // connection.
        if (scioService.isScioConnected()) {
            log.d("on service connected - scio connected");
            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioConnected();
            }

            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioServicesDiscovered();
            }

            return;
        }

        // Automatically connects to the device upon successful start-up initialization.
        if (!scioService.initializeBluetoothAdapter()) {
            // Adapter failure is only logged. No failure callback reaches the external listener on
            // this path.
            log.e("on service connected - Unable to initialize Bluetooth");
        } else {

            // The connect result is not used here. Only a thrown exception is turned into
            // onScioConnectFailed.
            try {
                scioService.connect(scioDeviceAddress, hasAutoConnectOnDisconnect);
            } catch (Exception e) {
                if (externalGattUpdateReceiver != null) {
                    externalGattUpdateReceiver.onScioConnectFailed();
                }
            }

        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log.d("disconnected from scio service");
        scioService = null;
    }

    public SCiOBLeService getScioService() {
        return scioService;
    }

    public boolean isServiceAvailable() {
        return scioService != null;
    }

    /**
     * Throws if no address is set. When the service is already held, it skips binding and returns
     * connect's result, or false if connect throws. Otherwise it returns whether bindService
     * accepted the request.
     */
    public boolean bind(Context context) {

        log.d("bind request, is passive mode: " + isPassive());

        if (scioDeviceAddress == null) {
            throw new RuntimeException("scio device address must be set!");
        }

        ScioGattUpdateReceiver.registerReceiver(context, internalGattUpdateReceiver);
        if (scioService != null) {
            log.d("bind will not connect to service - service bounded");
            try {
                return scioService.connect(scioDeviceAddress, hasAutoConnectOnDisconnect);
            } catch (Exception e) {
                if (externalGattUpdateReceiver != null) {
                    externalGattUpdateReceiver.onScioConnectFailed();
                }
            }
            return false;
        }
        Intent gattServiceIntent = new Intent(context, SCiOBLeService.class);
        // Starting the service before binding keeps it alive as a started service after unbind,
        // under Android's service lifecycle.
        context.startService(gattServiceIntent);
        return context.bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) throws Exception {
        log.d("unbind request");
        ScioGattUpdateReceiver.unregisterReceiver(context, internalGattUpdateReceiver);
        // unbindService throws when this connection is not bound, which is why the method declares
        // Exception. A normal unbind does not trigger onServiceDisconnected, so the reference is
        // cleared here.
        context.unbindService(this);
        scioService = null;
    }

    /**
     * Reports false when no service is bound, without asking the service.
     */
    public boolean isWaitingForConnection() {
        return scioService != null ? scioService.isWaitingForConnection() : false;
    }

    /**
     * Checks in order for an address, a bound service and full BLE support, and stops with false
     * at the first one missing. connect runs only when the service does not report
     * isScioBTOnlyConnected.
     */
    public boolean reconnect() {
        log.d("reconnect requested");
        if (scioDeviceAddress == null) {
            log.d("can't reconnect, no device address");
            return false;
        }

        if (scioService == null) {
            log.d("service is null.");
            return false;
        }

        if (BLEUtils.isSupported(scioService) != BLEUtils.SupportStatus.ALL_GOOD) {
            log.d("reconnect request - bluetooth not supported");
            return false;
        }

        if (!scioService.isScioBTOnlyConnected()) {
            log.d("perform connect");
            try {
                scioService.connect(scioDeviceAddress, hasAutoConnectOnDisconnect);
            } catch (Exception e) {
                if (externalGattUpdateReceiver != null) {
                    externalGattUpdateReceiver.onScioConnectFailed();
                }
            }
        }

        return false;

    }

    /**
     * The internal forwarders read this field at each event, so setting or replacing it takes
     * effect from the next event onward.
     */
    public void setGattUpdateReceiver(ScioGattUpdateReceiver.GattUpdateReceiver externalGattUpdateReceiver) {
        this.externalGattUpdateReceiver = externalGattUpdateReceiver;
    }


    /**
     * Registered in bind and unregistered in unbind. Each callback forwards to the external
     * listener only when one is set, so events before setGattUpdateReceiver are dropped.
     */
    private ScioGattUpdateReceiver internalGattUpdateReceiver = new ScioGattUpdateReceiver(new ScioGattUpdateReceiver.GattUpdateReceiver() {
        @Override
        public void onScioConnected() {
            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioConnected();
            }
        }

        @Override
        public void onScioConnectFailed() {
            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioConnectFailed();
            }
        }

        @Override
        public void onScioDisconnected() {
            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioDisconnected();
            }
        }

        @Override
        public void onScioServicesDiscovered() {
            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioServicesDiscovered();
            }
        }

        @Override
        public void onScioServicesDiscoveredFailed() {
            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioServicesDiscoveredFailed();
            }
        }

        @Override
        public void onScioButtonPressed() {
            log.d("on scio button pressed");
            if (externalGattUpdateReceiver != null) {
                externalGattUpdateReceiver.onScioButtonPressed();
            }
        }
    });
}
