/*
 * Adapts a sensor reached through a hidden Android system service to the ScioInternalDevice
 * contract, so callers can scan and calibrate it like any other device. initService finds
 * android.hardware.ISCiO and its nested Stub by reflection, asks android.os.ServiceManager for the
 * binder, and caches the interface class and the proxy. Id, tag and sampling calls run initService
 * first and then invoke methods by name on that proxy. calibrate and scan each run on their own
 * thread: they size three buffers with getMessageSize, fill them with takeSample and Base64-encode
 * them into a ScioInternalReading. calibrate stores that reading in ScioDevicePreferences as the
 * white reference, while scan hands it to the caller once the calibration check passes.
 * Connection, Bluetooth and battery members answer with fixed values, REJECTED or empty bodies.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;

import java.lang.reflect.Method;

public class ScioPhoneInternalDevice extends ScioInternalDevice {
    /**
     * Address handed to the superclass constructor; getAddress below still returns null.
     */
    private static final String ADDRESS = "SCiOSensor";

    private static final String SENSOR = "sensor";
    private static final String ANDROID_OS_SERVICE_MANAGER = "android.os.ServiceManager";
    private static final String ANDROID_HARDWARE_ISCIO = "android.hardware.ISCiO";
    /**
     * Name under which ServiceManager.getService looks up the binder.
     */
    private static final String SCIO_SERVICE = "SCiO_service";
    private static final String GET_SERVICE = "getService";
    private static final String AS_INTERFACE = "asInterface";

    /**
     * Simple name of the class nested in ISCiO whose static asInterface wraps the raw binder.
     */
    private static final String STUB = "Stub";

    /**
     * Holds the cached id, the I2S tag and the calibration data, and is also the lock used by
     * getLastWhiteReference.
     */
    private final ScioDevicePreferences preferences;

    private Class<?> iSCiOClass;

    /**
     * Stays null until initService succeeds; initService skips the lookup only when both this and
     * iSCiOClass are set.
     */
    private Object service;

    public ScioPhoneInternalDevice(Context context) {
        super(context, ADDRESS);
        preferences = new ScioDevicePreferences(context);
    }

    /**
     * Reports availability by attempting the reflective binding; after a success the cached proxy
     * answers at once, and a failed attempt is retried on the next call.
     */
    public boolean isExists() {
        return initService();
    }

    // Binds to the hidden SCiO system service through reflection on ServiceManager and ISCiO.Stub
    private boolean initService() {
        if (iSCiOClass != null && service != null)
            return true;

        try {
            iSCiOClass = Class.forName(ANDROID_HARDWARE_ISCIO);

            Class<?> serviceManagerClass = Class.forName(ANDROID_OS_SERVICE_MANAGER);

            Class<?>[] classes = iSCiOClass.getDeclaredClasses();

            Class<?> Stub = null;

            // Scans the nested classes for one named Stub and keeps the first match.
            for (Class cl : classes)
                if (cl.getSimpleName().equals(STUB)) {
                    Stub = cl;
                    break;
                }

            // Without a Stub there is no asInterface to call, so the catch below turns this into
            // false.
            if (Stub == null)
                throw new RuntimeException("SCiO Service unavailable.");

            Method getService = serviceManagerClass.getMethod(GET_SERVICE, String.class);
            Method asInterface = Stub.getMethod(AS_INTERFACE, IBinder.class);
            // getService returns the raw IBinder for the service name, and asInterface wraps it in
            // the proxy that every later call uses; both methods are static, hence the null
            // receiver.
            service = asInterface.invoke(null, getService.invoke(null, SCIO_SERVICE));

            return true;
        } catch (Exception e) {
        }

        // Reached after any reflection or binder failure, whose exception is dropped, so the
        // caller sees only false.
        return false;
    }

    @Override
    public boolean isConnected() {
        // There is no link to open, so the device is always reported as connected and never as
        // waiting.
        return true;
    }

    @Override
    public boolean isWaitingForConnection() {
        return false;
    }

    @Override
    public void connect(final ScioDeviceConnectHandler handler) {
        // The worker thread only posts onConnected to the main looper, so the callback runs on the
        // UI thread and never inside connect itself.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onConnected();
                    }
                });
            }
        });

        thread.start();
    }

    @Override
    public void reconnect() {

    }

    @Override
    public void disconnect() {
    }

    @Override
    public void disconnect(boolean reconnect) {
    }

    @Override
    public void disableAutoConnectOnDisconnect() {

    }

    @Override
    public void updateCalibrationLimits(String platform) {

    }

    @Override
    public void connectToScioButton(boolean calibrationLimits) {
    }

    @Override
    public void onScioConnected() {

    }

    @Override
    public void onScioDisconnected() {

    }

    @Override
    public void onScioConnectFailed() {

    }

    @Override
    public void onScioButtonPressed() {

    }

    @Override
    public void onScioServicesDiscovered() {

    }

    @Override
    public void onScioServicesDiscoveredFailed() {

    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getId() {
        // The stored id is served first; a null or empty entry falls through to the service.
        String id = preferences.getAptinaId();

        if (id != null && !id.equals(""))
            return id;

        try {
            initService();

            Method getID = iSCiOClass.getMethod("getID", byte[].class);
            // The service fills this 16-byte buffer and returns how many bytes it wrote; a size
            // above 16 throws in the loop and ends in the null return.
            byte[] array = new byte[16];

            int size = (Integer) getID.invoke(service, new Object[]{array});

            StringBuilder result = new StringBuilder();
            // Each byte becomes two hex digits: for example, bytes 0x0a, 0xff and 0x10 give
            // 0aff10, which upper-casing turns into 0AFF10.
            for (int i = 0; i < size; i++)
                result.append(String.format("%02x", array[i]));

            id = result.toString().toUpperCase();

            preferences.storeAptinaId(id);
            return id;
        } catch (Exception e) {
            // Also reached when the service could not be bound, because the reflective calls then
            // throw.
            return null;
        }
    }

    @Override
    public String getBleId() {
        return null;
    }

    @Override
    public ScioInternalDevice.State calibrate(final ScioDeviceCalibrateHandler handler) {
        // The handler is called on this worker thread, not posted to the main looper as connect
        // does.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initService();
                    // The white reference is stored under the sensor's id, which scan reads first.
                    getId();

                    Method getMessageSize = iSCiOClass.getMethod("getMessageSize", byte.class);

                    // Message types 1, 2 and 3 ask the service for the sizes of the diff, nir and
                    // adspec buffers, so takeSample gets arrays of the length it expects.
                    int diffWavesSize = (Integer) getMessageSize.invoke(service, (byte) 1);
                    int nirWavesSize = (Integer) getMessageSize.invoke(service, (byte) 2);
                    int adspecSize = (Integer) getMessageSize.invoke(service, (byte) 3);

                    byte[] diff = new byte[diffWavesSize];
                    byte[] nir = new byte[nirWavesSize];
                    byte[] adspec = new byte[adspecSize];

                    // takeSample writes the sample into the three arrays in place.
                    iSCiOClass.getMethod("takeSample", byte[].class, byte[].class, byte[].class).invoke(service, diff, nir, adspec);

                    String diffString = Base64.encodeToString(diff, Base64.DEFAULT);
                    String nirString = Base64.encodeToString(nir, Base64.DEFAULT);
                    String adspecString = Base64.encodeToString(adspec, Base64.DEFAULT);

                    // calibrate passes true and scan passes false as the last argument; otherwise
                    // the two readings are built the same way.
                    ScioInternalReading whiteReference = new ScioInternalReading(ScioPhoneInternalDevice.this, nirString, diffString, adspecString, true);

                    ScioCalibrationReading calibrationReading = new ScioCalibrationReading();

                    calibrationReading.setWhiteReference(whiteReference);
                    // Both temperatures are fixed at 20, the same value stored as the last
                    // temperature below.
                    calibrationReading.setAfterTemperature(20);
                    calibrationReading.setBeforeTemperature(20);

                    preferences.storeCalibrationData(calibrationReading);
                    // Nothing else stores a last temperature for this sensor; the same 20 keeps the
                    // temperature-drift check of isCalibrationNeeded from failing every scan.
                    preferences.storeLastTemperature(new TemperatureResponseCommandHandler.DeviceTemperature(20, 20, 20));

                    handler.onSuccess();
                } catch (Exception e) {
                    handler.onError();
                }
            }
        });

        thread.start();

        // EXECUTING comes back before sampling finishes; the outcome arrives only through the
        // handler.
        return ScioInternalDevice.State.EXECUTING;
    }

    @Override
    public ScioInternalDevice.State renameDevice(String newName, ScioDeviceCallbackHandler handler) {
        // This and every other unsupported operation returns REJECTED without calling the handler.
        return ScioInternalDevice.State.REJECTED;
    }

    @Override
    public ScioInternalDevice.State resetDevice(ResponseCommandHandler handler) {
        return ScioInternalDevice.State.REJECTED;
    }

    @Override
    public int getFirmwareVersion() {
        // A constant, not a value read from the service.
        return 0x80;
    }

    @Override
    public ScioInternalDevice.State readBattery(ScioInternalDeviceBatteryHandler handler) {
        // Unlike the threaded operations, this calls the handler synchronously, before EXECUTING
        // is returned, with the same fixed values that getScioInternalBattery returns.
        handler.onSuccess(new ScioInternalBattery(100, 100, 100, 100, 37));
        return ScioInternalDevice.State.EXECUTING;
    }

    @Override
    public TemperatureResponseCommandHandler.DeviceTemperature getLastTemperature() {
        // Fixed value, the phone sensor does not report temperature
        return new TemperatureResponseCommandHandler.DeviceTemperature(25, 25, 25);
    }

    @Override
    public ScioInternalDevice.State readBle(ResponseCommandHandler handler) {
        return ScioInternalDevice.State.REJECTED;
    }

    @Override
    public ScioInternalDevice.State writeBle(int value, ResponseCommandHandler handler) {
        return State.REJECTED;
    }

    @Override
    public ScioInternalReading getLastWhiteReference() {
        // The lock keeps these four reads from interleaving with other code that synchronizes on
        // preferences.
        synchronized (preferences) {
            String diff = preferences.getWhiteReferenceSample();
            String nir = preferences.getWhiteReferenceDarkSample();
            String adspec = preferences.getWhiteReferenceSampleGradient();
            long time = preferences.getWhiteReferenceTimestamp();

            // Null unless both diff and nir are stored; adspec may still be null.
            if (diff == null || nir == null)
                return null;

            ScioInternalReading whiteReference = new ScioInternalReading(this, diff, nir, adspec, time, true);

            return whiteReference;
        }
    }

    @Override
    public ScioInternalDevice.State scan(final ScioDeviceScanHandler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread before the service is touched; any status other than
                // NO_NEED sends onNeedCalibrate, skips the sample and does not call onError.
                if (isCalibrationNeeded() != CalibrateStatus.NO_NEED) {
                    handler.onNeedCalibrate();
                    return;
                }

                try {
                    // Its result is not checked: if binding fails, the reflective calls below
                    // throw and the catch reports onError.
                    initService();

                    Method getMessageSize = iSCiOClass.getMethod("getMessageSize", byte.class);

                    int diffWavesSize = (Integer) getMessageSize.invoke(service, (byte) 1);
                    int nirWavesSize = (Integer) getMessageSize.invoke(service, (byte) 2);
                    int adspecSize = (Integer) getMessageSize.invoke(service, (byte) 3);

                    byte[] diff = new byte[diffWavesSize];
                    byte[] nir = new byte[nirWavesSize];
                    byte[] adspec = new byte[adspecSize];

                    iSCiOClass.getMethod("takeSample", byte[].class, byte[].class, byte[].class).invoke(service, diff, nir, adspec);

                    String diffString = Base64.encodeToString(diff, Base64.DEFAULT);
                    String nirString = Base64.encodeToString(nir, Base64.DEFAULT);
                    String adspecString = Base64.encodeToString(adspec, Base64.DEFAULT);

                    ScioInternalReading reading = new ScioInternalReading(ScioPhoneInternalDevice.this, nirString, diffString, adspecString, false);

                    // The raw reading is wrapped in a ScioReading before it goes to the caller's
                    // handler.
                    handler.onSuccess(new ScioReading(reading));
                } catch (Exception e) {
                    handler.onError();
                }
            }
        });

        thread.start();

        return State.EXECUTING;
    }

    @Override
    public ScioInternalDevice.State resetLed(final ScioDeviceCallbackHandler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Success is reported from a new thread, so the callback never runs inside
                // resetLed.
                handler.onSuccess();
            }
        });

        thread.start();

        return ScioInternalDevice.State.EXECUTING;
    }


    @Override
    public void readRemoteRssi() {

    }

    @Override
    public ScioInternalDevice.State readyForWR() {
        return ScioInternalDevice.State.REJECTED;
    }

    @Override
    public int getRemoteRssi() {
        // A fixed signal strength; nothing is measured.
        return -31;
    }

    @Override
    public String getImage2SpecTag() {
        // Same cache pattern as getId: the stored tag is used first, the service is asked when it
        // is null or empty, and the answer is then stored.
        String result = preferences.getI2S();

        if (result != null && !result.equals(""))
            return result;

        try {
            initService();
            Method method = iSCiOClass.getMethod("getI2STag");
            result = (String) method.invoke(service);
            preferences.storeI2S(result);

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public ScioInternalBattery getScioInternalBattery() {
        return new ScioInternalBattery(100, 100, 100, 100, 37);
    }

    @Override
    public ScioCalibrationReading getScioCalibrationReading() {
        // Built fresh on each call from empty strings, not from the stored calibration, with
        // temperatures of 25 to match getLastTemperature.
        ScioInternalReading reading = new ScioInternalReading(this, "", "", "", true);

        ScioCalibrationReading calibrationReading = new ScioCalibrationReading();

        calibrationReading.setAfterTemperature(25f);
        calibrationReading.setBeforeTemperature(25f);

        calibrationReading.setWhiteReference(reading.getWhiteReference());

        return calibrationReading;
    }

    /**
     * This and the other callback setters below store nothing, so none of these callbacks is ever
     * invoked from this class.
     */
    @Override
    public void setButtonPressedCallback(ScioDeviceCallback callback) {

    }

    @Override
    public void setScioDisconnectCallback(ScioDeviceCallback callback) {

    }

    @Override
    public void setScioServicesDiscoveredCallback(ScioDeviceCallback callback) {

    }

    @Override
    public void setScioServicesDiscoveredFailedCallback(ScioDeviceCallback callback) {

    }
}
