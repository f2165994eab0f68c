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

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
public class AttributesTest {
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

    @Test
    public void explore() {
        CloudData.Collection c = cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        cloud.addEnum("Colours", "red", "green");
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnHamburger);
        p();
        host.clickText("Attributes");
        host.waitFor(CollectionAttributesActivity.class);
        host.click(R.id.btnAddAttribute);
        host.waitFor(AddAttributeActivity.class);
        p();
        host.type(R.id.name, "Variety");
        host.select(R.id.typeSpinner, "String");
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        p();
        host.click(R.id.btnAddAttribute);
        host.waitFor(AddAttributeActivity.class);
        host.type(R.id.name, "Weight");
        host.select(R.id.typeSpinner, "Numeric");
        host.select(R.id.unitTypeSpinner, "Weight");
        host.select(R.id.unitSpinner, "g");
        p();
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        host.click(R.id.btnAddAttribute);
        host.waitFor(AddAttributeActivity.class);
        host.type(R.id.name, "Colour");
        host.select(R.id.typeSpinner, "List");
        host.select(R.id.listTypeSpinner, "Colours");
        p();
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        host.click(R.id.btnAddAttribute);
        host.waitFor(AddAttributeActivity.class);
        host.type(R.id.name, "Size");
        host.select(R.id.typeSpinner, "List");
        host.select(R.id.listTypeSpinner, "Custom");
        host.waitFor(ListAttributeActivity.class);
        host.type(R.id.editText, "small");
        host.click(R.id.add);
        host.type(R.id.editText, "large");
        host.click(R.id.add);
        host.type(R.id.editText, "small");
        host.click(R.id.add);
        System.out.println(((android.widget.EditText) host.find(R.id.editText)).getHint());
        host.type(R.id.editText, " ");
        host.click(R.id.add);
        System.out.println(((android.widget.EditText) host.find(R.id.editText)).getHint());
        p();
        android.support.v7.widget.RecyclerView rv = ((com.woxthebox.draglistview.DragListView) host.find(R.id.list)).getRecyclerView();
        System.out.println("rows " + rv.getChildCount() + " h=" + rv.getChildAt(0).getHeight()+" y1="+rv.getChildAt(1).getTop());
        host.drag(rv.getChildAt(1).findViewById(R.id.image), rv.getChildAt(0));
        p();
        host.click(R.id.done);
        host.waitFor(AddAttributeActivity.class);
        p();
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        p();
        for (CloudData.Attribute a : c.attributes.values()) System.out.println(a.name + " " + a.type + " " + a.numericUnit + " " + a.enumId);
        host.clickText("Size");
        host.waitFor(ViewAttributeActivity.class);
        p();
        host.click(R.id.edit);
        host.waitFor(AddAttributeActivity.class);
        p();
        host.click(R.id.delete);
        p();
        host.click(R.id.btnOk);
        host.waitFor(CollectionAttributesActivity.class);
        p();
        host.clickText("Colour");
        host.waitFor(ViewAttributeActivity.class);
        p();
        host.click(R.id.edit);
        host.waitFor(AddAttributeActivity.class);
        p();
        host.type(R.id.name, "Skin colour");
        host.click(R.id.required);
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        p();
        for (CloudData.Attribute a : c.attributes.values()) System.out.println(a.name + " " + a.type + " " + a.numericUnit + " " + a.enumId+" "+a.mandatory);
    }
}
