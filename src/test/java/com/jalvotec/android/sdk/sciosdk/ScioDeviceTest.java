/*
 * Checks how ScioDevice copes when standIn goes out of range, once during a scan and once during a
 * connect. The Robolectric main looper's clock is advanced by hand through run. setUp grants the
 * Bluetooth permissions and turns on the default adapter before building the device on standIn's
 * address, and connect brings a test to a live link where it needs one. Outcomes land in
 * AtomicReferences that stay null until a callback fires.
 */
package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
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
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and an enabled adapter are set up before the device exists, so they are in
        // place from its first call.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        standIn = ScioDeviceStandIn.install();
        device = new ScioDevice(app, standIn.getAddress());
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
        // Advances the looper one second after the loss, then waits on the wall clock for the
        // scan's outcome.
        run(Duration.ofSeconds(1));
        waitFor(outcome); // reported on a thread of its own
        assertEquals("error", outcome.get());
        assertEquals("disconnected", disconnected.get());
        assertFalse(device.isConnected());
    }

    @Test
    public void connectingWhileTheDeviceIsAway_leavesOneLinkToCloseOnceItIsBack() {
        // a phone with BLE, so that the SDK's retries reach the service
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        standIn.goOutOfRange();
        final AtomicReference<String> connected = new AtomicReference<>();
        device.connect(new ScioDeviceConnectHandler() {
            @Override public void onConnected() { connected.set("connected"); }
            @Override public void onConnectFailed() { connected.set("failed"); }
            @Override public void onTimeout() { connected.set("timeout"); }
        });
        // the service gives up an attempt after 5 s, and the retry then starts another
        run(Duration.ofSeconds(7));
        // standIn comes back in range while the retry is running, so that attempt is the one that
        // connects.
        standIn.comeBackInRange();
        run(Duration.ofSeconds(1));
        assertEquals("connected", connected.get());

        // Once the disconnect has had five looper seconds, standIn must report no link, so no link
        // from the earlier attempt is still open.
        device.disconnect(true);
        run(Duration.ofSeconds(5));
        assertFalse(standIn.isConnected());
    }

    private void connect() {
        final AtomicReference<String> connected = new AtomicReference<>();
        device.connect(new ScioDeviceConnectHandler() {
            @Override public void onConnected() { connected.set("connected"); }
            @Override public void onConnectFailed() { connected.set("failed"); }
            @Override public void onTimeout() { connected.set("timeout"); }
        });
        // One looper second is enough for standIn to accept the connection. The three assertions
        // then check the callback and both ends of the link.
        run(Duration.ofSeconds(1));
        assertEquals("connected", connected.get());
        assertTrue(device.isConnected());
        assertTrue(standIn.isConnected());
    }

    private static void run(Duration duration) {
        // Advances the main looper's clock by the duration and runs every task due in that span;
        // no wall-clock time passes.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so tasks posted by the reporting thread also run. On timeout it returns quietly, leaving
        // the caller's assertion to fail on null.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private abstract static class ScanHandler extends ScioDeviceScanHandler {
        /**
         * Gives no-op outcomes, so a test overrides only onSuccess and onError. A timeout or a
         * calibration request leaves the outcome null.
         */
        @Override public void onTimeout() { }
        @Override public void onError() { }
        @Override public void onNeedCalibrate() { }
    }
}
