package com.jalvotec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.jalvotec.android.R;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioCloudPreferences;
import com.jalvotec.android.sdk.model.ScioCPModel;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.ScioUser;
import com.jalvotec.android.sdk.sciosdk.ScioCloud;
import com.jalvotec.android.sdk.sciosdk.ScioLoginActivity;
import com.jalvotec.android.sdk.sciosdk.ScioSensor;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.sensor.PhoneSensorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A calling app's use of ScioCloud, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScioCloudTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret";

    /** A pale, flat sample and one that rises steeply into the infrared. */
    private static final DoubleUnaryOperator APPLE = nm -> 0.6;
    /**
     * Reflectance climbs linearly with wavelength, from 0.1 at 740 nm through 0.35 at 905 nm to
     * 0.6 at 1070 nm. Its shape differs from APPLE's flat 0.6 although both end at the same value.
     */
    private static final DoubleUnaryOperator AVOCADO = nm -> 0.1 + 0.5 * (nm - 740) / 330;

    private Application app;
    private CloudStandIn cloud;
    /**
     * Set only when fruitCollection runs, so a test that reads their ids must call it first.
     */
    private CloudData.Model kindModel;
    private CloudData.Model ripenessModel;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start(); // also points the SDK (Config) at it
        // Every test starts with this single account; both signedIn and the login page sign in as
        // it.
        cloud.addUser(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signInOnTheWebPageStoresTheTokenAndSignOutDropsIt() throws Exception {
        // setup() runs the activity through its start-up lifecycle, so its WebView has already
        // been given the sign-in page URL that is read below.
        ScioLoginActivity login = Robolectric.buildActivity(ScioLoginActivity.class,
                new Intent(app, ScioLoginActivity.class)
                        .putExtra(ScioLoginActivity.INTENT_APPLICATION_ID, "caller-app")
                        .putExtra(ScioLoginActivity.INTENT_REDIRECT_URI, "https://caller.example/signed-in"))
                .setup().get();
        WebView web = login.findViewById(R.id.scio_sdk_web);

        // What the WebView does with the page the activity loaded: the user signs in on it and the
        // cloud's answer redirects the WebView, which asks the activity's client about the new URL.
        String redirect = signInOnPage(shadowOf(web).getLastLoadedUrl(), EMAIL, PASSWORD);
        // The redirect target goes to the activity's WebViewClient, as a WebView following the 302
        // would do. The assertions below expect this call alone to finish the activity with
        // RESULT_OK and store the token.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A new ScioCloud reads the token from the SDK's preferences, so it sees what the activity
        // stored.
        ScioCloud scioCloud = new ScioCloud(app);
        assertTrue(scioCloud.hasAccessToken());
        assertEquals(EMAIL, user(scioCloud).value.getUsername());

        // The token is read before deletion so that the loop below can ask the cloud whether that
        // exact token still works.
        String token = new ScioCloudPreferences(app).getAccessToken();
        scioCloud.deleteAccessToken();
        assertFalse(scioCloud.hasAccessToken());
        for (long end = System.currentTimeMillis() + 10000; cloud.isTokenValid(token); ) {
            Answer.step(end);
        }
    }

    @Test
    public void userDeviceVersionAndModels() {
        CloudData.Collection fruit = fruitCollection();
        // The device's version differs from the collection's scio_1_1, so the version asserted
        // below can only come from the device.
        cloud.device("5C10AA01").scioVersion = "scio_1_2";
        ScioCloud scioCloud = signedIn();

        assertEquals(EMAIL, user(scioCloud).value.getUsername());
        assertEquals("scio_1_2", version(scioCloud, "5C10AA01").value);

        // Fruit targets the String attribute Kind and is expected as CLASSIFICATION. Ripeness
        // targets the Numeric attribute and is expected as ESTIMATION, listed second.
        List<ScioModel> models = models(scioCloud).value;
        assertEquals(Arrays.asList("Fruit", "Ripeness"), Arrays.asList(models.get(0).getName(), models.get(1).getName()));
        assertEquals(fruit.name, models.get(0).getCollectionName());
        assertEquals(ScioModel.Type.CLASSIFICATION, models.get(0).getType());
        assertEquals(ScioModel.Type.ESTIMATION, models.get(1).getType());

        // Both models are expected as CP models, and the first lists only the collection's
        // scio_1_1 version.
        List<ScioCPModel> cpModels = cpModels(scioCloud).value;
        assertEquals(2, cpModels.size());
        assertEquals(Collections.singletonList("scio_1_1"), cpModels.get(0).getScioVersions());
    }

    @Test
    public void analyzeWithOneModelWithVariablesAndWithMany() {
        fruitCollection();
        ScioReading avocado = reading(AVOCADO);
        ScioCloud scioCloud = signedIn();
        String kind = kindModel.id;
        String ripeness = ripenessModel.id;

        // Passing null variables makes the helper use the analyze overload without a variables
        // map; the kind model is expected to name the avocado.
        ScioModel one = analyze(scioCloud, avocado, kind, null).value;
        assertEquals("Fruit", one.getName());
        assertEquals("avocado", one.getAttributes().get(0).getValue());

        Map<String, Float> variables = new LinkedHashMap<>();
        variables.put("temperature", 21f);
        ScioModel withVariables = analyze(scioCloud, avocado, ripeness, variables).value;
        // 8.0 is the middle of the avocado records' ripeness values 7, 8 and 9, whose spectra sit
        // 0, 0.01 and 0.02 above the scanned one. The unit comes from the numericUnit set in
        // fruitCollection.
        assertEquals(8.0, (Double) withVariables.getAttributes().get(0).getValue(), 0.001);
        assertEquals("%", withVariables.getAttributes().get(0).getUnits());

        // a scan taken after the cloud sent the sensor's calibration thresholds
        List<ScioModel> many = analyzeMany(scioCloud, reading(APPLE), Arrays.asList(kind, ripeness)).value;
        assertEquals("apple", many.get(0).getAttributes().get(0).getValue());
        // Likewise 3.0 is the middle of the apple records' 2, 3 and 4, and the results are
        // expected in the order the model ids were given.
        assertEquals(3.0, (Double) many.get(1).getAttributes().get(0).getValue(), 0.001);
    }

    @Test
    public void withoutTokenEveryCallAnswersNotLoggedInAndAnUnknownTokenAnswers401() {
        ScioCloud scioCloud = new ScioCloud(app);
        assertFalse(scioCloud.hasAccessToken());
        // With no token stored, each call answers onError with 1001. A null reading is enough here
        // because that error is the expected answer.
        assertEquals(Integer.valueOf(1001), user(scioCloud).error);
        assertEquals(Integer.valueOf(1001), version(scioCloud, "5C10AA01").error);
        assertEquals(Integer.valueOf(1001), models(scioCloud).error);
        assertEquals(Integer.valueOf(1001), cpModels(scioCloud).error);
        assertEquals(Integer.valueOf(1001), analyze(scioCloud, null, "m", null).error);
        assertEquals(Integer.valueOf(1001), analyzeMany(scioCloud, null, Collections.singletonList("m")).error);

        new ScioCloudPreferences(app).storeAccessToken("revoked-token");
        assertEquals(Integer.valueOf(401), user(scioCloud).error);
        assertEquals(Integer.valueOf(401), models(scioCloud).error);
    }

    // ---- the cloud's content ----

    /** A collection of scanned fruit with a classifier of the kind and an estimator of ripeness. */
    private CloudData.Collection fruitCollection() {
        // Three records of each fruit are added, with spectra shifted by 0, 0.01 and 0.02. Apples
        // carry ripeness 2 to 4 and avocados 7 to 9, so each model has several close samples per
        // class.
        CloudData.Collection c = cloud.addCollection(EMAIL, "Fruit market", "scio_1_1");
        CloudData.Attribute kind = cloud.addAttribute(c.id, "Kind", "String");
        CloudData.Attribute ripeness = cloud.addAttribute(c.id, "Ripeness", "Numeric");
        // This unit is what analyze later reports for ripeness results.
        ripeness.numericUnit = "%";
        for (int i = 0; i < 3; i++) {
            double shift = i * 0.01;
            // shift is copied into a local each round so that each lambda keeps its own offset; i
            // itself is not effectively final and could not be captured.
            cloud.addRecord(c.id, "apple " + i, nm -> APPLE.applyAsDouble(nm) + shift, values("apple", 2.0 + i));
            cloud.addRecord(c.id, "avocado " + i, nm -> AVOCADO.applyAsDouble(nm) + shift, values("avocado", 7.0 + i));
        }
        kindModel = cloud.addModel(c.id, kind.id, "Fruit", 1);
        ripenessModel = cloud.addModel(c.id, ripeness.id, "Ripeness", 1);
        return c;
    }

    /**
     * The keys are the attribute names given to addAttribute, not their ids.
     */
    private static Map<String, Object> values(String kind, double ripeness) {
        Map<String, Object> values = new HashMap<>();
        values.put("Kind", kind);
        values.put("Ripeness", ripeness);
        return values;
    }

    /** Signed in as the SDK's login page leaves a caller: the cloud's token in the SDK's prefs. */
    private ScioCloud signedIn() {
        new ScioCloudPreferences(app).storeAccessToken(cloud.tokenFor(EMAIL));
        return new ScioCloud(app);
    }

    /** A scan of the target by the phone's own sensor, calibrated on its white reference first. */
    private ScioReading reading(DoubleUnaryOperator target) {
        PhoneSensorStandIn sensor = PhoneSensorStandIn.install();
        ScioSensor scioSensor = new ScioSensor(app);
        final Answer<Boolean> calibrated = new Answer<>();
        // Calibration must succeed first. The codes -1 and -2 are only this test's markers for
        // onError and onTimeout, and the assertion below fails on either.
        scioSensor.calibrate(new ScioDeviceCalibrateHandler() {
            public void onSuccess() { calibrated.ok(true); }
            public void onError() { calibrated.error(-1); }
            public void onTimeout() { calibrated.error(-2); }
        });
        assertEquals(Boolean.TRUE, calibrated.await().value);
        // The target is placed only after calibration has answered, so the scan reads the sample.
        sensor.place(target);
        final Answer<ScioReading> scanned = new Answer<>();
        scioSensor.scan(new ScioDeviceScanHandler() {
            public void onSuccess(ScioReading reading) { scanned.ok(reading); }
            public void onTimeout() { scanned.error(-2); }
            public void onError() { scanned.error(-1); }
            public void onNeedCalibrate() { scanned.error(-3); }
        });
        // Any of the three failure markers fails here with the message scan error, including -3
        // when the sensor asks to be calibrated again.
        assertNull("scan error", scanned.await().error);
        return scanned.value;
    }

    // ---- the SDK's calls, each awaited ----

    private static Answer<ScioUser> user(ScioCloud scioCloud) {
        // Every helper below has the same shape: a fresh Answer, the SDK call with a callback that
        // fills it, then await(). await() turns the asynchronous callback into a return value or
        // fails after 20 seconds.
        final Answer<ScioUser> a = new Answer<>();
        scioCloud.getScioUser(new ScioCloudUserCallback() {
            public void onSuccess(ScioUser user) { a.ok(user); }
            public void onError(int code, String message) { a.error(code); }
        });
        return a.await();
    }

    private static Answer<String> version(ScioCloud scioCloud, String deviceId) {
        final Answer<String> a = new Answer<>();
        scioCloud.getScioVersion(deviceId, new ScioCloudSCiOVersionCallback() {
            public void onSuccess(String version) { a.ok(version); }
            public void onError(int code, String message) { a.error(code); }
        });
        return a.await();
    }

    private static Answer<List<ScioModel>> models(ScioCloud scioCloud) {
        final Answer<List<ScioModel>> a = new Answer<>();
        scioCloud.getModels(new ScioCloudModelsCallback() {
            public void onSuccess(List<ScioModel> models) { a.ok(models); }
            public void onError(int code, String message) { a.error(code); }
        });
        return a.await();
    }

    private static Answer<List<ScioCPModel>> cpModels(ScioCloud scioCloud) {
        final Answer<List<ScioCPModel>> a = new Answer<>();
        scioCloud.getCPModels(new ScioCloudCPModelsCallback() {
            public void onSuccess(List<ScioCPModel> models) { a.ok(models); }
            public void onError(int code, String message) { a.error(code); }
        });
        return a.await();
    }

    private static Answer<ScioModel> analyze(ScioCloud scioCloud, ScioReading reading, String modelId, Map<String, Float> variables) {
        final Answer<ScioModel> a = new Answer<>();
        ScioCloudAnalyzeCallback callback = new ScioCloudAnalyzeCallback() {
            public void onSuccess(ScioModel model) { a.ok(model); }
            public void onError(int code, String message) { a.error(code); }
        };
        // Only null selects the three-argument overload; an empty map would still go through the
        // variables path.
        if (variables == null) {
            scioCloud.analyze(reading, modelId, callback);
        } else {
            scioCloud.analyze(reading, modelId, variables, callback);
        }
        return a.await();
    }

    private static Answer<List<ScioModel>> analyzeMany(ScioCloud scioCloud, ScioReading reading, List<String> modelIds) {
        final Answer<List<ScioModel>> a = new Answer<>();
        // The list overload of analyze answers once, with one model per id.
        scioCloud.analyze(reading, modelIds, new ScioCloudAnalyzeManyCallback() {
            public void onSuccess(List<ScioModel> models) { a.ok(models); }
            public void onError(int code, String message) { a.error(code); }
        });
        return a.await();
    }

    // ---- the user on the cloud's sign-in page ----

    /** Fetches the page, posts its form with the credentials and gives where the cloud redirects. */
    private static String signInOnPage(String pageUrl, String email, String password) throws Exception {
        // The URL is the one the login activity loaded, so this opens the same page a user's
        // WebView would.
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl).openConnection();
        // The regex takes the action of the first post form. The HTML escapes & in that attribute
        // as &amp;, which is undone before the action is used as a URL.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(read(page.getInputStream()));
        assertTrue("a sign-in form", action.find());
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1).replace("&amp;", "&")).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which points at the
        // caller's redirect URI, come back to the test instead of being fetched.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            // Both fields are URL-encoded so that characters such as @ in the e-mail survive the
            // form body.
            out.write(("username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4 KB at a time until the stream ends, then decodes all the bytes at once, so a
        // multi-byte UTF-8 character split across two reads stays intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
