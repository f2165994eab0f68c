/*
 * Drives ScioDevice and ScioSensor as a calling app does, against a ScioDeviceStandIn installed
 * for each test. Each SDK call goes through a small helper that passes it a handler writing into
 * an Answer: a value through ok, or an error code through error. The helper then returns the
 * Answer from await, and the test asserts on its value or its error. Every ScioDevice the helpers
 * create is kept in devices, so tearDown can disconnect each one after the test.
 */
package com.jalvotec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.sciosdk.ScioDevice;
import com.jalvotec.android.sdk.sciosdk.ScioSensor;
import com.jalvotec.stubs.device.ScioDeviceStandIn;
import com.jalvotec.stubs.sensor.PhoneSensorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** A calling app's use of ScioDevice (BLE device stand-in) and ScioSensor (phone sensor stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ScioDeviceTest {

    /**
     * Codes the handlers record in an Answer's error. Timeouts record -2 inline, and a failed
     * connect records -1, the same number as ERROR.
     */
    private static final int ERROR = -1;
    private static final int NEED_CALIBRATE = -3;

    private Application app;
    private ScioDeviceStandIn standIn;
    /**
     * Holds every device made through device(), so tearDown reaches each one.
     */
    private final List<ScioDevice> devices = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        standIn = ScioDeviceStandIn.install();
    }

    /** Done with the devices, as a caller is: their broadcast receivers would outlive the test. */
    @After
    public void tearDown() {
        for (ScioDevice device : devices) {
            device.disconnect(true);
        }
    }

    @Test
    public void connectReadsTheDeviceAndDisconnectTellsTheCaller() {
        ScioDevice device = connected();
        assertTrue(device.isConnected());
        assertTrue(standIn.isConnected());
        assertEquals(standIn.getDeviceId(), device.getId());
        // A freshly connected device still needs calibration, so the scan below must end in
        // onNeedCalibrate. Because onSuccess and onTimeout record false, either of them would fail
        // the check.
        assertTrue(device.isCalibrationNeeded());
        final Answer<Boolean> needCalibrate = new Answer<>();
        device.scan(new ScioDeviceScanHandler() {
            public void onSuccess(ScioReading reading) { needCalibrate.ok(false); }
            public void onTimeout() { needCalibrate.ok(false); }
            // clearing the queue for the calibration also tells the scan's queued steps onError
            public void onError() { }
            public void onNeedCalibrate() { needCalibrate.ok(true); }
        });
        assertEquals(Boolean.TRUE, needCalibrate.await().value);

        final Answer<Boolean> disconnected = new Answer<>();
        // The callback is set before disconnect is called, so the notification it waits for cannot
        // be missed.
        device.setScioDisconnectCallback(() -> disconnected.ok(true));
        device.disconnect();
        assertEquals(Boolean.TRUE, disconnected.await().value);
        assertFalse(device.isConnected());
        // the BLE service closes the link once no caller is bound to it
        for (long end = System.currentTimeMillis() + 10000; standIn.isConnected(); ) {
            Answer.step(end);
        }
    }

    @Test
    public void calibrateOnConnectingThenScanReadsTheSampleAgainstTheWhiteReference() throws Exception {
        final ScioDevice device = device();
        final Answer<Boolean> calibrated = new Answer<>();
        // The white reference is in place before connecting because calibrate runs straight from
        // onConnected. Connect failures record -1 or -2, so await still returns.
        standIn.placeOnWhiteReference();
        device.connect(new ScioDeviceConnectHandler() {
            public void onConnected() { device.calibrate(calibrateHandler(calibrated)); }
            public void onConnectFailed() { calibrated.error(-1); }
            public void onTimeout() { calibrated.error(-2); }
        });
        assertNull(calibrated.await().error);
        assertFalse(device.isCalibrationNeeded());

        standIn.placeOnSample(3);
        ScioReading reading = scan(device).value;
        assertEquals(standIn.getDeviceId(), reading.getDeviceId());
        assertEquals(ScioDeviceStandIn.I2S_TAG, reading.getI2s());
        ScioReading white = reading.getWhiteReference();
        // The checks keep an order: the white reference's sample has the highest mean count and
        // the sample lies between it and the dark sample. The two dark samples agree within one
        // count on average.
        assertTrue(meanCount(white.getSample()) > meanCount(reading.getSample()));
        assertTrue(meanCount(reading.getSample()) > meanCount(reading.getDarkSample()));
        assertEquals(meanCount(reading.getDarkSample()), meanCount(white.getDarkSample()), 1);
        // a caller can keep a reading and its white reference, which has none of its own
        assertEquals(white.getSample(), copy(reading).getWhiteReference().getSample());
        assertEquals(white.getSample(), copy(white).getSample());
    }

    /** The reading written and read back as a caller keeps it. */
    private static ScioReading copy(ScioReading reading) throws Exception {
        // This is a Java serialization round trip into memory, so the reading and the white
        // reference nested in it must both be Serializable for writeObject to succeed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(reading);
        return (ScioReading) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void batteryButtonAndRename() {
        ScioDevice device = connected();

        // Sets 64 percent and charging on standIn, which readBattery must then report back
        // unchanged.
        standIn.setBattery(64, true);
        ScioBattery battery = battery(device).value;
        assertEquals(64, battery.getChargePercentage());
        assertTrue(battery.isCharging());

        final Answer<Boolean> pressed = new Answer<>();
        device.setButtonPressedCallback(() -> pressed.ok(true));
        standIn.pressButton();
        assertEquals(Boolean.TRUE, pressed.await().value);

        // The overlong name is answered through onError and recorded as ERROR. The shorter name
        // succeeds, and standIn still carries it after being switched off and on again.
        assertEquals(Integer.valueOf(ERROR), rename(device, "A name beyond sixteen letters").error);
        assertNull(rename(device, "Lab SCiO").error);
        standIn.switchOff();
        standIn.switchOn();
        assertEquals("Lab SCiO", standIn.getName());
    }

    @Test
    public void callsOnADeviceNotConnectedAnswerError() {
        // On a device that was never connected, every call answers through onError, recorded as
        // ERROR, rather than timing out with -2.
        ScioDevice device = device();
        assertFalse(device.isConnected());
        assertEquals(Integer.valueOf(ERROR), scan(device).error);
        assertEquals(Integer.valueOf(ERROR), calibrate(device).error);
        assertEquals(Integer.valueOf(ERROR), rename(device, "Lab SCiO").error);
        assertEquals(Integer.valueOf(ERROR), battery(device).error);
    }

    @Test
    public void phoneSensorCalibratesAndScans() {
        PhoneSensorStandIn sensor = PhoneSensorStandIn.install();
        ScioSensor scioSensor = new ScioSensor(app);
        // The id asserted here reappears as the reading's device id after the scan.
        assertEquals("50484F4E45000001", scioSensor.getId());
        assertTrue(scioSensor.isCalibrationNeeded());

        final Answer<Boolean> calibrated = new Answer<>();
        scioSensor.calibrate(calibrateHandler(calibrated));
        assertNull(calibrated.await().error);
        assertFalse(scioSensor.isCalibrationNeeded());

        // Sets a response of 0.4 whatever value the function is given, in place before the scan
        // reads it.
        sensor.place(nm -> 0.4);
        final Answer<ScioReading> scanned = new Answer<>();
        scioSensor.scan(scanHandler(scanned));
        ScioReading reading = scanned.await().value;
        assertEquals("50484F4E45000001", reading.getDeviceId());
        assertNotNull(reading.getWhiteReference());
        // By the time the scan returns, the sensor has taken two samples in all across the
        // calibration and the scan.
        assertEquals(2, sensor.samplesTaken());
    }

    /** The mean count of a raw reading (status word, then a 16-bit count per pixel); one per pixel. */
    private static double meanCount(String base64) {
        // Decodes the Base64 text and reads it little-endian. The length check accepts only a
        // 4-byte status word followed by exactly PIXELS 16-bit counts.
        ByteBuffer raw = ByteBuffer.wrap(Base64.decode(base64, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4 + 2 * ScioDeviceStandIn.PIXELS, raw.remaining());
        double sum = 0;
        for (int i = 0; i < ScioDeviceStandIn.PIXELS; i++) {
            // These are absolute reads from byte 4 on, masked with 0xffff so each count is
            // unsigned: the bytes FF FF give 65535, not -1.
            sum += raw.getShort(4 + 2 * i) & 0xffff;
        }
        return sum / ScioDeviceStandIn.PIXELS;
    }

    // ---- the SDK's calls, each awaited ----

    private ScioDevice device() {
        // Each device is built on standIn's address and registered for tearDown before any call is
        // made on it.
        ScioDevice device = new ScioDevice(app, standIn.getAddress());
        devices.add(device);
        return device;
    }

    private ScioDevice connected() {
        ScioDevice device = device();
        final Answer<Boolean> connected = new Answer<>();
        device.connect(new ScioDeviceConnectHandler() {
            public void onConnected() { connected.ok(true); }
            public void onConnectFailed() { connected.error(-1); }
            public void onTimeout() { connected.error(-2); }
        });
        // Returns only once onConnected has fired. A failure or timeout records an error instead,
        // and this assertion then fails.
        assertEquals(Boolean.TRUE, connected.await().value);
        return device;
    }

    private static Answer<ScioReading> scan(ScioDevice device) {
        Answer<ScioReading> a = new Answer<>();
        device.scan(scanHandler(a));
        return a.await();
    }

    private static Answer<Boolean> calibrate(ScioDevice device) {
        Answer<Boolean> a = new Answer<>();
        device.calibrate(calibrateHandler(a));
        return a.await();
    }

    private static Answer<Boolean> rename(ScioDevice device, String name) {
        final Answer<Boolean> a = new Answer<>();
        // renameDevice reports through the plain callback handler. Its onError becomes ERROR,
        // which is what callsOnADeviceNotConnectedAnswerError expects.
        device.renameDevice(name, new ScioDeviceCallbackHandler() {
            public void onSuccess() { a.ok(true); }
            public void onError() { a.error(ERROR); }
            public void onTimeout() { a.error(-2); }
        });
        return a.await();
    }

    private static Answer<ScioBattery> battery(ScioDevice device) {
        final Answer<ScioBattery> a = new Answer<>();
        device.readBattery(new ScioDeviceBatteryHandler() {
            public void onSuccess(ScioBattery battery) { a.ok(battery); }
            public void onError() { a.error(ERROR); }
            public void onTimeout() { a.error(-2); }
        });
        return a.await();
    }

    /**
     * Maps the four scan outcomes onto one Answer: a reading as the value, or ERROR, -2 or
     * NEED_CALIBRATE as the error, so a test can tell them apart.
     */
    private static ScioDeviceScanHandler scanHandler(final Answer<ScioReading> a) {
        return new ScioDeviceScanHandler() {
            public void onSuccess(ScioReading reading) { a.ok(reading); }
            public void onTimeout() { a.error(-2); }
            public void onError() { a.error(ERROR); }
            public void onNeedCalibrate() { a.error(NEED_CALIBRATE); }
        };
    }

    /**
     * Calibration has no value to carry, so success records true and the failures record ERROR or
     * -2.
     */
    private static ScioDeviceCalibrateHandler calibrateHandler(final Answer<Boolean> a) {
        return new ScioDeviceCalibrateHandler() {
            public void onSuccess() { a.ok(true); }
            public void onError() { a.error(ERROR); }
            public void onTimeout() { a.error(-2); }
        };
    }
}
