/*
 * Robolectric tests for a collection's attributes: adding one of each type, the values of list
 * attributes, viewing, editing, deleting, grouping samples by an attribute, and refusing bad
 * names. Every test starts from a CloudStandIn server holding ann, her token in the app's Prefs
 * and one collection, Apples, whose attributes the tests read straight from the server model. With
 * no paired device stored, openAttributes() walks from the welcome screen through the home screen
 * and the collection's drawer to the attribute list. add() fills in the add-attribute form without
 * saving it, so each test chooses how the form ends.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.jalvotec.researcher.activities.AddAttributeActivity;
import com.jalvotec.researcher.activities.CollectionActivity;
import com.jalvotec.researcher.activities.CollectionAttributesActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.ListAttributeActivity;
import com.jalvotec.researcher.activities.ViewAttributeActivity;
import com.jalvotec.researcher.activities.WelcomeActivity;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.host.AppHost;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A collection's attributes, and the values of list attributes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AttributesTest {
    private CloudStandIn cloud;
    private AppHost host;
    /**
     * The server-side Apples collection; apples.attributes and attributeNamed() show what the
     * app's requests saved.
     */
    private CloudData.Collection apples;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        // Only a token is stored and no device, so launch stops on the welcome screen, which
        // openAttributes() has to get past.
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        apples = cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** From the app's start to the attribute list of Apples, through the collection's drawer. */
    private void openAttributes() {
        host.launch();
        host.waitFor(WelcomeActivity.class);
        // Skipping pairing and then cancelling what follows is the way to the home screen when no
        // device is stored.
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText("Attributes");
        host.waitFor(CollectionAttributesActivity.class);
    }

    /**
     * Leaves the form open with nothing saved: the caller presses done, or for a list with no
     * predefined lists, waits for the value editor to open.
     */
    private void add(String name, String type, String... choices) {
        host.click(R.id.btnAddAttribute);
        host.waitFor(AddAttributeActivity.class);
        host.type(R.id.name, name);
        host.select(R.id.typeSpinner, type);
        // A Numeric attribute needs two choices, the unit type and then the unit, and fails with
        // an index error if fewer are given; for any other type a first choice, if present, picks
        // the predefined list.
        if (type.equals("Numeric")) {
            host.select(R.id.unitTypeSpinner, choices[0]);
            host.select(R.id.unitSpinner, choices[1]);
        } else if (choices.length > 0) {
            host.select(R.id.listTypeSpinner, choices[0]);
        }
    }

    @Test
    public void oneAttributeOfEachTypeIsAdded() {
        // The predefined list has to exist on the server before the screen opens so the form can
        // offer "Colours".
        CloudData.EnumList colours = cloud.addEnum("Colours", "red", "green");
        openAttributes();
        add("Variety", "String");
        // Marking "Variety" required is checked later both as the mandatory flag on the server and
        // as the "Required" label in the list.
        host.click(R.id.required);
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        add("Weight", "Numeric", "Weight", "g");
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        add("Picked", "Date");
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        add("Organic", "Binary");
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        add("Colour", "List", "Colours");
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);

        assertTrue(apples.attributeNamed("Variety").mandatory);
        assertEquals("String", apples.attributeNamed("Variety").type);
        assertEquals("g", apples.attributeNamed("Weight").numericUnit);
        assertEquals("Date", apples.attributeNamed("Picked").type);
        // The form's "Binary" is stored on the server as type "Boolean", while the list still
        // shows "Binary".
        assertEquals("Boolean", apples.attributeNamed("Organic").type);
        // Choosing the predefined list links the new attribute to that list's id rather than
        // copying its values.
        assertEquals(colours.id, apples.attributeNamed("Colour").enumId);
        assertTrue(host.texts(host.current()).containsAll(Arrays.asList("Variety", "Required", "Weight", "g",
                "Picked", "Organic", "Binary", "Colour", "List")));
    }

    @Test
    public void samplesAreGroupedByAnAttributeAddedFromTheCollection() {
        cloud.addAttribute(apples.id, "Variety", "String");
        // Both records start with an empty attribute map; the spectrum function gives 0.3 at every
        // wavelength.
        CloudData.Record first = cloud.addRecord(apples.id, "1", nm -> 0.3, new java.util.HashMap<>());
        CloudData.Record second = cloud.addRecord(apples.id, "2", nm -> 0.3, new java.util.HashMap<>());
        openAttributes();
        add("Origin", "String");
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        // the samples get their origin elsewhere meanwhile
        first.attributes.put(apples.attributeNamed("Origin").id, "Spain");
        second.attributes.put(apples.attributeNamed("Origin").id, "Chile");
        // Going back makes the collection screen fetch the records again, so it sees the Origin
        // values put in on the server.
        host.pressBack();
        host.waitFor(CollectionActivity.class);
        host.select(R.id.spnGroupBy, "Origin");
        // Each origin is followed by its count of one sample, with Chile listed before Spain.
        assertTrue(String.join("|", host.texts(host.current())).contains("Chile|1|Spain|1"));
    }

    @Test
    public void customListRefusesEmptyAndRepeatedValuesAndKeepsTheDraggedOrder() {
        openAttributes();
        // with no predefined lists, a list attribute starts on its own values
        add("Size", "List");
        host.waitFor(ListAttributeActivity.class);
        // Of the four values only "small" and "large" are added: the blank one is refused, and the
        // repeated "small" is refused last, which leaves the "Already exists" hint.
        for (String value : new String[]{"small", "large", " ", "small"}) {
            host.type(R.id.editText, value);
            host.click(R.id.add);
        }
        assertEquals("Already exists", String.valueOf(((EditText) host.find(R.id.editText)).getHint()));
        host.type(R.id.editText, " ");
        host.click(R.id.add);
        // A blank value on its own gets a different hint, "Required", so the two refusals can be
        // told apart.
        assertEquals("Required", String.valueOf(((EditText) host.find(R.id.editText)).getHint()));

        // "large" dragged by its handle above "small"
        RecyclerView rows = ((DragListView) host.find(R.id.list)).getRecyclerView();
        // Two rows show that neither refused value slipped into the list.
        assertEquals(2, rows.getChildCount());
        // The row is dragged by the view with id image in row 1 and dropped on row 0, which puts
        // "large" first.
        host.drag(rows.getChildAt(1).findViewById(R.id.image), rows.getChildAt(0));
        host.click(R.id.done);
        host.waitFor(AddAttributeActivity.class);
        // Back on the form, the list field shows how many values the list has, two here.
        assertEquals("2", ((android.widget.TextView) host.find(R.id.listValues)).getText().toString());
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);

        CloudData.Attribute size = apples.attributeNamed("Size");
        // A custom list is saved with type "Enumeration", the same type the next test uses for a
        // list linked to a predefined one.
        assertEquals("Enumeration", size.type);
        host.clickText("Size");
        host.waitFor(ViewAttributeActivity.class);
        // The order shown after saving is the dragged one, "large" then "small", not the order the
        // values were typed.
        assertTrue(String.join("|", host.texts(host.current())).contains("large|small"));
    }

    @Test
    public void attributeIsViewedEditedAndDeleted() {
        CloudData.EnumList sizes = cloud.addEnum("Sizes", "small", "large");
        // The attribute is linked to the Sizes list by setting its enumId on the server before the
        // app loads it.
        cloud.addAttribute(apples.id, "Size", "Enumeration").enumId = sizes.id;
        CloudData.Attribute note = cloud.addAttribute(apples.id, "Note", "String");
        openAttributes();

        host.clickText("Size");
        host.waitFor(ViewAttributeActivity.class);
        assertTrue(host.texts(host.current()).containsAll(Arrays.asList("Size", "List", "small", "large")));
        host.click(R.id.edit);
        host.waitFor(AddAttributeActivity.class);
        host.type(R.id.name, "Fruit size");
        host.click(R.id.required);
        host.click(R.id.done);
        host.waitFor(CollectionAttributesActivity.class);
        // Size was added before Note, and the first entry now has the new name, so the edit
        // changed the existing attribute instead of adding another.
        assertEquals("Fruit size", apples.attributes.values().iterator().next().name);
        assertTrue(apples.attributeNamed("Fruit size").mandatory);
        // Editing the name and the required flag keeps the link to the Sizes list.
        assertEquals(sizes.id, apples.attributeNamed("Fruit size").enumId);

        host.clickText("Note");
        host.waitFor(ViewAttributeActivity.class);
        host.click(R.id.edit);
        host.waitFor(AddAttributeActivity.class);
        host.click(R.id.delete);
        // Delete asks for confirmation; only after btnOk is the attribute removed and the list
        // shown again.
        host.click(R.id.btnOk);
        host.waitFor(CollectionAttributesActivity.class);
        assertNull(apples.attributes.get(note.id));
        assertTrue(host.texts(host.current()).contains("Fruit size"));
        // Only Note is gone; the renamed attribute is still listed.
        assertTrue(!host.texts(host.current()).contains("Note"));
    }

    @Test
    public void attributeNameIsRefusedWhenBlankOrTaken() {
        cloud.addAttribute(apples.id, "Variety", "String");
        openAttributes();
        add(" ", "String");
        host.click(R.id.done);
        // A name of just a space counts as blank, so the form refuses it on its own with a
        // "Required" error and sends nothing, and the collection still has its one attribute.
        assertEquals("Required", String.valueOf(((EditText) host.find(R.id.name)).getError()));
        assertEquals(1, apples.attributes.size());

        // "variety" differs from the existing "Variety" only in case.
        host.type(R.id.name, "variety");
        host.click(R.id.done);
        // The add fails, so the form stays open showing the failure title and the general message,
        // and no second attribute is stored.
        assertTrue(host.current() instanceof AddAttributeActivity);
        assertTrue(host.texts(host.current()).containsAll(Arrays.asList(
                RuntimeEnvironment.getApplication().getString(R.string.failed_to_add_attribute_title),
                RuntimeEnvironment.getApplication().getString(R.string.general_message))));
        assertEquals(1, apples.attributes.size());
    }
}
