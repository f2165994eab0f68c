package com.jalvotec.researcher;

import android.app.Application;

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

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;
    private ScioDeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        if (Boolean.getBoolean("scan.log")) ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        device = ScioDeviceStandIn.install();
        new Prefs(app).setBTDevice(device.getName(), device.getAddress());
        host = new AppHost().onScreen((a, t) -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + t));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void explore() {
        CloudData.Collection c = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        cloud.addAttribute(c.id, "Variety", "String");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.run(Duration.ofSeconds(3));
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        System.out.println(host.texts(host.current()));
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        System.out.println(host.texts(host.current()));
    }
}
