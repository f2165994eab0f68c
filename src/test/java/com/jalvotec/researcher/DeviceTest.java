package com.jalvotec.researcher;

import android.app.Application;

import com.jalvotec.researcher.activities.*;
import com.jalvotec.researcher.utils.Prefs;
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

    @Test
    public void pair() {
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.btnHaveScio);
        host.waitFor(SelectDeviceActivity.class);
        host.run(Duration.ofSeconds(3));
        System.out.println(host.texts(host.current()));
        host.clickText(device.getName());
        host.run(Duration.ofSeconds(10));
        System.out.println(host.current() + " " + host.texts(host.current()));
        System.out.println(new Prefs(app).getBTDeviceAddress());
    }
}
