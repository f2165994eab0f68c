/*
 * Robolectric tests for the device screens reached from the home drawer: calibration, battery and
 * version, renaming, the power saver, resetting Bluetooth, the external light and the firmware
 * upgrade. Each test runs a CloudStandIn server with ann signed in and installs a
 * ScioDeviceStandIn before the app starts. openSettings() stores the device as if paired earlier,
 * then opens the settings screen and lets it connect. Results are read from three places: the
 * app's Prefs and ScioDevicePreferences, the server's device record, and the device object itself.
 * Some tests post device events to the main looper with a delay so they happen in the middle of an
 * operation.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.researcher.activities.*;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.device.ScioDeviceStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.zip.CRC32;

import static org.junit.Assert.*;

/** Calibration, the device settings and the firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;
    private ScioDeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        // Running with -Ddev.log=true sends Robolectric's log output to standard output.
        if (Boolean.getBoolean("dev.log")) ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        // The device is installed before the host is made and the app launched, so the app finds
        // it when it looks for the device.
        device = ScioDeviceStandIn.install();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** From the start to the device settings, through the drawer of the home screen. */
    private void openSettings() {
        // the device as an earlier pairing left it stored
        new Prefs(app).setBTDevice(device.getName(), device.getAddress()).setSCiOId(device.getDeviceId())
                .setDeviceFWVersion(160);
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText("SCiO settings");
        host.waitFor(ScioSettingsActivity.class);
        // Three seconds of simulated time let the app connect to the device and load the settings
        // before anything is tapped.
        host.run(Duration.ofSeconds(3));
    }

    /**
     * Does not wait after the tap: each caller decides which screen or message must follow.
     */
    private void calibrate() {
        openSettings();
        host.click(R.id.calibrate);
        host.waitFor(CalibrateActivity.class);
        host.click(R.id.btnCalibrate);
    }

    /**
     * Null until a calibration has been saved, which is how the tests tell success from failure.
     */
    private String whiteReference() {
        return new ScioDevicePreferences(app).getWhiteReferenceSample();
    }

    @Test
    public void calibrateWithoutServerCheck() {
        calibrate();
        host.waitFor(CollectionsActivity.class);
        assertNotNull(whiteReference());
        // With the calibration_validation flag off, the calibration is only saved on the device
        // side and the server's device record gets no calibration time.
        assertNull(cloud.device(device.getDeviceId()).lastCalibrationAt);
    }

    @Test
    public void calibrateCheckedByServer() {
        cloud.setRolloutFlag("calibration_validation", true);
        calibrate();
        host.waitFor(CollectionsActivity.class);
        assertNotNull(whiteReference());
        assertNotNull(cloud.device(device.getDeviceId()).lastCalibrationAt);
    }

    @Test
    public void calibrationRejectedByServer() {
        cloud.setRolloutFlag("calibration_validation", true);
        // The device measures nothing under it, so the server refuses the calibration, the screen
        // stays with "Calibration failed" and no white reference is saved.
        device.placeOnNothing();
        calibrate();
        host.settle();
        assertTrue(host.current() instanceof CalibrateActivity);
        assertTrue(host.texts(host.current()).contains("Calibration failed"));
        assertNull(whiteReference());
    }

    @Test
    public void calibrationDisconnected() {
        openSettings();
        host.click(R.id.calibrate);
        host.waitFor(CalibrateActivity.class);
        // the device goes away while it takes the white reference
        new Handler(Looper.getMainLooper()).postDelayed(device::goOutOfRange, 300);
        host.click(R.id.btnCalibrate);
        assertTrue(host.current() instanceof CalibrateActivity);
        assertTrue(host.texts(host.current()).contains("Something went wrong. Please try again."));
        assertNull(whiteReference());
        device.comeBackInRange();
        // Five seconds of simulated time let the app reconnect before the retry, which then
        // succeeds and goes home.
        host.run(Duration.ofSeconds(5));
        host.click(R.id.btnCalibrate);
        host.waitFor(CollectionsActivity.class);
        assertNotNull(whiteReference());
    }

    @Test
    public void batteryAndVersion() {
        openSettings();
        assertTrue(host.texts(host.current()).contains("80%"));
        // The device's version as the server knows it is what the app saved in its Prefs while
        // loading the settings.
        assertEquals(cloud.device(device.getDeviceId()).scioVersion, new Prefs(app).getScioVersion());
    }

    @Test
    public void rename() {
        openSettings();
        host.click(R.id.btnRename);
        host.waitFor(RenameDeviceActivity.class);
        // a pasted name keeps only the allowed characters
        host.type(R.id.txtNewName, "Lab#1");
        // The "#" is dropped from the pasted name.
        assertEquals("Lab1", ((TextView) host.find(R.id.txtNewName)).getText().toString());
        host.type(R.id.txtNewName, "");
        // a keyboard's characters outside letters, digits and ' " _ ! ? space . are refused
        host.typeKeys(R.id.txtNewName, "#/%");
        // Every typed character was refused, so the field is empty and the rename button is
        // disabled.
        assertFalse(host.find(R.id.btnRename).isEnabled());
        host.typeKeys(R.id.txtNewName, "Lab_1/ & kitchen scale");
        // The "/" and "&" are dropped, and the accepted text ends after 15 characters, with a
        // trailing space.
        assertEquals("Lab_1  kitchen ", ((TextView) host.find(R.id.txtNewName)).getText().toString());
        host.click(R.id.btnRename);
        host.waitFor(CollectionsActivity.class);
        host.run(Duration.ofSeconds(5));
        // The trailing space is gone from the saved name, both in the app's Prefs and on the
        // device, and the device is connected again after the rename.
        assertEquals("Lab_1  kitchen", new Prefs(app).getBTDeviceName());
        assertEquals("Lab_1  kitchen", device.getName());
        assertTrue(device.isConnected());
    }

    @Test
    public void powerSaver() {
        openSettings();
        host.click(R.id.btnPowerSaver);
        host.waitFor(PowerSaverActivity.class);
        host.run(Duration.ofSeconds(2));
        // The screen shows the timeout the device reports in minutes; after setting progress 6, it
        // reads back 7, which is 420 s divided by 60.
        assertEquals("5", ((TextView) host.find(R.id.timeout)).getText().toString());
        ((SeekBar) host.find(R.id.seek)).setProgress(6); // 420 s: low byte 0xA4, sent as it is
        host.click(R.id.btnSetTimeout);
        host.waitFor(CollectionsActivity.class);
        host.run(Duration.ofSeconds(5));
        host.click(R.id.btnHamburger);
        host.clickText("SCiO settings");
        host.click(R.id.btnPowerSaver);
        host.waitFor(PowerSaverActivity.class);
        host.run(Duration.ofSeconds(2));
        assertEquals("7", ((TextView) host.find(R.id.timeout)).getText().toString());
    }

    @Test
    public void resetBluetooth() {
        openSettings();
        host.click(R.id.btnResetBT);
        host.waitFor(CollectionsActivity.class);
        host.run(Duration.ofSeconds(5));
        // After the reset the phone's Bluetooth adapter is on again and the device reconnected.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(device.isConnected());
    }

    @Test
    public void externalLight() {
        cloud.setRolloutFlag("use_external_light", true);
        openSettings();
        host.click(R.id.btnExternalLight);
        host.waitFor(ExternalLightSettingsActivity.class);
        host.run(Duration.ofSeconds(2));
        host.click(R.id.modeManual);
        host.click(R.id.btnSave);
        host.waitFor(CollectionsActivity.class);
        // Choosing manual mode is saved in the app's Prefs and written to the device as two
        // parameter values.
        assertEquals("manual", new Prefs(app).getExternalLightMode());
        assertEquals(Long.valueOf(1), device.getParameter(8));
        assertEquals(Long.valueOf(0), device.getParameter(5));
    }

    private static byte[] image(int type, int version, int length) {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            // The bytes follow from the position and the type, so the files are the same on every
            // run; for type 0x59 the first bytes are 89, 120 and 151, the last wrapping to -105 as
            // a byte.
            body[i] = (byte) (i * 31 + type);
        }
        return ScioDeviceStandIn.image(type, version, body);
    }

    /** A release with a new BLE and DSP firmware and new calibration files. */
    private CloudData.Firmware offerFirmware() {
        // Six files in the "2.0" release, each image built with its own type, version and length.
        CloudData.Firmware release = new CloudData.Firmware("2.0");
        release.files.put("ble", image(0x59, 42, 300));
        release.files.put("dsp_op", image(0x5C, 161, 500));
        release.files.put("deadPixelsIndices", image(0x64, 2, 40));
        release.files.put("centers", image(0x65, 2, 200));
        release.files.put("bins", image(0x66, 2, 200));
        release.files.put("nPixelsPerBin", image(0x67, 2, 100));
        cloud.setFirmware(release);
        return release;
    }

    @Test
    public void firmwareUpgradeAfterPairing() {
        CloudData.Firmware release = offerFirmware();
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.btnHaveScio);
        host.waitFor(SelectDeviceActivity.class);
        host.clickText(device.getName());
        host.waitFor(CalibrateActivity.class);
        host.click(R.id.btnCalibrate);
        // the check made at pairing found the release: the home screen offers it once connected
        host.waitFor(FirmwareUpgradeActivity.class);
        host.run(Duration.ofSeconds(2));
        host.click(R.id.btnStart);
        host.run(Duration.ofSeconds(30));
        assertTrue(host.texts(host.current()).contains("The firmware upgrade is complete."));
        // The progress line still reads file 5 of 6 when the completion message is shown.
        assertEquals("Uploading file 5 of 6", ((TextView) host.find(R.id.txtDownloadingFile)).getText().toString());
        // the device holds what was sent: its checksums, read back, reached the cloud
        CRC32 centers = new CRC32();
        // The CRC32 runs over the whole image as offered, header included, and has to equal the
        // checksum reported to the server under the device's BLE id.
        centers.update(release.files.get("centers"));
        assertEquals(Long.valueOf(centers.getValue()),
                cloud.device(new Prefs(app).getDeviceBleId()).reportedChecksums.get("centers_checksum"));
        // The saved versions pair the dsp_op image's type 0x5C with 0xA1, which is its version 161
        // in hex.
        assertTrue(new ScioDevicePreferences(app).getScioFileVersions().contains("{\"key\":\"0x5C\",\"value\":\"0xA1\"}"));
        host.click(R.id.btnOk);
        host.waitFor(CollectionsActivity.class);
        // After a completed upgrade the stored firmware state no longer asks for one.
        assertFalse(new Prefs(app).getFirmwareFiles().isNeedUpgrade());
    }

    @Test
    public void firmwareUpgradeInterrupted() {
        offerFirmware();
        // paired earlier: the check made at the app's start finds the release
        new Prefs(app).setBTDevice(device.getName(), device.getAddress()).setSCiOId(device.getDeviceId())
                .setDeviceBleId("0000F45EAB123456").setDeviceI2STag(ScioDeviceStandIn.I2S_TAG);
        host.launch();
        host.waitFor(FirmwareUpgradeActivity.class);
        host.run(Duration.ofSeconds(2));
        // The disconnect fires 100 ms after being posted, soon after the upgrade starts.
        new Handler(Looper.getMainLooper()).postDelayed(device::goOutOfRange, 100);
        host.click(R.id.btnStart);
        assertTrue(host.texts(host.current()).contains("The SCiO disconnected during the upgrade. Please try again."));
        host.click(R.id.btnOk);
        host.waitFor(CollectionsActivity.class);
        // An interrupted upgrade leaves the stored firmware state still asking for the upgrade.
        assertTrue(new Prefs(app).getFirmwareFiles().isNeedUpgrade());
    }
}
