package com.jalvotec.researcher;

import android.app.Application;

import com.jalvotec.researcher.activities.*;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        if (Boolean.getBoolean("j1.log")) ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret").firstName = "Ann";
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        new Prefs(app).setUserEmail("ann@example.com");
        new Prefs(app).setBTDevice("SCiO-123456", "F4:5E:AB:12:34:56");
        host = new AppHost().onScreen((a, t) -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + t));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void feedback() {
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnContextualSettings);
        host.clickText("Feedback");
        host.waitFor(FeedbackActivity.class);
        host.select(R.id.spnMood, "Unhappy");
        host.select(R.id.spnType, "Problem");
        host.type(R.id.txtMessage, "It broke");
        host.click(R.id.btnSend);
        host.waitFor(CollectionsActivity.class);
        org.json.JSONObject f = cloud.feedback().get(0); f.remove("attachments"); System.out.println(f);
    }

    @Test
    public void about() {
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText("About");
        host.waitFor(AboutActivity.class);
        host.click(R.id.btnTnC);
        System.out.println(host.toOtherApps());
        host.click(R.id.btnIntroduction);
        host.waitFor(OnboardingActivity.class);
        { android.widget.TextView tv = host.current().findViewById(R.id.body); android.text.Layout l = tv.getLayout();
          String w = "Watch the introduction video"; int mid = tv.getText().toString().indexOf(w) + w.length()/2;
          int line = l.getLineForOffset(mid); float x = l.getPrimaryHorizontal(mid);
          System.out.println("DBG layout " + l + " mid " + mid + " line " + line + " x " + x + " top " + l.getLineTop(line) + " bottom " + l.getLineBottom(line)
             + " back line " + l.getLineForVertical((l.getLineTop(line)+l.getLineBottom(line))/2) + " off " + l.getOffsetForHorizontal(line, x) + " w " + tv.getWidth() + " h " + tv.getHeight() + " text class " + tv.getText().getClass() + " enabled " + tv.isEnabled() + " mm " + tv.getMovementMethod()); }
        host.clickLink("Watch the introduction video");
        host.waitFor(VideoViewActivity.class);
        host.pressBack();
        host.waitFor(OnboardingActivity.class);
        host.clickLink("Read the quick start guide");
        host.waitFor(ScioWebViewActivity.class);
        System.out.println(org.robolectric.Shadows.shadowOf((android.webkit.WebView) host.current().findViewById(R.id.web)).getLastLoadedUrl());
        host.pressBack();
        host.click(R.id.close);
        host.waitFor(AboutActivity.class);
        host.pressBack();
        host.click(R.id.btnContextualSettings);
        host.clickText("Help");
        host.waitFor(ScioWebViewActivity.class);
    }

    @Test
    public void weak() {
        com.jalvotec.stubs.device.ScioDeviceStandIn device = com.jalvotec.stubs.device.ScioDeviceStandIn.install();
        new Prefs(app).setBTDevice(device.getName(), device.getAddress());
        com.jalvotec.stubs.cloud.CloudData.Collection collection = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        cloud.addAttribute(collection.id, "Variety", "String");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        host.type(R.id.edtValue, "Gala");
        host.click(R.id.btnNext);
        host.waitFor(CalibrateActivity.class);
        host.click(R.id.btnCalibrate);
        host.waitFor(ScanActivity.class);
        device.placeOnNothing();
        host.click(R.id.btnScan);
        host.waitFor(ResultsActivity.class);
        System.out.println(host.texts(host.current()));
        host.click(R.id.txtWarningWhy);
        host.waitFor(WeakSignalActivity.class);
        System.out.println(host.texts(host.current()));
    }
}
