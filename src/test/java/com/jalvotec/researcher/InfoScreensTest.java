/*
 * Drives the app's feedback form and its help and information screens through AppHost. It checks
 * what reaches the cloud, which web page or outside app each link opens, and which screen each one
 * returns to. Each test starts from a fresh cloud holding one user whose token and email are
 * stored in Prefs, so the app starts as that user. Tests that store a paired device launch into
 * the collections list, while the one that stores none lands on the welcome screen. The cloud is
 * stopped after every test, and one test stops it early so that loading the feedback form fails.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.jalvotec.researcher.activities.AboutActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.FeedbackActivity;
import com.jalvotec.researcher.activities.OnboardingActivity;
import com.jalvotec.researcher.activities.ResultsActivity;
import com.jalvotec.researcher.activities.ScioWebViewActivity;
import com.jalvotec.researcher.activities.ScioWontTurnOnActivity;
import com.jalvotec.researcher.activities.VideoViewActivity;
import com.jalvotec.researcher.activities.WeakSignalActivity;
import com.jalvotec.researcher.activities.WelcomeActivity;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.device.ScioDeviceStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feedback, and the info screens (about, onboarding, help web pages, video, "won't turn on", weak
 * signal; the navigation drawer and the contextual menu).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        // The app is pointed at this cloud before any user or token exists, so every request the
        // app makes in the test reaches this instance.
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        // A stored token and email let the app open as this user without a sign-in step.
        Prefs prefs = new Prefs(app);
        prefs.setToken(cloud.tokenFor("ann@example.com"));
        prefs.setUserEmail("ann@example.com");
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void paired(String name, String address) {
        // A stored device is what sends launch() to the collections list instead of the welcome
        // screen, as the tests with and without it show.
        new Prefs(app).setBTDevice(name, address);
    }

    private List<String> texts() {
        // Gives the texts shown by whichever screen is in front at the moment of the call.
        return host.texts(host.current());
    }

    private String loadedUrl() {
        // Casts the view with id web on the current screen, so it only works while a web-view
        // screen is in front. Robolectric's shadow records the last URL given to the view.
        return shadowOf((WebView) host.find(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void feedbackFromTheMenuSendsTheChoicesMessageAndScreenshot() throws Exception {
        paired("SCiO-3456", "F4:5E:AB:12:34:56");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        // The contextual menu holds the Feedback and Help items used in these tests.
        host.click(R.id.btnContextualSettings);
        host.clickText("Feedback");
        host.waitFor(FeedbackActivity.class);
        host.select(R.id.spnMood, "Unhappy");
        host.select(R.id.spnType, "Problem");
        host.type(R.id.txtMessage, "The list is empty");
        host.click(R.id.btnSend);
        host.waitFor(CollectionsActivity.class);

        // Only the first feedback request is read. Its first attachment is a Base64 screenshot,
        // and a non-null bitmap after decoding shows it holds a real image.
        JSONObject sent = cloud.feedback().get(0);
        assertEquals("The list is empty", sent.getString("message"));
        assertEquals("Unhappy", sent.getString("feeling"));
        assertEquals("Problem", sent.getString("type"));
        assertEquals("Android Researcher 1.3.1.74 Release", sent.getString("subject"));
        byte[] screenshot = Base64.decode(sent.getJSONArray("attachments").getString(0), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length);
        assertNotNull(image);
    }

    @Test
    public void feedbackWithoutConnectionCloses() {
        paired("SCiO-3456", "F4:5E:AB:12:34:56");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        // Stopping the cloud after the list has loaded leaves the app running but makes the
        // feedback form's fetch fail, so an error dialog with the failure title appears instead of
        // the form.
        cloud.stop();
        host.click(R.id.btnContextualSettings);
        host.clickText("Feedback");
        assertTrue(texts().contains(app.getString(R.string.failed_to_load_feedback_title)));
        host.click(R.id.btnOk);
        host.waitFor(CollectionsActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a tap on a link inside a text needs the real text layout
    public void aboutOnboardingVideoAndHelpPages() {
        paired("SCiO-3456", "F4:5E:AB:12:34:56");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText("About");
        host.waitFor(AboutActivity.class);
        assertTrue(texts().contains("Version 1.3.1.74"));
        host.click(R.id.btnPrivacyPolicy);
        // Links to outside pages leave the app as intents, which host.toOtherApps() collects; the
        // first one must carry the privacy policy address as its data.
        assertEquals(Uri.parse(app.getString(R.string.url_privacy_policy)), host.toOtherApps().get(0).getData());

        host.click(R.id.btnIntroduction);
        host.waitFor(OnboardingActivity.class);
        host.clickLink("Watch the introduction video");
        // The onboarding link opens the in-app player, which gets the video address in its url
        // extra.
        VideoViewActivity video = host.waitFor(VideoViewActivity.class);
        assertTrue(video.getIntent().getStringExtra("url").endsWith(".mp4"));
        host.click(R.id.close);
        host.waitFor(OnboardingActivity.class);
        host.clickLink("Read the quick start guide");
        host.waitFor(ScioWebViewActivity.class);
        // a PDF opens in the document viewer
        assertTrue(loadedUrl().endsWith("?embedded=true&url=https://www.scanner-vendor.example/media/researcher-quick-start.pdf"));
        // Back leaves the web page, close leaves onboarding, and back from About returns to the
        // list.
        host.pressBack();
        host.click(R.id.close);
        host.waitFor(AboutActivity.class);
        host.pressBack();

        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnContextualSettings);
        host.clickText("Help");
        host.waitFor(ScioWebViewActivity.class);
        // Unlike the privacy link, Help is shown inside the app's own web view, so its URL is read
        // from the view.
        assertEquals(app.getString(R.string.settings_help_url), loadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wontTurnOnLeadsToTheOnlineHelp() {
        // Nothing is paired here, so launch lands on the welcome screen, where the "won't turn on"
        // entry lives.
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.wontTurnOn);
        host.waitFor(ScioWontTurnOnActivity.class);
        host.clickLink(app.getString(R.string.scio_not_listed_try_help_link));
        assertEquals(Uri.parse(app.getString(R.string.online_help_link)), host.toOtherApps().get(0).getData());
    }

    @Test
    public void weakSignalExplainedFromTheResult() {
        ScioDeviceStandIn device = ScioDeviceStandIn.install();
        paired(device.getName(), device.getAddress());
        // The collection and its attribute exist before the scan screen opens, and openScanScreen
        // fills that attribute with the given value.
        CloudData.Collection collection = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        cloud.addAttribute(collection.id, "Variety", "String");
        ScanTest.openScanScreen(host, device, "Black olive");
        // A dark sample gives a result with a weak-signal warning, whose Why link opens the
        // explanation.
        device.placeOnDarkSample();
        host.click(R.id.btnScan);
        host.waitFor(ResultsActivity.class);
        host.click(R.id.txtWarningWhy);
        host.waitFor(WeakSignalActivity.class);
        assertTrue(texts().contains("Weak signal"));
    }
}
