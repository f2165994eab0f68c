package com.jalvotec.researcher;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;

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

/** Jobs 17 (pair a device) and 18 (device status on the device-aware screens). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;
    private ScioDeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        if (Boolean.getBoolean("dev.log")) ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        device = ScioDeviceStandIn.install();
        host = new AppHost().onScreen((a, t) -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + t));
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
        Thread.sleep(2100);
        host.run(Duration.ofSeconds(3));
    }

    @Test
    public void pairFromWelcome() {
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.btnHaveScio);
        host.waitFor(SelectDeviceActivity.class);
        host.clickText(device.getName());
        // a device never calibrated is calibrated first
        host.waitFor(CalibrateActivity.class);
        host.pressBack();
        host.waitFor(CollectionsActivity.class);
        Prefs prefs = new Prefs(app);
        assertEquals(device.getAddress(), prefs.getBTDeviceAddress());
        assertEquals("SCiO-3456", prefs.getBTDeviceName());
        assertEquals(device.getDeviceId(), prefs.getSCiOId());
        assertEquals(device.getDeviceId(), prefs.getConnectedDeviceSerialNumber());
    }

    @Test
    public void nothingFoundThenSkip() {
        device.switchOff();
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.btnHaveScio);
        host.waitFor(SelectDeviceActivity.class);
        host.run(Duration.ofSeconds(12));
        assertEquals(0, ((ListView) host.find(R.id.list)).getAdapter().getCount() - 1);
        host.clickText("My device is not listed");
        host.waitFor(ScioNotListedActivity.class);
        host.pressBack();
        host.pressBack();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        System.out.println(host.texts(host.current()));
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        assertNull(new Prefs(app).getBTDeviceAddress());
    }

    @Test
    public void statusOnScreens() throws Exception {
        new Prefs(app).setBTDevice(device.getName(), device.getAddress());
        CloudData.Collection c = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        cloud.addAttribute(c.id, "Variety", "String");
        device.setBattery(10, true);
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.run(Duration.ofSeconds(5));
        assertTrue(device.isConnected());
        System.out.println(host.texts(host.current()));
        assertEquals(View.GONE, host.find(R.id.alertNoScio).getVisibility());
        assertEquals(View.VISIBLE, host.find(R.id.alertNoBat).getVisibility());
        host.click(R.id.btnHamburger);
        System.out.println(host.texts(host.current()));
        host.pressBack();

        device.goOutOfRange();
        waitOnWallClock();
        assertEquals(View.VISIBLE, host.find(R.id.alertNoScio).getVisibility());
        device.comeBackInRange();
        host.run(Duration.ofSeconds(5));
        assertTrue(device.isConnected());
        assertEquals(View.GONE, host.find(R.id.alertNoScio).getVisibility());

        device.pressButton();
        host.settle();
        System.out.println(host.texts(host.current()));
        assertEquals(View.VISIBLE, host.find(R.id.btnNewSample).getVisibility());
    }

    @Test
    public void noBluetooth() throws Exception {
        new Prefs(app).setBTDevice(device.getName(), device.getAddress());
        BluetoothAdapter.getDefaultAdapter().disable();
        host.launch();
        host.waitFor(CollectionsActivity.class);
        waitOnWallClock();
        assertEquals(View.VISIBLE, host.find(R.id.alertNoScio).getVisibility());
        host.click(R.id.alertNoScio);
        host.waitFor(SelectDeviceActivity.class);
        System.out.println(host.texts(host.current()));
        host.click(R.id.enableBT);
        host.run(Duration.ofSeconds(5));
        System.out.println(host.texts(host.current()));
    }
}
