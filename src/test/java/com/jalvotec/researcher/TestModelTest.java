package com.jalvotec.researcher;

import android.app.Application;

import com.jalvotec.researcher.activities.CalibrateActivity;
import com.jalvotec.researcher.activities.CollectionActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.ScanActivity;
import com.jalvotec.researcher.activities.TestMultiModelActivity;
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

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 24: test a collection's models with scans. */
@RunWith(RobolectricTestRunner.class)
public class TestModelTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;
    private ScioDeviceStandIn device;
    private CloudData.Collection collection;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        collection = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        CloudData.Attribute variety = cloud.addAttribute(collection.id, "Variety", "String");
        // what the models learnt from: two scans of each variety
        double[][] learnt = {{0.39, 0.41}, {0.54, 0.56}};
        String[] names = {"Gala", "Fuji"};
        for (int v = 0; v < 2; v++) {
            for (double r : learnt[v]) {
                cloud.addRecord(collection.id, names[v], nm -> r, Collections.singletonMap("Variety", names[v]));
            }
        }
        cloud.addModel(collection.id, variety.id, "Variety", 1);
        cloud.addModel(collection.id, variety.id, "Variety of 2", 2);
        device = ScioDeviceStandIn.install();
        Prefs prefs = new Prefs(app);
        prefs.setToken(cloud.tokenFor("ann@example.com"));
        prefs.setBTDevice(device.getName(), device.getAddress())
                .setSCiOId(device.getDeviceId())
                .setDeviceI2STag(ScioDeviceStandIn.I2S_TAG);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void explore() {
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnTestModel);
        host.waitFor(CalibrateActivity.class);
        host.click(R.id.btnCalibrate);
        host.waitFor(ScanActivity.class);
        System.out.println("B " + host.texts(host.current()));
        device.placeOnSample(1);
        host.click(R.id.btnScan);
        host.waitFor(TestMultiModelActivity.class);
        System.out.println("C " + host.texts(host.current()));
        host.click(R.id.btnScan);
        host.run(Duration.ofSeconds(3));
        System.out.println("D " + host.texts(host.current()));
        device.placeOnDarkSample();
        device.pressButton();
        host.run(Duration.ofSeconds(3));
        System.out.println("E " + host.texts(host.current()));
        device.placeOnNothing();
        device.pressButton();
        host.run(Duration.ofSeconds(3));
        System.out.println("F " + host.texts(host.current()));
    }
}
