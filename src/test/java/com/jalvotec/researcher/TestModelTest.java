/*
 * Checks testing a collection's models with scans, both through the screens and through the queue
 * of offline test records. setUp fills the cloud with four constant-reflectance records, two per
 * variety, and two models on "Variety", one needing one scan and one needing two. It then writes
 * the token, user id and pairing to Prefs. The screen test scans from the test screen and reads
 * each model's rows, newest first, through rowsOf, resultsOf and collect. The queue test writes
 * rows with queue, runs BackgroundIntentService, then counts the ACTION_TEST_MODEL_UPDATED
 * broadcasts and the rows left.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.researcher.activities.CalibrateActivity;
import com.jalvotec.researcher.activities.CollectionActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.ScanActivity;
import com.jalvotec.researcher.activities.TestMultiModelActivity;
import com.jalvotec.common.model.ModelResultModel;
import com.jalvotec.common.model.TestModelResultModel;
import com.jalvotec.researcher.db.OfflineRecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ProcessOfflineTestModel;
import com.jalvotec.researcher.services.BackgroundIntentService;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.device.ScioDeviceStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Test a collection's models with scans. */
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
        CloudData.User ann = cloud.addUser("ann@example.com", "secret");
        collection = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        CloudData.Attribute variety = cloud.addAttribute(collection.id, "Variety", "String");
        // what the models learnt from: two scans of each variety
        double[][] learnt = {{0.39, 0.41}, {0.54, 0.56}};
        String[] names = {"Gala", "Fuji"};
        for (int v = 0; v < 2; v++) {
            for (double r : learnt[v]) {
                // names[v] is both the sample name and the Variety value, and the lambda returns
                // the same r for every wavelength.
                cloud.addRecord(collection.id, names[v], nm -> r, Collections.singletonMap("Variety", names[v]));
            }
        }
        // The last argument is the number of scans a result needs; the screen later shows "1 of 2
        // scans" for the second model.
        cloud.addModel(collection.id, variety.id, "Variety", 1);
        cloud.addModel(collection.id, variety.id, "Variety of 2", 2);
        device = ScioDeviceStandIn.install();
        Prefs prefs = new Prefs(app);
        prefs.setToken(cloud.tokenFor("ann@example.com"));
        // queue reads this user id back as each row's owner, so queued rows belong to the
        // signed-in user.
        prefs.setUserInfo("Ann", "", ann.id, false, null);
        prefs.setBTDevice(device.getName(), device.getAddress())
                .setSCiOId(device.getDeviceId())
                .setDeviceI2STag(ScioDeviceStandIn.I2S_TAG);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The rows under a model's header on the test screen, newest result first. */
    private ViewGroup rowsOf(String model) {
        // Each child of mainLin is one model's header, holding its name and a lin group of result
        // rows.
        LinearLayout headers = (LinearLayout) host.find(R.id.mainLin);
        for (int i = 0; i < headers.getChildCount(); i++) {
            View header = headers.getChildAt(i);
            if (model.equals(((TextView) header.findViewById(R.id.name)).getText().toString())) {
                return header.findViewById(R.id.lin);
            }
        }
        // Fails with the model's name when no header matches.
        throw new AssertionError("no model " + model);
    }

    private List<String> resultsOf(String model) {
        List<String> texts = new ArrayList<>();
        collect(rowsOf(model), texts);
        return texts;
    }

    /**
     * Walks the tree depth first, so texts come in layout order. A view that is not VISIBLE is
     * skipped along with all its children, and empty texts are left out.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the status mark of a model's newest result, which explains what went wrong. */
    private void tapNewestStatus(String model) {
        // Child 0 of the rows is the newest result; settle lets the explanation dialog open before
        // its text is read.
        rowsOf(model).getChildAt(0).findViewById(R.id.statusWrapper).performClick();
        host.settle();
    }

    @Test
    public void scansAreTestedOnEachModelOverItsMinScans() {
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnTestModel);
        // This test expects the calibration screen before scanning, so it waits for it rather than
        // checking as ScanTest does.
        host.waitFor(CalibrateActivity.class);
        host.click(R.id.btnCalibrate);
        host.waitFor(ScanActivity.class);
        // Shown because the second model needs two scans for each result.
        assertTrue(host.texts(host.current()).contains("Your models need more than one scan."));

        // sample 1 is nearest the Gala scans: a class at once, and one of the two scans needed
        device.placeOnSample(1);
        host.click(R.id.btnScan);
        host.waitFor(TestMultiModelActivity.class);
        // The one-scan model answers at once. The first four texts of its rows are the class,
        // model name, label and confidence.
        assertEquals(Arrays.asList("Gala", "Variety", "Confidence: ", "70%"), resultsOf("Variety").subList(0, 4));
        assertEquals(Arrays.asList("1 of 2 scans", "Scan 1 more times"), resultsOf("Variety of 2").subList(0, 2));

        // the second scan goes through the offline queue and completes the set of two
        host.click(R.id.btnScan);
        // Uses run rather than waitFor, because the screen stays the same while the queued scan is
        // processed.
        host.run(Duration.ofSeconds(3));
        assertEquals("Gala", resultsOf("Variety").get(0));
        // The two-scan model now shows a class, Gala, instead of a scan count.
        assertEquals(Arrays.asList("Gala", "Variety of 2"), resultsOf("Variety of 2").subList(0, 2));

        // a dark sample is unlike anything the models learnt from: an outlier, no scan counted
        device.placeOnDarkSample();
        // The device's own button scans here, just as the app's scan button did before.
        device.pressButton();
        host.run(Duration.ofSeconds(3));
        assertEquals("Invalid scan", resultsOf("Variety").get(0));
        // "0 of 2" follows from the completed set above plus this scan not being counted.
        assertEquals(Arrays.asList("0 of 2 scans", "Scan 2 more times"), resultsOf("Variety of 2").subList(0, 2));
        tapNewestStatus("Variety");
        assertTrue(host.texts(host.current()).contains("This scan is an outlier for the model. Please scan again."));
        // The dialog is closed before the next scan.
        host.click(R.id.btnOk);

        // pointed at nothing: the cloud refuses the scan (422 InvalidScan)
        device.placeOnNothing();
        device.pressButton();
        host.run(Duration.ofSeconds(3));
        assertEquals("Invalid scan", resultsOf("Variety").get(0));
        tapNewestStatus("Variety");
        // The expected text is read from the app's InvalidScan string resource.
        assertTrue(host.texts(host.current()).contains(app.getString(R.string.InvalidScan)));
    }

    /** A raw reading as the device sends it: status 0, then the same count for every pixel. */
    private static String reading(int counts) {
        // 4 bytes of status plus 100 little-endian 16-bit counts, 204 bytes in all. Counts must
        // fit a short, so values above 32767 would wrap; the largest used here, 20000 and 12000,
        // fit.
        ByteBuffer bytes = ByteBuffer.allocate(4 + 2 * 100).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
        for (int i = 0; i < 100; i++) {
            bytes.putShort((short) counts);
        }
        // The MIME encoder breaks its output into lines of 76 characters, so the 272-character
        // text contains line breaks.
        return Base64.getMimeEncoder().encodeToString(bytes.array());
    }

    /** A test scan queued as TestMultiModelActivity queues it; reflectance sample / 18000. */
    private OfflineRecordModel queue(int sample) throws Exception {
        // Sample and white each sit over a dark of 2000 counts. 9000 gives 0.5, which is nearer
        // the Fuji records (0.54) than the Gala ones (0.41), and 10000 gives about 0.556.
        JSONObject json = new JSONObject()
                .put("collection_id", collection.id)
                .put("sample", reading(2000 + sample)).put("sample_dark", reading(2000))
                .put("sample_white", reading(20000)).put("sample_white_dark", reading(2000))
                .put("attributes", new JSONArray());
        OfflineRecordModel row = new OfflineRecordModel();
        row.setUserId(new Prefs(app).getUserID());
        row.setCollectionId(collection.id);
        // The row is queued under the test-model record name, which getTestModelRecords reads back
        // below.
        row.setSampleName(OfflineRecordsStorage.TEST_MODEL_TEST_MODEL_RECORD);
        row.setJson(json.toString());
        row.setCreatedAt(DateUtils.getNow());
        // Queued as pending, the state a processing run picks up; a row that fails is left as
        // FAILED_SERVER.
        row.setStatus(OfflineRecordModel.Status.PENDING_PROCESS);
        StorageManager.getStorage(app, OfflineRecordsStorage.class).add(row);
        // A short pause, so rows queued back to back are not created in the same instant.
        Thread.sleep(5);
        return row;
    }

    @Test
    public void queuedTestScansCarryTheModelsStateAndStopWithoutInternet() throws Exception {
        OfflineRecordsStorage storage = StorageManager.getStorage(app, OfflineRecordsStorage.class);
        final List<Intent> updates = new ArrayList<>();
        // Registered before the run, so each update broadcast during it is collected; the checks
        // expect one update per processed row.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(ProcessOfflineTestModel.ACTION_TEST_MODEL_UPDATED));

        // two scans near the Fuji ones: the second completes the set of two from the state the
        // first one left
        queue(9000);
        queue(10000);
        // Starts one processing run over the queued rows; settle lets it finish before the checks.
        BackgroundIntentService.startProcessingOfflineTestModels(app);
        host.settle();
        assertEquals(2, updates.size());
        // The second update's response is parsed as the app parses it. Every model in it answers
        // Fuji, so the two-scan model built its result from the two rows together.
        TestModelResultModel second = (TestModelResultModel) ResearcherModelParser.getInstance()
                .parse(updates.get(1).getStringExtra("response"));
        for (ModelResultModel result : second.getModelsResultModel().getModels()) {
            assertEquals("Fuji", result.getValue());
        }
        // Processed rows are removed from storage.
        assertTrue(storage.getTestModelRecords(app).getRecords().isEmpty());

        // no internet: the first fails, and the run stops before the next
        queue(9000);
        queue(9000);
        // Stopped after the rows are queued, so only the run's requests fail.
        cloud.stop();
        updates.clear();
        BackgroundIntentService.startProcessingOfflineTestModels(app);
        host.settle();
        // A single update shows the run stopped after the first failure instead of trying the
        // second row.
        assertEquals(1, updates.size());
        assertEquals("No internet connection", updates.get(0).getStringExtra("error"));
        List<OfflineRecordModel> left = storage.getTestModelRecords(app).getRecords();
        assertEquals(2, left.size());
        // Oldest first: the failed row is marked FAILED_SERVER, and the untried row stays
        // PENDING_PROCESS for a later run.
        assertEquals(Arrays.asList(OfflineRecordModel.Status.FAILED_SERVER, OfflineRecordModel.Status.PENDING_PROCESS),
                Arrays.asList(left.get(0).getStatus(), left.get(1).getStatus()));
    }
}
