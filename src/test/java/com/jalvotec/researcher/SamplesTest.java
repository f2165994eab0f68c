/*
 * Exercises a collection's samples list, a sample's own screen with its spectrum chart and scans,
 * the new-sample form, and the local records store's filters. Each test starts from a cloud with
 * one signed-in user and an Apples collection that has a Variety attribute. It adds the records,
 * scans and attributes it needs, then reaches the samples list through openApples. row() and
 * getChildAt read only laid-out views, and the tall-screen qualifier lets more rows exist at once,
 * whereas sampleNames reads the adapter. The last test skips the screens and writes RecordModel
 * rows straight into RecordsStorage, then reads them back through filters.
 */
package com.jalvotec.researcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.researcher.activities.BarcodeScannerActivity;
import com.jalvotec.researcher.activities.CollectionActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.SampleActivity;
import com.jalvotec.researcher.activities.SampleExistsActivity;
import com.jalvotec.researcher.activities.SampleScreenActivity;
import com.jalvotec.researcher.activities.ScanActivity;
import com.jalvotec.researcher.activities.SelectSampleActivity;
import com.jalvotec.researcher.activities.WelcomeActivity;
import com.jalvotec.researcher.db.RecordsStorage;
import com.jalvotec.researcher.db.StorageManager;
import com.jalvotec.researcher.model.FilterAttributeModel;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.model.SamplesModel;
import com.jalvotec.researcher.model.Scan;
import com.jalvotec.researcher.model.SpectrumsModel;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.widgets.ChartView;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing a collection, a sample's screen, and entering a new sample's values. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SamplesTest {
    private CloudStandIn cloud;
    private AppHost host;
    private CloudData.Collection apples;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        // Only a token is stored and no device is paired, so every launch in this class opens the
        // welcome screen first.
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        apples = cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        cloud.addAttribute(apples.id, "Variety", "String");
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Reads the arguments as name and value pairs, so values("Variety", "Gala", "Organic", false)
     * gives Variety=Gala and Organic=false. An odd count fails on the last name with an index
     * error, and a repeated name keeps its last value.
     */
    private static Map<String, Object> values(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /** From the app's start, signed in and without a device, to the samples of Apples. */
    private CollectionActivity openApples() {
        host.launch();
        host.waitFor(WelcomeActivity.class);
        // With no device, the welcome screen is skipped and the following prompt cancelled to
        // reach the collections list.
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        return host.waitFor(CollectionActivity.class);
    }

    private List<String> sampleNames() {
        ListView list = (ListView) host.find(R.id.list);
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the child views, so samples scrolled off screen are
        // counted as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((com.jalvotec.researcher.model.Sample) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** A row of the sample's value list, by its attribute name. */
    private View row(String name) {
        ViewGroup list = (ViewGroup) host.find(R.id.list);
        // Only laid-out rows are searched; a child with no txtName view or a different name is
        // passed over, and if none matches the test fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.txtName);
            if (label != null && name.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void choose(String name, String value) {
        Spinner spinner = row(name).findViewById(R.id.spnValue);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals against the wanted text. After setSelection, settle()
            // lets the spinner's posted selection callback run before the next step reads the
            // form.
            if (value.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + value + " for " + name);
    }

    private void longPressFirstScan() {
        ((ListView) host.find(R.id.scan_list)).getChildAt(0).performLongClick();
        host.settle();
        host.click(R.id.btnOk);
    }

    @Test
    public void collectionIsPagedGroupedFilteredSortedAndARecordDeleted() {
        // Odd numbers get Fuji and even numbers Gala, so from 1 to 55 there are 28 Fuji samples
        // and 27 Gala samples, the counts checked after grouping.
        for (int i = 1; i <= 55; i++) {
            cloud.addRecord(apples.id, String.valueOf(i), nm -> 0.3, values("Variety", i % 2 == 0 ? "Gala" : "Fuji"));
        }
        openApples();
        // Only the first page of 50 is loaded when the list opens.
        assertEquals(50, sampleNames().size());
        ListView list = (ListView) host.find(R.id.list);
        // Each drag from the last visible row to the first scrolls the list down so the next page
        // loads. The loop stops once all 55 are in, or after 10 tries so a failure cannot hang the
        // test.
        for (int swipes = 0; swipes < 10 && sampleNames().size() < 55; swipes++) {
            host.drag(list.getChildAt(list.getChildCount() - 1), list.getChildAt(0));
        }
        assertEquals(55, sampleNames().size());

        host.select(R.id.spnGroupBy, "Variety");
        // The joined texts show each group followed by its count, Fuji first.
        assertTrue(String.join("|", host.texts(host.current())).contains("Fuji|28|Gala|27"));
        host.clickText("Gala");
        assertTrue(host.texts(host.current()).contains("Variety: Gala"));
        assertEquals(27, sampleNames().size());
        // Gala samples are the even numbers: 2 comes first by default, and 54 comes first after
        // sortBy is toggled.
        assertEquals("2", sampleNames().get(0));
        host.click(R.id.sortBy);
        assertEquals("54", sampleNames().get(0));

        // the only scan of sample 54 deleted from its screen: the sample leaves the collection
        host.clickText("Sample 54");
        host.waitFor(SampleScreenActivity.class);
        host.clickText("Scans");
        longPressFirstScan();
        host.waitFor(CollectionActivity.class);
        // Sample 54 had only one scan, so deleting it removes the sample: 55 − 1 = 54 records are
        // left, and the Gala list now starts at 52.
        assertEquals(54, cloud.records(apples.id).size());
        assertEquals(Arrays.asList("52", "50"), sampleNames().subList(0, 2));
    }

    @Test
    public void sampleScreenChartsTheServerSpectraDeletesAScanAndHandsAddScanOver() {
        CloudData.Record first = cloud.addRecord(apples.id, "1", nm -> 0.3, values("Variety", "Gala"));
        // The second scan rises by 0.0005 per nm, from 0.2 at 740 nm to 0.365 at 1070 nm, beside
        // the flat 0.3 of the record's own scan.
        cloud.addScan(first, nm -> 0.2 + (nm - 740) / 2000.0);
        openApples();
        host.clickText("Sample 1");
        host.waitFor(SampleScreenActivity.class);
        assertTrue(host.texts(host.current()).containsAll(Arrays.asList("Variety", "Gala")));

        host.clickText("Scans");
        host.draw();
        ChartView chart = (ChartView) host.find(R.id.wrapperChart);
        // both scans, as the lab computed them: 740-1070 nm every 2 nm
        assertEquals(2, chart.getChart().getData().getDataSets().size());
        // (1070 − 740) / 2 + 1 = 166 points per scan, and there are two scans.
        assertEquals(2 * 166, chart.getChart().getData().getEntryCount());
        assertEquals(740f, chart.getChart().getData().getXMin(), 0);
        assertEquals(1070f, chart.getChart().getData().getXMax(), 0);
        assertEquals(2, ((ListView) host.find(R.id.scan_list)).getCount());

        longPressFirstScan();
        // Each scan is its own cloud record, so deleting one of the two leaves one record and one
        // row in the scan list.
        assertEquals(1, cloud.records(apples.id).size());
        assertEquals(1, ((ListView) host.find(R.id.scan_list)).getCount());

        // adding a scan needs the device: the scan screen gets the sample to scan into
        host.click(R.id.btnAddMenu);
        ScanActivity scan = host.waitFor(ScanActivity.class);
        RecordModel record = (RecordModel) scan.getIntent().getSerializableExtra("record.model");
        assertEquals(first.batchId, scan.getIntent().getStringExtra("batch.id"));
        assertEquals(first.batchId, record.getBatchId());
        assertEquals("Gala", record.getAttributeValueOrNull(apples.attributeNamed("Variety").id));
    }

    @Test
    public void longPressDeletesThePressedScanNotTheSelectedOne() {
        CloudData.Record first = cloud.addRecord(apples.id, "1", nm -> 0.3, values("Variety", "Gala"));
        cloud.addScan(first, nm -> 0.4);
        openApples();
        host.clickText("Sample 1");
        host.waitFor(SampleScreenActivity.class);
        host.clickText("Scans");
        ListView scans = (ListView) host.find(R.id.scan_list);
        // The id of the item at position 0 is kept, while the long press goes to the row at
        // position 1.
        String kept = ((Scan) scans.getAdapter().getItem(0)).getId();
        scans.getChildAt(1).performLongClick();
        host.settle();
        host.click(R.id.btnOk);
        assertEquals(1, cloud.records(apples.id).size());
        assertEquals(kept, cloud.records(apples.id).get(0).id);
    }

    @Test
    public void wholeNumbersInTheSamplesPageAndSpectraAreRead() throws Exception {
        // Temperature and scan count arrive as JSON integers and the wavelength as an integer in a
        // pair. The parser must still give 21.0 as a double, 2 as the count and 740 as a float.
        SamplesModel page = ResearcherModelParser.getInstance().parse("{'_type':'POST resourcesamplespage','n_total_samples':1,"
                + "'n_total_scans':2,'samples':[{'sample_name':'1','sample_temperature':21,'CP_num_scans_in_sample':2}]}");
        assertEquals(21.0, page.getSamples().get(0).getSampleTemperature(), 0);
        assertEquals(2, page.getSamples().get(0).getCp());
        SpectrumsModel spectra = ResearcherModelParser.getInstance().parse("{'_type':'POST spectra','wl_step':2,'spectra':[['s1',[[740,1]]]]}");
        assertEquals(740f, spectra.getSampleSpectraModels().get(0).getSpectrum().get(0)[0], 0);
    }

    @Test
    public void addScanFromTheCollectionScansIntoTheChosenSample() {
        cloud.addAttribute(apples.id, "Organic", "Boolean");
        cloud.addRecord(apples.id, "1", nm -> 0.3, values("Variety", "Gala"));
        CloudData.Record fuji = cloud.addRecord(apples.id, "2", nm -> 0.3, values("Variety", "Fuji", "Organic", false));
        openApples();
        host.click(R.id.btnAddMenu);
        // Add scan from the collection first asks which sample to scan into.
        host.click(R.id.btnAddScan);
        host.waitFor(SelectSampleActivity.class);
        host.clickText("Sample 2");
        ScanActivity scan = host.waitFor(ScanActivity.class);
        // Record 2 stored Organic as the boolean false, and the scan screen receives the form's
        // word for it.
        assertEquals(fuji.batchId, scan.getIntent().getStringExtra("batch.id"));
        RecordModel record = (RecordModel) scan.getIntent().getSerializableExtra("record.model");
        assertEquals("Fuji", record.getAttributeValueOrNull(apples.attributeNamed("Variety").id));
        // a yes/no value in the form's words, as the upload reads it
        assertEquals("No", record.getAttributeValueOrNull(apples.attributeNamed("Organic").id));
    }

    @Test
    public void newSampleWithTheCurrentFiltersTakesTheirValues() {
        cloud.addAttribute(apples.id, "Organic", "Boolean");
        cloud.addRecord(apples.id, "1", nm -> 0.3, values("Variety", "Gala", "Organic", false));
        cloud.addRecord(apples.id, "2", nm -> 0.3, values("Variety", "Fuji", "Organic", true));
        openApples();
        host.select(R.id.spnGroupBy, "Variety");
        // Choosing Gala under Variety, then No under Organic, sets two filters, and a new record
        // started from the list takes both values.
        host.clickText("Gala");
        host.select(R.id.spnGroupBy, "Organic");
        host.clickText("No");
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewRecord);
        host.waitFor(SampleActivity.class);
        assertEquals("Gala", ((EditText) row("Variety").findViewById(R.id.edtValue)).getText().toString());
        assertEquals("No", ((Spinner) row("Organic").findViewById(R.id.spnValue)).getSelectedItem());
    }

    @Test
    public void newSampleValuesOfEveryKindGoToTheScanScreen() throws Exception {
        cloud.addAttribute(apples.id, "Weight", "Numeric").numericUnit = "g";
        cloud.addAttribute(apples.id, "Picked", "Date");
        cloud.addAttribute(apples.id, "Organic", "Boolean");
        cloud.addAttribute(apples.id, "Colour", "Enumeration").enumId = cloud.addEnum("Colours", "red", "green").id;
        // a camera app on the phone
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openApples();
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        SampleActivity sample = host.waitFor(SampleActivity.class);

        // the variety from a barcode, as the scanner view reads it
        row("Variety").findViewById(R.id.barcode_image).performClick();
        // handleResult is called directly with an EAN-13 result, the way the scanner view hands
        // over a decode, and the whole text becomes the Variety value.
        host.waitFor(BarcodeScannerActivity.class).handleResult(new Result("Gala 4006381333931", null, null, BarcodeFormat.EAN_13));
        host.waitFor(SampleActivity.class);
        ((EditText) row("Weight").findViewById(R.id.edtValue)).setText("120.5");
        row("Picked").findViewById(R.id.edtValue).performClick();
        host.settle();
        ((DatePickerDialog) sample.getSupportFragmentManager().findFragmentByTag("datepicker")).onDayOfMonthSelected(2025, 2, 3);
        host.settle();
        choose("Organic", "Yes");
        choose("Colour", "green");
        assertTrue(host.texts(host.current()).containsAll(Arrays.asList("Gala 4006381333931", "120.5", "Mar 3, 2025")));

        // a photo: the camera writes it where the app asked
        host.click(R.id.btnTakeImage);
        // The last intent sent out is a chooser, and its first initial intent carries the
        // EXTRA_OUTPUT Uri where the app expects the photo.
        Intent chooser = host.toOtherApps().get(host.toOtherApps().size() - 1);
        Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written under the public Pictures folder, in scio, with the Uri's last
        // segment as its name. RESULT_OK is then returned so the form loads it and shows the image
        // view.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "scio/" + output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            // A blank 64 × 48 bitmap saved as a JPEG at quality 90 gives the form a real file to
            // read.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.returnFromOtherApp(Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, row("Photo").findViewById(R.id.imgImage).getVisibility());

        host.click(R.id.btnNext);
        ScanActivity scan = host.waitFor(ScanActivity.class);
        RecordModel record = (RecordModel) scan.getIntent().getSerializableExtra("record.model");
        // The record keys its values by collection attribute id; mapping each id back through
        // apples.attributes gives them by name.
        Map<String, String> byName = new HashMap<>();
        for (RecordAttributeModel value : record.getAttributeModels().values()) {
            for (CloudData.Attribute a : apples.attributes.values()) {
                if (a.id.equals(value.getCollectionAttributeId())) {
                    byName.put(a.name, value.getValue());
                }
            }
        }
        assertEquals("Gala 4006381333931", byName.get("Variety"));
        assertEquals("120.5", byName.get("Weight"));
        // Only the day part is checked, and the failure message shows the stored value.
        assertTrue(byName.get("Picked"), byName.get("Picked").startsWith("2025-03-03"));
        assertEquals("Yes", byName.get("Organic"));
        assertEquals("green", byName.get("Colour"));
        // The photo's Uri is handed to the scan screen along with the record.
        assertEquals(photo.getPath(), ((Uri) scan.getIntent().getParcelableExtra("image.file.uri")).getPath());
    }

    @Test
    public void mandatoryValueLeftEmptyIsRefusedAndHighlighted() {
        // The flag is set on the collection's attribute before the app loads it.
        apples.attributeNamed("Variety").mandatory = true;
        openApples();
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        View variety = row("Variety").findViewById(R.id.edtValue);
        // The field has no focus at first, so focus after Next can only come from the mandatory
        // check.
        assertFalse(variety.hasFocus());

        host.click(R.id.btnNext);
        // Next with an empty mandatory value keeps the form open and moves focus to that field.
        assertTrue(host.current() instanceof SampleActivity);
        assertTrue(row("Variety").findViewById(R.id.edtValue).hasFocus());
    }

    @Test
    public void duplicateSampleShowsSampleExistsThenTheBanner() {
        cloud.addRecord(apples.id, "1", nm -> 0.3, values("Variety", "Gala"));
        openApples();
        host.click(R.id.btnAddMenu);
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        ((EditText) row("Variety").findViewById(R.id.edtValue)).setText("Gala");

        // The values repeat record 1, so the first Next opens the sample-exists screen.
        host.click(R.id.btnNext);
        host.waitFor(SampleExistsActivity.class);
        assertTrue(host.texts(host.current()).contains(
                RuntimeEnvironment.getApplication().getString(R.string.sample_exists_1_noname)));
        host.pressBack();
        host.waitFor(SampleActivity.class);
        // After back, a second Next shows the banner on the form itself instead of the screen, and
        // nothing is added to the cloud.
        host.click(R.id.btnNext);
        assertTrue(host.current() instanceof SampleActivity);
        assertEquals(View.VISIBLE, host.find(R.id.lytErrorMessage).getVisibility());
        assertTrue(host.texts(host.current()).contains("A sample with these values already exists."));
        assertEquals(1, cloud.records(apples.id).size());
    }

    @Test
    public void localRecordFiltersMatchAttributeValuesAndSampleNames() {
        RecordsStorage storage = StorageManager.getStorage(RuntimeEnvironment.getApplication(), RecordsStorage.class);
        com.jalvotec.common.model.RecordsModel stored = new com.jalvotec.common.model.RecordsModel();
        // the database outlives a test in this JVM: a collection of its own
        String collectionId = java.util.UUID.randomUUID().toString();
        // Each row is an id, a sample name and an owner value; r3's owner is null.
        String[][] rows = {{"r1", "1", "O'Brien"}, {"r2", "2", "Smith"}, {"r3", "3", null}};
        for (String[] r : rows) {
            RecordModel record = new RecordModel();
            record.setId(r[0]);
            record.setCollectionId(collectionId);
            // The day comes from the sample name, so r3 is the latest created, which sets the
            // order checked last.
            record.setCreatedAt("2025-01-0" + r[1] + "T10:00:00.000+00:00");
            record.setUpdatedAt("2025-01-0" + r[1] + "T10:00:00.000+00:00");
            record.setSampleName(r[1]);
            record.setBatchId("b" + r[1]);
            RecordAttributeModel owner = new RecordAttributeModel();
            owner.setCollectionAttributeId("owner");
            owner.setValue(r[2]);
            record.addAttribute(owner);
            stored.add(record);
        }
        // updateOrInsert reports the three rows it wrote.
        assertEquals(3, storage.updateOrInsert(stored));

        // A value holding an apostrophe still matches exactly one row.
        assertEquals(Arrays.asList("r1"), ids(storage, collectionId, filter("owner", "O'Brien")));
        // A null filter value matches the row whose owner is null.
        assertEquals(Arrays.asList("r3"), ids(storage, collectionId, filter("owner", null)));
        // A __type_samples filter compares the sample name instead of an attribute value.
        assertEquals(Arrays.asList("r2"), ids(storage, collectionId, filter("__type_samples", "2")));
        // Filters combine: Smith belongs to sample 2, not 1, so no row matches both.
        assertEquals(Arrays.asList(), ids(storage, collectionId, filter("owner", "Smith"), filter("__type_samples", "1")));
        // With no filters, every row of the collection comes back, latest created first.
        assertEquals(Arrays.asList("r3", "r2", "r1"), ids(storage, collectionId));
    }

    private static FilterAttributeModel filter(String idOrSamples, String value) {
        FilterAttributeModel filter = new FilterAttributeModel();
        filter.setId(idOrSamples);
        // Any id other than __type_samples is given the String type, the type of the owner values
        // stored above.
        filter.setType(idOrSamples.equals("__type_samples") ? idOrSamples : "String");
        filter.setValue(value);
        return filter;
    }

    private static List<String> ids(RecordsStorage storage, String collectionId, FilterAttributeModel... filters) {
        List<String> ids = new ArrayList<>();
        // The filters go in as a list, and with none given the varargs array turns into an empty
        // list.
        for (RecordModel record : storage.getRecords(collectionId, null, Arrays.asList(filters)).getRecords()) {
            ids.add(record.getId());
        }
        return ids;
    }
}
