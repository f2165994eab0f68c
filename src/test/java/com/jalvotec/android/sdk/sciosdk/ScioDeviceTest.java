package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.stubs.device.ScioDeviceStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ScioDevice, the SDK's device entry, against the BLE device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK layer alone, without the app's Application
public class ScioDeviceTest {

    private ScioDeviceStandIn standIn;
    private ScioDevice device;

    @Before
    public void setUp() {
        // the phone runs the SDK's own BLE service when it is bound
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        standIn = ScioDeviceStandIn.install();
        device = new ScioDevice(app, standIn.getAddress());
    }

    @Test
    public void connects_readsTheBattery_calibratesAndScans() throws Exception {
        connect();
        assertEquals(standIn.getDeviceId(), device.getId());

        standIn.setBattery(63, true);
        final AtomicReference<ScioBattery> battery = new AtomicReference<>();
        device.readBattery(new ScioDeviceBatteryHandler() {
            @Override public void onSuccess(ScioBattery scioBattery) { battery.set(scioBattery); }
            @Override public void onTimeout() { }
            @Override public void onError() { }
        });
        run(Duration.ofSeconds(1));
        assertEquals(63, battery.get().getChargePercentage());
        assertTrue(battery.get().isCharging());

        assertTrue(device.isCalibrationNeeded());
        final AtomicReference<String> calibrated = new AtomicReference<>();
        device.calibrate(new ScioDeviceCalibrateHandler() {
            @Override public void onSuccess() { calibrated.set("success"); }
            @Override public void onTimeout() { calibrated.set("timeout"); }
            @Override public void onError() { calibrated.set("error"); }
        });
        run(Duration.ofSeconds(3));
        assertEquals("success", calibrated.get());
        assertFalse(device.isCalibrationNeeded());

        standIn.placeOnSample(3);
        final AtomicReference<ScioReading> scan = new AtomicReference<>();
        device.scan(new ScanHandler() {
            @Override public void onSuccess(ScioReading reading) { scan.set(reading); }
        });
        run(Duration.ofSeconds(3));
        ScioReading reading = scan.get();
        assertNotNull(reading);
        assertEquals(standIn.getDeviceId(), reading.getDeviceId());

        // the scan and the calibration it carries give a reflectance between 0 and 1, below the white cap's
        int[] sample = counts(reading.getSample());
        int[] dark = counts(reading.getDarkSample());
        int[] white = counts(reading.getWhiteReference().getSample());
        int[] whiteDark = counts(reading.getWhiteReference().getDarkSample());
        assertEquals(ScioDeviceStandIn.PIXELS, sample.length);
        for (int i = 0; i < sample.length; i++) {
            double reflectance = (sample[i] - dark[i]) / (double) (white[i] - whiteDark[i]);
            assertTrue("pixel " + i + ": " + reflectance, reflectance > 0 && reflectance < 1);
        }
    }

    @Test
    public void deviceGoingAwayMidScan_endsTheScanInAnErrorAndReportsTheDisconnection() throws Exception {
        connect();
        final AtomicReference<String> disconnected = new AtomicReference<>();
        device.setScioDisconnectCallback(new ScioDeviceCallback() {
            @Override public void execute() { disconnected.set("disconnected"); }
        });
        final AtomicReference<String> outcome = new AtomicReference<>();
        device.scan(new ScanHandler() {
            @Override public void onSuccess(ScioReading reading) { outcome.set("success"); }
            @Override public void onError() { outcome.set("error"); }
        });
        shadowOf(Looper.getMainLooper()).idle(); // the temperature read, first step of the scan, is sent

        standIn.goOutOfRange();
        run(Duration.ofSeconds(1));
        waitFor(outcome); // reported on a thread of its own
        assertEquals("error", outcome.get());
        assertEquals("disconnected", disconnected.get());
        assertFalse(device.isConnected());
    }

    private void connect() {
        final AtomicReference<String> connected = new AtomicReference<>();
        device.connect(new ScioDeviceConnectHandler() {
            @Override public void onConnected() { connected.set("connected"); }
            @Override public void onConnectFailed() { connected.set("failed"); }
            @Override public void onTimeout() { connected.set("timeout"); }
        });
        run(Duration.ofSeconds(1));
        assertEquals("connected", connected.get());
        assertTrue(device.isConnected());
        assertTrue(standIn.isConnected());
    }

    private static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A reading as the device sends it: a 4-byte status, then one 16-bit count per pixel. */
    private static int[] counts(String base64) {
        ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(base64, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, bytes.getInt());
        int[] counts = new int[bytes.remaining() / 2];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = bytes.getShort() & 0xffff;
        }
        return counts;
    }

    private abstract static class ScanHandler extends ScioDeviceScanHandler {
        @Override public void onTimeout() { }
        @Override public void onError() { }
        @Override public void onNeedCalibrate() { }
    }
}
