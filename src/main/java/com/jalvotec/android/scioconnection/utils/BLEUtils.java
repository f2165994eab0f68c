/*
 * Static helpers that read the Android Bluetooth stack through a Context: a BLE feature check,
 * manager and adapter lookup, a staged support check and an on/off switch. Call isSupported before
 * setBluetooth, because only a result other than NO_BLE or NO_BLUETOOTH shows that a default
 * adapter exists.
 */
package com.jalvotec.android.scioconnection.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalvotec.android.ScioApi;

/**
 * Android BLE helper methods.
 */
@ScioApi
public class BLEUtils {

    /**
     * Results of isSupported, in the order its checks run.
     */
    public enum SupportStatus {
        ALL_GOOD, NO_BLE, NO_BLUETOOTH, BLUETOOTH_DISABLED;
    }

    @ScioApi
    public static boolean hasBLE(Context context) {

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @ScioApi
    public static BluetoothManager getBluetoothManager(Context context) {

        // Get a reference to the Bluetooth manager system service
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @ScioApi
    public static BluetoothAdapter getBluetoothAdapter(Context context) {

        return getBluetoothManager(context).getAdapter();
    }

    @ScioApi
    public static SupportStatus isSupported(Context context) {

        // The checks stop at the first failure, so a device without the BLE feature reports NO_BLE
        // whatever its adapter state.
        if (!hasBLE(context))
            return SupportStatus.NO_BLE;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return SupportStatus.NO_BLUETOOTH;

        if (!bluetoothAdapter.isEnabled()) {

            return SupportStatus.BLUETOOTH_DISABLED;
        }

        return SupportStatus.ALL_GOOD;
    }

    @ScioApi
    public static boolean setBluetooth(boolean enable) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        // The adapter is called only when the state must change, and a request for the current
        // state returns true at once.
        if (enable && !isEnabled) {

            return bluetoothAdapter.enable();
        } else if (!enable && isEnabled) {

            return bluetoothAdapter.disable();
        }

        return true;
    }
}
