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
import static org.robolectric.Shadows.shadowOf;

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

    private CloudData.Collection collection;

    private ScanActivity openScanScreen(String variety) {
        collection = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        cloud.addAttribute(collection.id, "Variety", "String");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        host.type(R.id.edtValue, variety);
        host.click(R.id.btnNext);
        host.waitFor(CalibrateActivity.class);
        host.click(R.id.btnCalibrate);
        return host.waitFor(ScanActivity.class);
    }

    @Test
    public void quick() {
        openScanScreen("Gala");
        device.placeOnSample(3);
        host.click(R.id.quick);
        host.click(R.id.btnScan);
        host.waitFor(QuickScanActivity.class);
        System.out.println(host.texts(host.current()));
        device.placeOnSample(4);
        host.click(R.id.btnScan);
        host.run(Duration.ofSeconds(5));
        System.out.println(host.texts(host.current()));
        System.out.println(cloud.records(collection.id).size());
        System.out.println(app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs());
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
        host.type(R.id.edtValue, "Gala");
        host.click(R.id.btnNext);
        host.waitFor(CalibrateActivity.class);
        host.click(R.id.btnCalibrate);
        host.waitFor(ScanActivity.class);
        System.out.println(host.current() + " " + host.texts(host.current()));
        device.placeOnSample(3);
        host.click(R.id.btnScan);
        host.run(Duration.ofSeconds(5));
        System.out.println(host.current() + " " + host.texts(host.current()));
        host.run(Duration.ofSeconds(5));
        System.out.println(host.current() + " " + host.texts(host.current()));
        System.out.println(cloud.records(c.id).size() + " " + cloud.records(c.id).get(0).attributes + " " + cloud.records(c.id).get(0).reflectance[100]);
        com.jalvotec.researcher.widgets.ChartView chart = (com.jalvotec.researcher.widgets.ChartView) host.find(R.id.wrapperChart);
        System.out.println("data " + chart.getChart().getData());
        host.current().getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100,100,android.graphics.Bitmap.Config.ARGB_8888)));
        System.out.println("data " + chart.getChart().getData());
        host.click(R.id.tglProcess11);
        System.out.println("data " + chart.getChart().getData());
    }
}
