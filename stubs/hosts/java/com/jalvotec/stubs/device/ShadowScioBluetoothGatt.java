/*
 * Part of the stand-in for the SCiO BLE spectrometer (see ScioDeviceStandIn): a Robolectric shadow
 * of android.bluetooth.BluetoothGatt, named in src/test/resources/robolectric.properties. It keeps
 * everything Robolectric's ShadowBluetoothGatt does and adds what a real link does there and the
 * built-in shadow does not: a write to a connected device reaches the device (which answers with
 * notifications), notifications are delivered only for the characteristics the app enabled them
 * on (by characteristic, as a phone's stack does, not by object), and the device learns when the
 * app disconnects or closes its client.
 */
package com.jalvotec.stubs.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowScioBluetoothGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private final Set<UUID> notifying = new HashSet<>();
    private final Set<UUID> notifiable = new HashSet<>();

    /** A write on a dropped link fails, as on a phone; otherwise it completes and the device reads it. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isConnected()) {
            return false;
        }
        boolean written = super.writeCharacteristic(characteristic);
        ScioDeviceStandIn device = ScioDeviceStandIn.at(gatt.getDevice().getAddress());
        if (written && device != null) {
            device.onWrite(gatt, characteristic.getUuid(), characteristic.getValue());
        }
        return written;
    }

    /**
     * A phone's stack registers a notification by the characteristic's handle, so a characteristic
     * object the app kept from an earlier connection to the same device works as well.
     */
    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean allowed = !isClosed() && (super.setCharacteristicNotification(characteristic, enable)
                || notifiable.contains(characteristic.getUuid()));
        if (allowed && enable) {
            notifying.add(characteristic.getUuid());
        } else if (allowed) {
            notifying.remove(characteristic.getUuid());
        }
        return allowed;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        clientGone();
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        clientGone();
    }

    @Override
    public void allowCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        super.allowCharacteristicNotification(characteristic);
        notifiable.add(characteristic.getUuid());
    }

    boolean isNotifying(UUID characteristic) {
        return notifying.contains(characteristic);
    }

    private void clientGone() {
        ScioDeviceStandIn device = ScioDeviceStandIn.at(gatt.getDevice().getAddress());
        if (device != null) {
            device.onClientGone(gatt);
        }
    }

    /** Robolectric calls this after each test: the devices of one test do not outlive it. */
    @Resetter
    public static void reset() {
        ScioDeviceStandIn.forgetAll();
        // The app's process ends with each test, and with it the Bluetooth event receivers that
        // its SDK objects registered with the support library's process-wide broadcast manager.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
