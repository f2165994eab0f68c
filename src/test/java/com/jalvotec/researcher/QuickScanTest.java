/*
 * Checks quick scanning and the offline records queue, which holds scans until a background
 * service uploads them. Setup gives the cloud one user with an Apples collection and a Variety
 * attribute, and installs a SCiO device. It stores the token, user, device address, device id and
 * I2S tag in Prefs, so the app starts signed in and paired. One test scans through the screens and
 * reads each row's icon and error. The other writes queue rows straight into
 * OfflineRecordsStorage, starts the service, and checks the rows left, their statuses and error
 * texts, and the broadcasts sent for each row.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvotec.researcher.activities.QuickScanActivity;
import com.jalvotec.researcher.db.OfflineRecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.serverapi.ProcessOfflineRecords;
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
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick scan, the offline records queue and its background upload. */
@RunWith(RobolectricTestRunner.class)
public class QuickScanTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;
    private ScioDeviceStandIn device;
    private CloudData.Collection collection;
    private CloudData.Attribute variety;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        CloudData.User ann = cloud.addUser("ann@example.com", "secret");
        collection = cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        variety = cloud.addAttribute(collection.id, "Variety", "String");
        device = ScioDeviceStandIn.install();
        Prefs prefs = new Prefs(app);
        prefs.setToken(cloud.tokenFor("ann@example.com"));
        prefs.setUserInfo("Ann", "", ann.id, false, null);
        // The Prefs setters chain, so the device's name and address, its id and its I2S tag are
        // stored in one statement.
        prefs.setBTDevice(device.getName(), device.getAddress())
                .setSCiOId(device.getDeviceId())
                .setDeviceI2STag(ScioDeviceStandIn.I2S_TAG);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private View row(int position) {
        // getChildAt counts laid-out rows, so a position matches the list position only while the
        // list is not scrolled.
        return ((ListView) host.find(R.id.list)).getChildAt(position);
    }

    private int statusIcon(int position) {
        ImageView status = row(position).findViewById(R.id.status);
        // Returns the resource id the status drawable was built from, or 0 when the icon is
        // hidden, so an assertion can compare the result with an R.drawable id.
        return status.getVisibility() == View.VISIBLE ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void quickScansAreQueuedUploadedAndDeleted() {
        ScanTest.openScanScreen(host, device, "Gala");
        // the first scan of a quick sample is uploaded at once
        device.placeOnSample(3);
        // Quick mode is switched on before the first scan, so that scan and the ones after it
        // belong to one quick sample.
        host.click(R.id.quick);
        host.click(R.id.btnScan);
        host.waitFor(QuickScanActivity.class);
        // The quick-scan screen opens with one record already in the cloud.
        assertEquals(1, cloud.records(collection.id).size());

        // the next ones go to the offline queue and are uploaded in the background
        device.placeOnSample(4);
        host.click(R.id.btnScan);
        // Three seconds of host time give the background upload room to finish before the cloud is
        // read.
        host.run(Duration.ofSeconds(3));
        List<CloudData.Record> records = cloud.records(collection.id);
        assertEquals(2, records.size());
        // Quick scans of one sample share a batch id, and the queued scan carries the Variety
        // value given when the scan screen opened.
        assertEquals(records.get(0).batchId, records.get(1).batchId);
        assertEquals("Gala", records.get(1).attributes.get(variety.id));
        // The icon is checked on row 1, the queued scan, which shows the sent-success drawable
        // once its upload is done.
        assertEquals(R.drawable.quickscan_sent_success, statusIcon(1));

        // pointed at nothing: the cloud refuses the scan and the row says why
        device.placeOnNothing();
        // The device's own button also starts a scan, without a tap on the screen.
        device.pressButton();
        host.run(Duration.ofSeconds(3));
        assertEquals(2, cloud.records(collection.id).size());
        // The refused row shows its error view, and the cloud still holds only the two earlier
        // records.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.error).getVisibility());
        host.longPress(row(2));
        assertTrue(host.texts(host.current()).contains("Upload failed"));
        assertTrue(host.texts(host.current()).contains("The scan is invalid. Hold the SCiO steady against the sample and scan again."
                + "\n\nDelete this record and scan the sample again."));
        host.click(R.id.btnOk);
        // Row 2 existed before, so a count of 2 shows that OK on the failure dialog removed the
        // refused row.
        assertEquals(2, ((ListView) host.find(R.id.list)).getCount());

        // delete an uploaded scan
        host.longPress(row(1));
        // OK confirms deleting the uploaded row: the cloud loses that record while the first one
        // stays.
        host.click(R.id.btnOk);
        assertEquals(1, cloud.records(collection.id).size());
        assertEquals(records.get(0).id, cloud.records(collection.id).get(0).id);
        assertEquals(1, ((ListView) host.find(R.id.list)).getCount());
    }

    /** A raw reading as the device sends it: status 0, then the same count for every pixel. */
    private static String reading(int counts) {
        // 4 bytes for the status int plus 2 bytes for each of 100 pixels makes a 204-byte
        // little-endian buffer; putInt(0) writes the status first and leaves the position at 4 for
        // the shorts.
        ByteBuffer bytes = ByteBuffer.allocate(4 + 2 * 100).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
        for (int i = 0; i < 100; i++) {
            bytes.putShort((short) counts);
        }
        // The MIME encoder breaks its output into lines of at most 76 characters separated by
        // CRLF, unlike the basic encoder.
        return Base64.getMimeEncoder().encodeToString(bytes.array());
    }

    private OfflineRecordModel queue(String sampleName, int sample, String attribute) throws Exception {
        // Builds the body an offline upload sends: the sample reading, fixed dark, white and
        // white-dark readings, and one Variety value, with the sample name used as the batch id.
        JSONObject json = new JSONObject()
                .put("batch_id", sampleName)
                .put("collection_id", collection.id)
                .put("sample", reading(sample)).put("sample_dark", reading(2000))
                .put("sample_white", reading(20000)).put("sample_white_dark", reading(2000))
                .put("attributes", new JSONArray().put(new JSONObject()
                        .put("collection_attribute_id", variety.id).put("value", attribute)));
        OfflineRecordModel row = new OfflineRecordModel();
        row.setUserId(new Prefs(app).getUserID());
        row.setCollectionId(collection.id);
        row.setSampleName(sampleName);
        row.setJson(json.toString());
        row.setCreatedAt(DateUtils.getNow());
        // The row is stored as PENDING_PROCESS for the current user, and the returned model lets
        // the test find it again by id.
        row.setStatus(OfflineRecordModel.Status.PENDING_PROCESS);
        StorageManager.getStorage(app, OfflineRecordsStorage.class).add(row);
        return row;
    }

    @Test
    public void offlineRecordsAreMarkedByTheServersAnswer() throws Exception {
        OfflineRecordsStorage storage = StorageManager.getStorage(app, OfflineRecordsStorage.class);
        final List<Intent> updates = new ArrayList<>();
        // The receiver is registered before processing starts, so no record-updated broadcast is
        // missed; each one is kept for the checks below.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(ProcessOfflineRecords.ACTION_RECORD_UPDATED));

        java.util.Map<String, Object> gala = new java.util.HashMap<>();
        gala.put("Variety", "Gala");
        // Record 1 already holds Gala, so queued row 4 repeats its values and is refused as not
        // unique.
        cloud.addRecord(collection.id, "1", nm -> 0.4, gala);
        // For row 2, (11000 − 2000) / (20000 − 2000) = 0.5, the reflectance checked below. Row 3's
        // sample of 2000 equals its dark reading, so it carries no signal.
        queue("2", 11000, "Fuji");
        OfflineRecordModel noSignal = queue("3", 2000, "Braeburn");
        OfflineRecordModel duplicate = queue("4", 12000, "Gala");
        // A row named as the test-model record goes into the same storage but is read back through
        // getTestModelRecords, not getRecords.
        queue(OfflineRecordsStorage.TEST_MODEL_TEST_MODEL_RECORD, 11000, "");
        BackgroundIntentService.startProcessingOfflineRecords(app);
        host.settle();

        // uploaded: the row is gone and the screen is told the scan's id
        List<CloudData.Record> records = cloud.records(collection.id);
        assertEquals(2, records.size());
        assertEquals("Fuji", records.get(1).attributes.get(variety.id));
        assertEquals(0.5, records.get(1).reflectance[0], 1e-9);
        // There are three broadcasts, one for each of rows 2, 3 and 4, and only the one for row 2
        // says SUCCESS with the new scan id.
        assertEquals(3, updates.size());
        List<String> scanIds = new ArrayList<>();
        for (Intent update : updates) {
            if ("SUCCESS".equals(update.getStringExtra("status"))) {
                scanIds.add(update.getStringExtra("scan_id"));
            }
        }
        assertEquals(java.util.Collections.singletonList(records.get(1).id), scanIds);
        // refused: kept as FAILED_SERVER, with the text of the error type
        List<OfflineRecordModel> left = storage.getRecords(app).getRecords();
        // Rows 3 and 4 stay, each with its own error text, while row 2 was removed after its
        // upload.
        assertEquals(2, left.size());
        for (OfflineRecordModel row : left) {
            assertEquals(OfflineRecordModel.Status.FAILED_SERVER, row.getStatus());
        }
        assertEquals(app.getString(R.string.InvalidScan), errorOf(left, noSignal));
        assertEquals(app.getString(R.string.SampleAttributesAreNotUnique), errorOf(left, duplicate));
        // the test-model row is not this queue's
        assertEquals(OfflineRecordModel.Status.PENDING_PROCESS, storage.getTestModelRecords(app).getRecords().get(0).getStatus());

        // a later run drops the failed rows; with no internet a pending one fails so
        queue("5", 11000, "Elstar");
        // Stopping the cloud makes the new row's upload fail for lack of a connection.
        cloud.stop();
        updates.clear();
        BackgroundIntentService.startProcessingOfflineRecords(app);
        host.settle();
        left = storage.getRecords(app).getRecords();
        // Only row 5 is left, so rows 3 and 4, already FAILED_SERVER, were dropped. The three
        // broadcasts match the three rows this run handled.
        assertEquals(1, left.size());
        assertEquals("No internet connection", left.get(0).getError());
        assertEquals(3, updates.size());
    }

    private static String errorOf(List<OfflineRecordModel> rows, OfflineRecordModel which) {
        for (OfflineRecordModel row : rows) {
            // Rows are matched by id, not by reference; a row that is absent fails the test and
            // names its id.
            if (row.getId() == which.getId()) {
                return row.getError();
            }
        }
        throw new AssertionError("no row " + which.getId());
    }
}
