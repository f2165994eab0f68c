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

    android.view.View row(String name) {
        android.view.ViewGroup list = (android.view.ViewGroup) host.find(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View r = list.getChildAt(i);
            android.widget.TextView t = r.findViewById(R.id.txtName);
            if (t != null && name.equals(t.getText().toString())) return r;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void explore16() throws Exception {
        CloudData.Collection c = cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        cloud.addAttribute(c.id, "Variety", "String").mandatory = true;
        cloud.addAttribute(c.id, "Weight", "Numeric").numericUnit = "g";
        cloud.addAttribute(c.id, "Picked", "Date");
        cloud.addAttribute(c.id, "Organic", "Boolean");
        CloudData.EnumList colours = cloud.addEnum("Colours", "red", "green");
        cloud.addAttribute(c.id, "Colour", "Enumeration").enumId = colours.id;
        cloud.addRecord(c.id, "1", nm -> 0.3, values("Variety", "Gala", "Weight", 120.0, "Organic", true, "Colour", "red"));
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnAddMenu);
        p();
        host.click(R.id.btnNewSample);
        SampleActivity sa = host.waitFor(SampleActivity.class);
        p();
        host.click(R.id.btnNext);
        host.run(java.time.Duration.ofSeconds(1));
        System.out.println("focus " + row("Variety").findViewById(R.id.edtValue).hasFocus() + " " + host.current());
        ((android.widget.EditText) row("Weight").findViewById(R.id.edtValue)).setText("120");
        row("Picked").findViewById(R.id.edtValue).performClick();
        host.settle();
        com.fourmob.datetimepicker.date.DatePickerDialog dp = (com.fourmob.datetimepicker.date.DatePickerDialog) sa.getSupportFragmentManager().findFragmentByTag("datepicker");
        System.out.println("dp " + dp);
        dp.onDayOfMonthSelected(2025, 2, 3);
        host.settle();
        p();
        choose("Organic", "Yes");
        choose("Colour", "red");
        row("Variety").findViewById(R.id.barcode_image).performClick();
        BarcodeScannerActivity bs = host.waitFor(BarcodeScannerActivity.class);
        bs.handleResult(new com.google.zxing.Result("Gala", null, null, com.google.zxing.BarcodeFormat.EAN_13));
        host.waitFor(SampleActivity.class);
        p();
        // camera
        android.content.pm.ResolveInfo cam = new android.content.pm.ResolveInfo();
        cam.activityInfo = new android.content.pm.ActivityInfo();
        cam.activityInfo.packageName = "com.example.camera";
        cam.activityInfo.name = "com.example.camera.Capture";
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cam);
        host.click(R.id.btnTakeImage);
        android.content.Intent chooser = host.toOtherApps().get(host.toOtherApps().size() - 1);
        System.out.println("chooser " + chooser + " " + chooser.getExtras());
        android.content.Intent capture = (android.content.Intent) chooser.getParcelableArrayExtra(android.content.Intent.EXTRA_INITIAL_INTENTS)[0];
        android.net.Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        System.out.println("out " + out);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream o = new java.io.FileOutputStream(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "scio/" + out.getLastPathSegment()))) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        host.returnFromOtherApp(android.app.Activity.RESULT_OK, null);
        p();
        System.out.println("img " + row("Photo").findViewById(R.id.imgImage).getVisibility());
        host.click(R.id.btnNext);
        p();
        host.pressBack();
        host.click(R.id.btnNext);
        p();
        host.pressBack();
        choose("Colour", "green");
        host.click(R.id.btnNext);
        p();
        System.out.println(host.current().getIntent().getExtras());
        com.jalvotec.common.model.RecordModel rm = (com.jalvotec.common.model.RecordModel) host.current().getIntent().getSerializableExtra("record.model");
        for (com.jalvotec.common.model.RecordAttributeModel ra : rm.getAttributeModels().values()) System.out.println(ra.getCollectionAttributeId() + "=" + ra.getValue());
        android.net.Uri img = host.current().getIntent().getParcelableExtra("image.file.uri");
        System.out.println("img " + img + " " + new java.io.File(img.getPath()).length());
    }

    void choose(String name, String value) {
        android.widget.Spinner sp = row(name).findViewById(R.id.spnValue);
        for (int i = 0; i < sp.getCount(); i++) if (value.equals(sp.getItemAtPosition(i))) { sp.setSelection(i); host.settle(); return; }
        throw new AssertionError(value);
    }

    @Test
    public void explorePaging() {
        CloudData.Collection c = cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        cloud.addAttribute(c.id, "Variety", "String");
        for (int i = 1; i <= 55; i++) cloud.addRecord(c.id, "" + i, nm -> 0.3, values("Variety", i % 2 == 0 ? "Gala" : "Fuji"));
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        android.widget.ListView list = (android.widget.ListView) host.find(R.id.list);
        System.out.println("count " + list.getAdapter().getCount() + " children " + list.getChildCount());
        host.drag(list.getChildAt(list.getChildCount() - 1), list.getChildAt(0));
        System.out.println("count " + list.getAdapter().getCount() + " first " + list.getFirstVisiblePosition());
        for (int k = 0; k < 8 && list.getAdapter().getCount() == 50; k++) { host.drag(list.getChildAt(list.getChildCount() - 1), list.getChildAt(0)); }
        System.out.println("count " + list.getAdapter().getCount() + " first " + list.getFirstVisiblePosition());
        cloud.collection(c.id);
        p();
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
        System.out.println("sets " + chart.getChart().getData().getDataSets().size() + " entries " + chart.getChart().getData().getEntryCount() + " x " + chart.getChart().getData().getXMin() + "-" + chart.getChart().getData().getXMax());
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
