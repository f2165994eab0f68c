/*
 * Drives the app from a signed-in, paired state to scanning, with a cloud object that serves
 * collections and stores records, and a device object whose placement and button presses produce
 * scans. Each test starts the cloud, adds a user, the "Apples" collection and its "Variety"
 * attribute, installs the device, and writes the token and pairing to Prefs before AppHost
 * launches anything; tearDown stops the cloud. openScanScreen and calibrateIfAskedThenScanScreen
 * walk the screens as a user would. The assertions then read what the cloud stored and what the
 * current screen shows or the chart draws.
 */
package com.jalvotec.researcher;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jalvotec.researcher.activities.CalibrateActivity;
import com.jalvotec.researcher.activities.CollectionActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.ExternalLightScanActivity;
import com.jalvotec.researcher.activities.ResultsActivity;
import com.jalvotec.researcher.activities.SampleActivity;
import com.jalvotec.researcher.activities.SampleScreenActivity;
import com.jalvotec.researcher.activities.ScanActivity;
import com.jalvotec.researcher.activities.WeakSignalActivity;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.widgets.ChartView;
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

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning a sample, its record and results, and the location tagging of scans. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Started again for each test. Tests read stored records from it after the app has uploaded
     * them, and some stop it part-way through to cut the connection.
     */
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;
    private ScioDeviceStandIn device;
    /**
     * Every scan in this class goes to this collection, and its id keys each record lookup.
     */
    private CloudData.Collection collection;
    /**
     * The String attribute whose value the new-sample form sets; record attributes are keyed by
     * its id.
     */
    private CloudData.Attribute variety;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        // The app is pointed at this cloud right after it starts, before the user, collection and
        // token that the test depends on are added.
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        collection = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        variety = cloud.addAttribute(collection.id, "Variety", "String");
        // Installed before Prefs are written, because the pairing below reads the device's name,
        // address and id.
        device = ScioDeviceStandIn.install();
        // signed in, with the device paired as SelectDeviceActivity leaves it
        Prefs prefs = new Prefs(app);
        prefs.setToken(cloud.tokenFor("ann@example.com"));
        // Each value comes from the installed device, so the app's paired device and the device
        // the test controls are the same.
        prefs.setBTDevice(device.getName(), device.getAddress())
                .setSCiOId(device.getDeviceId())
                .setDeviceI2STag(ScioDeviceStandIn.I2S_TAG);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * From the start to the scan screen of a new sample in the collection "Apples", as a user goes
     * there; the device is calibrated on the way when the app asks for it.
     */
    static Activity openScanScreen(AppHost host, ScioDeviceStandIn device, String varietyValue) {
        // Static, taking host and device as parameters, so it needs none of the instance's fields;
        // the private overload below passes its own.
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        // The typed value goes into the form's value field. In this collection that field belongs
        // to "Variety", which scanUploadsTheRecordAndShowsItsResult then checks on the stored
        // record.
        host.type(R.id.edtValue, varietyValue);
        host.click(R.id.btnNext);
        return calibrateIfAskedThenScanScreen(host, device);
    }

    /** The device is calibrated when the app asks for it on the way to the scan screen. */
    private static Activity calibrateIfAskedThenScanScreen(AppHost host, ScioDeviceStandIn device) {
        // Checks only the screen that is current right after the step that led here. When
        // calibration is not asked for, the wait below goes straight to the scan screen.
        if (host.current() instanceof CalibrateActivity) {
            // The device is placed on the white reference before the calibrate button is pressed,
            // so calibration reads that reference.
            device.placeOnWhiteReference();
            host.click(R.id.btnCalibrate);
        }
        // Returns the activity that satisfied the wait. externalLightScanWhenTheRolloutAsksForIt
        // checks its class and expects ExternalLightScanActivity there.
        return host.waitFor(ScanActivity.class);
    }

    private Activity openScanScreen(String varietyValue) {
        return openScanScreen(host, device, varietyValue);
    }

    /**
     * Reads the texts of whatever screen is current when called, so callers wait for the screen
     * first.
     */
    private List<String> texts() {
        return host.texts(host.current());
    }

    /** The lines the results chart draws, as the display draws the screen. */
    private ILineDataSet drawnSpectrum() {
        // The screen is drawn first, so the chart holds data for the toggles set so far before it
        // is read.
        host.draw();
        LineData data = ((ChartView) host.find(R.id.wrapperChart)).getChart().getData();
        // Takes the last data set as the spectrum line that each toggle check reads; the chart
        // must hold at least one set.
        return data.getDataSets().get(data.getDataSets().size() - 1);
    }

    @Test
    public void scanUploadsTheRecordAndShowsItsResult() {
        // The first scan is started with the device's own button, and the second with the app's
        // scan button.
        openScanScreen("Gala");
        // setTemperature chains on the returned placement. 28 °C shows as "28°C / 82°F" because 28
        // × 9 / 5 + 32 = 82.4, which is shown as 82.
        device.placeOnSample(3).setTemperature(28);
        device.pressButton();
        host.waitFor(ResultsActivity.class);

        List<CloudData.Record> records = cloud.records(collection.id);
        // Exactly one record means the first scan made exactly one upload.
        assertEquals(1, records.size());
        CloudData.Record record = records.get(0);
        assertEquals("Gala", record.attributes.get(variety.id));
        assertEquals(device.getDeviceId(), record.deviceId);
        // The sample name on screen is built from the stored record, so the screen and the cloud
        // agree on which sample was scanned.
        assertTrue(texts().containsAll(java.util.Arrays.asList("Sample " + record.sampleName, "Scan 1",
                "28°C / 82°F", "Take 3 scans of each sample for best results")));
        // The warning area is hidden for a normal scan; the dark scan at the end is where a
        // warning is expected.
        assertEquals(android.view.View.GONE, host.find(R.id.lytWarning).getVisibility());

        // raw: the reflectance the cloud computed, from 740 nm
        ILineDataSet raw = drawnSpectrum();
        assertEquals(record.reflectance.length, raw.getEntryCount());
        assertEquals(740f, raw.getEntryForIndex(0).getX(), 0f);
        // Checks every 30th point rather than all of them, each within 1e-6 of the cloud's value
        // cast to float.
        for (int i = 0; i < raw.getEntryCount(); i += 30) {
            assertEquals((float) record.reflectance[i], raw.getEntryForIndex(i).getY(), 1e-6f);
        }
        // processed: smoothed over 35 points and derived, so it starts 17 nm later
        host.click(R.id.tglProcess11);
        ILineDataSet processed = drawnSpectrum();
        assertEquals(757f, processed.getEntryForIndex(0).getX(), 0f);
        assertTrue(processed.getEntryCount() < raw.getEntryCount());
        // normalized: mean 0, standard deviation 1
        host.click(R.id.tglProcess11);
        host.click(R.id.tglNormalize11);
        ILineDataSet normalized = drawnSpectrum();
        double sum = 0;
        double squares = 0;
        for (int i = 0; i < normalized.getEntryCount(); i++) {
            sum += normalized.getEntryForIndex(i).getY();
            squares += normalized.getEntryForIndex(i).getY() * normalized.getEntryForIndex(i).getY();
        }
        // With a mean of 0, the mean of the squares equals the variance. The next check, 1 within
        // 1e-2, therefore means a standard deviation of 1.
        assertEquals(0, sum / normalized.getEntryCount(), 1e-3);
        assertEquals(1, squares / normalized.getEntryCount(), 1e-2);

        // the app's button scans the same sample again: a weak signal is warned of
        device.placeOnDarkSample();
        host.click(R.id.btnScan);
        host.waitFor(ResultsActivity.class);
        records = cloud.records(collection.id);
        assertEquals(2, records.size());
        // Both records share one batch id, so the repeat scan is stored as part of the same
        // sample.
        assertEquals(records.get(0).batchId, records.get(1).batchId);
        assertTrue(texts().contains("Scan 2"));
        // The warning's "Why?" link opens the weak-signal screen; reaching that screen shows the
        // warning appeared for this scan.
        host.clickText("Why?");
        host.waitFor(WeakSignalActivity.class);
    }

    @Test
    public void addScanFromTheSampleScreenKeepsItsValuesAndTheNextFormStaysOpen() {
        // An extra Boolean attribute, so the test can show a non-String value carried from the
        // sample to its new scan.
        CloudData.Attribute organic = cloud.addAttribute(collection.id, "Organic", "Boolean");
        java.util.Map<String, Object> values = new java.util.HashMap<>();
        values.put("Variety", "Gala");
        values.put("Organic", true);
        // Stored as sample "1" with reflectance 0.3 at every wavelength. Its batch id is the one
        // the new scan must join.
        CloudData.Record gala = cloud.addRecord(collection.id, "1", nm -> 0.3, values);
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.clickText("Sample 1");
        host.waitFor(SampleScreenActivity.class);
        // From the sample screen, the add menu goes straight to calibration or scanning, with no
        // new-sample form.
        host.click(R.id.btnAddMenu);
        calibrateIfAskedThenScanScreen(host, device);
        device.placeOnSample(3);
        host.click(R.id.btnScan);
        host.waitFor(ResultsActivity.class);
        // Index 1 is the new scan, stored after the record added above.
        CloudData.Record added = cloud.records(collection.id).get(1);
        assertEquals(gala.batchId, added.batchId);
        // The Boolean value comes from the sample, since no form was filled on this path.
        assertEquals(Boolean.TRUE, added.attributes.get(organic.id));

        host.click(R.id.btnDone);
        host.waitFor(SampleScreenActivity.class);
        // Back from the sample screen reaches the collection, and the new-sample form must still
        // open from there.
        host.pressBack();
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
    }

    @Test
    public void scanErrorsAreShownAsTheServerAnswers() {
        openScanScreen("Fuji");
        // pointed at nothing: the cloud finds no signal (422 InvalidScan)
        device.placeOnNothing();
        host.click(R.id.btnScan);
        // Uses run rather than waitFor because a failed scan leaves the app on the scan screen;
        // three seconds lets the server's answer arrive and be shown.
        host.run(Duration.ofSeconds(3));
        assertTrue(texts().contains("Scan failed"));
        assertTrue(texts().contains("The scan was not valid. Hold the device against the sample and scan again."));
        // light around the sample: its dark is far above the calibration's (422 SampleHighAmbient)
        device.placeOnSample(2).setAmbientLight(10000);
        host.clickText("Scan again");
        host.run(Duration.ofSeconds(3));
        assertTrue(texts().contains("There was too much light around the sample. Cover it and scan again."));
        // no internet: a popup, and the ready screen again
        device.setAmbientLight(0);
        cloud.stop();
        host.clickText("Scan again");
        host.run(Duration.ofSeconds(3));
        assertTrue(texts().contains("No internet connection. Check your connection and try again."));
        assertTrue(texts().contains("Scan your sample"));
        // None of the three attempts stored a record.
        assertTrue(cloud.records(collection.id).isEmpty());
    }

    @Test
    public void externalLightScanWhenTheRolloutAsksForIt() {
        // The flag is on from the start of this test, so the path to the scan screen ends on the
        // external-light screen instead.
        cloud.setRolloutFlag("use_external_light", true);
        Activity scan = openScanScreen("Gala");
        // openScanScreen waits for ScanActivity, yet the activity it returns here is
        // ExternalLightScanActivity.
        assertSame(ExternalLightScanActivity.class, scan.getClass());
        device.placeOnSample(5);
        host.click(R.id.btnScan);
        host.waitFor(ResultsActivity.class);
        assertEquals(1, cloud.records(collection.id).size());
        // The record carries the typed variety, as it does on the standard scan screen.
        assertEquals("Gala", cloud.records(collection.id).get(0).attributes.get(variety.id));
    }

    @Test
    public void scanCarriesTheLastKnownLocationWhenAllowed() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3702);
        here.setLongitude(4.8952);
        // The fix is stamped with the current time, so it is a recent last-known location.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // not allowed: the scan goes without a location
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openScanScreen("Gala");
        device.placeOnSample(1);
        host.click(R.id.btnScan);
        host.waitFor(ResultsActivity.class);
        assertNull(cloud.records(collection.id).get(0).mobileGps);

        // allowed: the next sample's scan carries where the phone is
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Done here returns to the collection, whereas in
        // addScanFromTheSampleScreenKeepsItsValuesAndTheNextFormStaysOpen it returns to the sample
        // screen.
        host.click(R.id.btnDone);
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        host.type(R.id.edtValue, "Fuji");
        host.click(R.id.btnNext);
        // The wait expects the scan screen at once, with no calibration step in between.
        host.waitFor(ScanActivity.class);
        // The device is still on sample 1 from the first scan.
        host.click(R.id.btnScan);
        host.waitFor(ResultsActivity.class);
        CloudData.Record record = cloud.records(collection.id).get(1);
        // Compared within 1e-9, so the coordinates arrive exactly as they were set on the
        // LocationManager.
        assertEquals(52.3702, record.mobileGps.getDouble("latitude"), 1e-9);
        assertEquals(4.8952, record.mobileGps.getDouble("longitude"), 1e-9);
    }
}
