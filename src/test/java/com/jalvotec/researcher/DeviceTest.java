/*
 * Runs the researcher app's device screens through AppHost against a ScioDeviceStandIn and a
 * CloudStandIn, with a token stored for one user before each test. Each test launches the app,
 * moves between activities by clicks and back presses, and advances the looper clock with run. It
 * then checks the pairing stored in Prefs, the visibility of the no-device and low-battery alerts,
 * and the texts on screen. Tests that start paired call storePairing before launch, and
 * waitOnWallClock covers the checks that also depend on real elapsed time.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvotec.common.widgets.BatteryLevelView;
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

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pairing a device, and the device status on the device-aware screens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;
    private ScioDeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        // Setting the system property dev.log sends Robolectric's log output to standard out.
        if (Boolean.getBoolean("dev.log")) ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        // The stored token gives the app a session for the added user from launch.
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        device = ScioDeviceStandIn.install();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The screens give a connection a grace time measured on the wall clock, which runs apart from
     * the looper clock the host advances: a user waiting a few seconds lets both run.
     */
    private void waitOnWallClock() throws InterruptedException {
        // The sleep lets the wall-clock grace time pass, and the looper run then lets the screens
        // act on it.
        Thread.sleep(2100);
        host.run(Duration.ofSeconds(3));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first starting from the view itself. The first match in child order wins,
        // and null means no view of that type exists anywhere below.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device as an earlier pairing left it stored. */
    private void storePairing() {
        // setBTDevice returns the Prefs, so the firmware version is stored in the same chain.
        new Prefs(app).setBTDevice(device.getName(), device.getAddress()).setDeviceFWVersion(160);
    }

    private CloudData.Collection openCollection() {
        // A collection with one String attribute is made in the cloud before launch, so the list
        // shows it.
        CloudData.Collection c = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        cloud.addAttribute(c.id, "Variety", "String");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        // Three looper seconds after opening give the screen time to connect to the stored device.
        host.run(Duration.ofSeconds(3));
        return c;
    }

    @Test
    public void pairFromWelcome() throws InterruptedException {
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.btnHaveScio);
        host.waitFor(SelectDeviceActivity.class);
        // while it searches the strip animates: a step (250 ms on the wall clock) later its left
        // cap is dark
        Thread.sleep(300);
        host.draw();
        ImageView leftCap = (ImageView) host.find(R.id.imgWorkingLeft);
        // shadowOf reports the resource the drawable was made from, which tells the dark cap apart
        // from the others.
        assertEquals(R.drawable.working_left_black, shadowOf(leftCap.getDrawable()).getCreatedFromResId());
        host.clickText(device.getName());
        // a device never calibrated is calibrated first
        host.waitFor(CalibrateActivity.class);
        // Backing out of calibration still leaves the pairing stored, and the app moves on to the
        // collections list.
        host.pressBack();
        host.waitFor(CollectionsActivity.class);
        Prefs prefs = new Prefs(app);
        assertEquals(device.getAddress(), prefs.getBTDeviceAddress());
        assertEquals("SCiO-3456", prefs.getBTDeviceName());
        assertEquals(device.getDeviceId(), prefs.getSCiOId());
        // The device id is stored under both keys.
        assertEquals(device.getDeviceId(), prefs.getConnectedDeviceSerialNumber());
    }

    @Test
    public void pairingTimesOut() {
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.btnHaveScio);
        host.waitFor(SelectDeviceActivity.class);
        // it is found, takes the connection, then answers nothing
        device.hang();
        host.clickText(device.getName());
        // After 35 looper seconds the screen shows the communication error and no address has been
        // stored.
        host.run(Duration.ofSeconds(35));
        assertTrue(host.texts(host.current()).contains("SCiO communication error"));
        assertNull(new Prefs(app).getBTDeviceAddress());
    }

    @Test
    public void nothingFoundThenSkip() {
        device.switchOff();
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.btnHaveScio);
        host.waitFor(SelectDeviceActivity.class);
        // Twelve looper seconds of searching pass with the device switched off.
        host.run(Duration.ofSeconds(12));
        // nothing under the list's header row
        assertEquals(1, ((ListView) host.find(R.id.list)).getAdapter().getCount());
        host.clickText("My device is not listed");
        host.waitFor(ScioNotListedActivity.class);
        host.pressBack();
        // Two back presses leave the not-listed screen and the search, returning to the welcome
        // screen.
        host.pressBack();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        // Skip followed by cancel reaches the collections list without storing a device.
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        assertNull(new Prefs(app).getBTDeviceAddress());
    }

    @Test
    public void connectionAndBattery() throws Exception {
        storePairing();
        device.setBattery(10, true);
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.run(Duration.ofSeconds(3));
        // At 10 percent the low-battery alert shows on the collections list, and the drawer shows
        // the level.
        assertEquals(View.VISIBLE, host.find(R.id.alertNoBat).getVisibility());
        host.click(R.id.btnHamburger);
        assertTrue(host.texts(host.current()).contains("10%"));
        host.pressBack();

        openCollection();
        assertTrue(device.isConnected());
        assertEquals(View.GONE, host.find(R.id.alertNoScio).getVisibility());
        assertEquals(View.VISIBLE, host.find(R.id.alertNoBat).getVisibility());
        host.click(R.id.btnHamburger);
        assertTrue(host.texts(host.current()).contains("10%"));
        BatteryLevelView battery = find(host.current().getWindow().getDecorView(), BatteryLevelView.class);
        // getCompoundDrawables is ordered left, top, right, bottom, so index 2 is the icon on the
        // right. At 10 percent and charging, that icon is battery_0_charging.
        assertEquals(R.drawable.battery_0_charging, shadowOf(battery.getCompoundDrawables()[2]).getCreatedFromResId());
        host.pressBack();

        device.goOutOfRange();
        waitOnWallClock();
        // With the device out of range, the no-device alert appears once the grace time has passed
        // on both clocks.
        assertEquals(View.VISIBLE, host.find(R.id.alertNoScio).getVisibility());
        device.comeBackInRange();
        // Back in range, five looper seconds are enough to reconnect and hide the alert.
        host.run(Duration.ofSeconds(5));
        assertTrue(device.isConnected());
        assertEquals(View.GONE, host.find(R.id.alertNoScio).getVisibility());
    }

    @Test
    public void deviceButtonStartsScan() {
        storePairing();
        CloudData.Collection c = openCollection();
        device.pressButton();
        // A button press on the collection screen, before any sample exists, is let settle before
        // the new sample is started.
        host.settle();
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        host.type(R.id.edtValue, "Gala");
        host.click(R.id.btnNext);
        host.waitFor(CalibrateActivity.class);
        // On the calibration screen the button leads on to scanning; on the scan screen, with the
        // sample placed, it leads to the results.
        device.pressButton();
        host.waitFor(ScanActivity.class);
        device.placeOnSample(3);
        device.pressButton();
        host.waitFor(ResultsActivity.class);
        // The scan ends as one record in the collection on the cloud.
        assertEquals(1, cloud.records(c.id).size());
    }

    @Test
    public void noBluetooth() throws Exception {
        storePairing();
        // The adapter is turned off before launch, so the stored device cannot be reached.
        BluetoothAdapter.getDefaultAdapter().disable();
        host.launch();
        host.waitFor(CollectionsActivity.class);
        waitOnWallClock();
        assertEquals(View.VISIBLE, host.find(R.id.alertNoScio).getVisibility());
        host.click(R.id.alertNoScio);
        host.waitFor(SelectDeviceActivity.class);
        // Turning Bluetooth on from the device screen is enough for the app to connect within five
        // looper seconds and show that it is connected.
        host.click(R.id.enableBT);
        host.run(Duration.ofSeconds(5));
        assertTrue(device.isConnected());
        assertTrue(host.texts(host.current()).contains("Connected to"));
    }
}
