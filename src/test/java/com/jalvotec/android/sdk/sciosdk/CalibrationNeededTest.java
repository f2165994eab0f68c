/*
 * Checks which CalibrateStatus ScioInternalDevice.isCalibrationNeeded reports from what the device
 * preferences hold: the calibration thresholds, the stored calibration with its white reference,
 * the scan count and the last temperature. Each test writes these through ScioDevicePreferences
 * and then asks the device built in setUp.
 */
package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler.DeviceTemperature;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;
import com.jalvotec.android.sdk.model.ScioInternalReading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK layer alone, without the app's Application
public class CalibrationNeededTest {

    /**
     * In milliseconds, because the white reference's timestamp comes from
     * System.currentTimeMillis.
     */
    private static final long MINUTE = 60 * 1000;

    private ScioInternalDevice device;
    private ScioDevicePreferences preferences;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        device = new ScioInternalDevice(context, "AA:BB:CC:DD:EE:FF");
        preferences = new ScioDevicePreferences(context);
        // The aptina id and I2S tag are written before every test, so the cases differ only in
        // what calibrate and setTemperature store.
        preferences.storeAptinaId("A1");
        preferences.storeI2S("i2s-tag");
    }

    /** Thresholds as the cloud sends them (time in minutes), then a white reference taken at 30 degrees. */
    private void calibrate(int scans, int minutes, float degrees, long whiteReferenceAgeMillis) {
        // A second call replaces the thresholds and the calibration, which lets one test change
        // the white reference's age.
        CalibrationThresholds thresholds = new CalibrationThresholds();
        thresholds.setScans(scans);
        thresholds.setTime(minutes);
        thresholds.setTemperature(degrees);
        preferences.storeCalibrationThresholds(thresholds);

        ScioCalibrationReading calibration = new ScioCalibrationReading();
        calibration.setBeforeTemperature(30f);
        calibration.setAfterTemperature(30f);
        // The timestamp is backdated by the given age; for example, 61 * MINUTE makes the
        // reference 3,660,000 ms old.
        calibration.setWhiteReference(new ScioInternalReading(null, "white", "dark", "gradient",
                System.currentTimeMillis() - whiteReferenceAgeMillis, true));
        preferences.storeCalibrationData(calibration);
        // The device starts at the reference's 30 degrees, so the temperature check stays quiet
        // until a test changes it.
        setTemperature(30f);
    }

    private void setTemperature(float aptina) {
        // Only the aptina value varies; the other two readings are 0 in every test.
        preferences.storeLastTemperature(new DeviceTemperature(aptina, 0f, 0f));
    }

    @Test
    public void neverCalibrated_untilAWhiteReferenceIsStored() {
        assertEquals(CalibrateStatus.NEVER, device.isCalibrationNeeded());
        calibrate(20, 60, 4f, 0);
        assertEquals(CalibrateStatus.NO_NEED, device.isCalibrationNeeded());
    }

    @Test
    public void timeThreshold_isStoredInMinutesAndComparedInMilliseconds() {
        // A 60-minute threshold is 3,600,000 ms, so a reference 59 minutes old is under it and one
        // 61 minutes old is over it.
        calibrate(20, 60, 4f, 59 * MINUTE);
        assertEquals(CalibrateStatus.NO_NEED, device.isCalibrationNeeded());
        calibrate(20, 60, 4f, 61 * MINUTE);
        assertEquals(CalibrateStatus.TIME_THRESHOLD, device.isCalibrationNeeded());
    }

    @Test
    public void scanThreshold_isReachedOnTheNthScanSinceCalibration() {
        // With a limit of 3, two counted scans still pass and the third reaches the limit, so the
        // limit counts as reached on equality.
        calibrate(3, 60, 4f, 0);
        preferences.increaseNumberOfScans();
        preferences.increaseNumberOfScans();
        assertEquals(CalibrateStatus.NO_NEED, device.isCalibrationNeeded());
        preferences.increaseNumberOfScans();
        assertEquals(CalibrateStatus.EXCEED_SCANS_LIMIT, device.isCalibrationNeeded());
    }

    @Test
    public void temperatureThreshold_comparesWithTheWhiteReferenceTemperature() {
        calibrate(20, 60, 4f, 0);
        // The reference was taken at 30 degrees. 33.5 differs by 3.5, under the 4-degree limit,
        // while 25 differs by 5, over it.
        setTemperature(33.5f);
        assertEquals(CalibrateStatus.NO_NEED, device.isCalibrationNeeded());
        setTemperature(25f);
        assertEquals(CalibrateStatus.TEMP_THRESHOLD, device.isCalibrationNeeded());
    }

    @Test
    public void zeroThresholds_turnTheirChecksOff() {
        // With all limits at zero, a day-old reference, 50 scans and a 30-degree jump still give
        // NO_NEED.
        calibrate(0, 0, 0f, 24 * 60 * MINUTE);
        for (int i = 0; i < 50; i++) {
            preferences.increaseNumberOfScans();
        }
        setTemperature(60f);
        assertEquals(CalibrateStatus.NO_NEED, device.isCalibrationNeeded());
    }
}
