package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;

/**
 * Public handle for one SCiO at a given address. Every call is delegated to the internal device,
 * and results reach the handlers rather than being returned.
 */
@ScioApi
public class ScioDevice {

    private ScioInternalDevice scioInternalDevice;

    @ScioApi
    public ScioDevice(Context context, String address) {

        this.scioInternalDevice = new ScioInternalDevice(context, address);
    }

    @ScioApi
    public String getAddress() {
        return this.scioInternalDevice.getAddress();
    }

    /**
     * Try to reconnect to SCiO with latest address.
     */
    @ScioApi
    public void reconnect() {
        this.scioInternalDevice.reconnect();
    }

    /**
     * Connect to SCiO.
     *
     * @param handler an interface with success/error callbacks.
     * @see ScioDeviceConnectHandler
     */
    @ScioApi
    public void connect(ScioDeviceConnectHandler handler) {
        this.scioInternalDevice.connect(handler);
    }

    /**
     * Check if the SCiO is connected.
     *
     * @return true if connected, otherwise false.
     */
    @ScioApi
    public boolean isConnected() {
        return this.scioInternalDevice.isConnected();
    }

    /**
     * Disconnect from SCiO without forcing.
     */
    @ScioApi
    public void disconnect() {
        // Same as disconnect(false).
        this.scioInternalDevice.disconnect(false);
    }

    /**
     * Disconnect from SCiO.
     *
     * @param force whether to force the disconnection.
     */
    @ScioApi
    public void disconnect(boolean force) {
        this.scioInternalDevice.disconnect(force);
    }

    /**
     * A callback that gets triggered when the user presses the button on SCiO
     *
     * @param callback the callback to invoke.
     * @see ScioDeviceCallback
     */
    @ScioApi
    public void setButtonPressedCallback(ScioDeviceCallback callback) {
        this.scioInternalDevice.setButtonPressedCallback(callback);
    }

    /**
     * Set a callback for when the SCiO disconnects
     * @param callback the callback to invoke.
     * @see ScioDeviceCallback
     */
    @ScioApi
    public void setScioDisconnectCallback(ScioDeviceCallback callback) {
        this.scioInternalDevice.setScioDisconnectCallback(callback);
    }

    /**
     * Start a scan on SCiO and return the reading objects
     *
     * @param handler an interface with success/error callbacks.
     * @see ScioDeviceScanHandler
     */
    @ScioApi
    public void scan(ScioDeviceScanHandler handler) {
        this.scioInternalDevice.scan(handler);
    }

    /**
     * Calibrates the device; the outcome is delivered to the handler.
     */
    @ScioApi
    public void calibrate(ScioDeviceCalibrateHandler handler) {
        this.scioInternalDevice.calibrate(handler);
    }

    /**
     * Rename the SCiO to given name.
     * @param newName a new name for SCiO
     * @param handler an interface with success/error callbacks.
     * @see ScioDeviceCallbackHandler
     */
    @ScioApi
    public void renameDevice(final String newName, ScioDeviceCallbackHandler handler) {
        // The name is passed on unchanged; any check on it happens in the internal device.
        this.scioInternalDevice.renameDevice(newName, handler);
    }

    @ScioApi
    public boolean isCalibrationNeeded() {
        // Every status other than NO_NEED counts as needing calibration, so any other status value
        // reports true.
        return this.scioInternalDevice.isCalibrationNeeded() != CalibrateStatus.NO_NEED;
    }

    @ScioApi
    public String getId() {
        return this.scioInternalDevice.getId();
    }

    @ScioApi
    public void readBattery(ScioDeviceBatteryHandler handler) {
        // The battery reading is not returned here; it arrives through the handler.
        this.scioInternalDevice.readBattery(handler);
    }
}
