package com.jalvotec.researcher.adapters;

import android.bluetooth.BluetoothDevice;

/**
 * A SCiO found by a BLE search, as listed by LeDevicesListAdapter: the Bluetooth device, its
 * address, the last signal strength and when it was last seen.
 */
public class SCiOBluetoothDevice {

    /**
     * Null until set. The name then reads as null.
     */
    private BluetoothDevice device;
    /**
     * Kept apart from the device, so it can be set and read before any device is set.
     */
    private String address;
    private int rssi;
    /**
     * A new entry counts as seen now; repeat sightings move this forward.
     */
    private long discoveredOn = System.currentTimeMillis();

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The advertised name of the device, or null before a device is set.
     */
    public String getName() {
        return device == null ? null : device.getName();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public long getDiscoveredOn() {
        return discoveredOn;
    }

    /**
     * Set on each repeat sighting.
     */
    public void setDiscoveredOn(long discoveredOn) {
        this.discoveredOn = discoveredOn;
    }
}
