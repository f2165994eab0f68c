package com.jalvotec.researcher;

import android.app.Application;

import com.jalvotec.researcher.activities.*;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
public class SamplesTest {
    private CloudStandIn cloud;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        host = new AppHost().onScreen((a, t) -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + t));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    void p() { System.out.println("  -> " + host.current().getClass().getSimpleName() + " " + host.texts(host.current())); }

    static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void explore() {
        CloudData.Collection c = cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        cloud.addAttribute(c.id, "Variety", "String");
        cloud.addAttribute(c.id, "Weight", "Numeric").numericUnit = "g";
        cloud.addAttribute(c.id, "Organic", "Boolean");
        cloud.addRecord(c.id, "1", nm -> 0.3 + nm / 10000.0, values("Variety", "Gala", "Weight", 120.0, "Organic", true));
        cloud.addRecord(c.id, "2", nm -> 0.2 + nm / 20000.0, values("Variety", "Fuji", "Weight", 150.5, "Organic", false));
        CloudData.Record r3 = cloud.addRecord(c.id, "3", nm -> 0.25, values("Variety", "Gala", "Weight", 99.0, "Organic", false));
        cloud.addScan(r3, nm -> 0.25 + (nm - 740) / 5000.0);
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        p();
        host.select(R.id.spnGroupBy, "Variety");
        p();
        host.clickText("Gala");
        p();
        host.click(R.id.sortBy);
        p();
        host.clickText("Sample 3");
        SampleScreenActivity ss = host.waitFor(SampleScreenActivity.class);
        p();
        host.clickText("Scans");
        p();
        com.jalvotec.researcher.widgets.ChartView chart = (com.jalvotec.researcher.widgets.ChartView) host.find(R.id.wrapperChart);
        System.out.println("chart " + chart.getWidth() + "x" + chart.getHeight() + " vis=" + chart.getVisibility());
        System.out.println(cloud.records(c.id).size());
        host.draw();
        System.out.println("sets " + chart.getChart().getData().getDataSetCount() + " entries " + chart.getChart().getData().getDataSetByIndex(0).getEntryCount()+ " first " + chart.getChart().getData().getDataSetByIndex(0).getEntryForIndex(0));
        android.widget.ListView scans = (android.widget.ListView) host.find(R.id.scan_list);
        System.out.println("scans " + scans.getCount());
        scans.getChildAt(1).performLongClick();
        host.settle();
        p();
        host.click(R.id.btnOk);
        p();
        System.out.println(cloud.records(c.id).size());
        host.click(R.id.btnAddMenu);
        p();
        System.out.println(host.current().getIntent().getExtras());

    }
}
