/*
 * Robolectric tests for the collections home screen and for creating and editing a collection, run
 * against a CloudStandIn server holding ann and her token. With no paired device stored, home()
 * goes from the welcome screen to the home screen by skipping pairing. rowOf() finds a
 * collection's row in the home list so tests can check its icons. The tests follow a new
 * collection from its form through adding attributes to its screen, read the created collection
 * back from the server by the id the app passes along, and check the error shown when an edit
 * targets a collection the server no longer has.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.researcher.activities.AddAttributeActivity;
import com.jalvotec.researcher.activities.AddCollectionActivity;
import com.jalvotec.researcher.activities.CollectionActivity;
import com.jalvotec.researcher.activities.CollectionAttributesActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.SampleActivity;
import com.jalvotec.researcher.activities.WelcomeActivity;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The collections home, creating and editing a collection. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    private CloudStandIn cloud;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        // Only a token is stored, so launch lands on the welcome screen and home() has to skip
        // pairing.
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** From the app's start, signed in, with no device paired yet: skip pairing to the home screen. */
    private void home() {
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        host.waitFor(CollectionsActivity.class);
    }

    /**
     * Looks only at the rows the list has laid out, matching the exact txtName text; a name that
     * matches no row throws an AssertionError naming it, so the test fails with a clear message.
     */
    private View rowOf(String name) {
        View view = host.current().findViewById(R.id.list);
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) view).getChildAt(i);
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.txtName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no collection " + name);
    }

    @Test
    public void homeListsOwnAndSharedCollectionsAndOpensOne() {
        cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        cloud.addUser("bob@example.com", "secret");
        // Pears belongs to bob and is shared with ann, so it should appear in her list with the
        // shared icon; Plums is bob's and not shared, so it must not appear.
        cloud.shareCollection(cloud.addCollection("bob@example.com", "Pears", "scio_1_1").id, "ann@example.com");
        cloud.addCollection("bob@example.com", "Plums", "scio_1_1");
        home();

        assertTrue(host.texts(host.current()).containsAll(java.util.Arrays.asList("Apples", "Pears")));
        assertFalse(host.texts(host.current()).contains("Plums"));
        // The shared icon is hidden on ann's own collection and shown on the one shared with her.
        assertEquals(View.GONE, rowOf("Apples").findViewById(R.id.shared).getVisibility());
        assertEquals(View.VISIBLE, rowOf("Pears").findViewById(R.id.shared).getVisibility());
        // the id the list adapter passes for a tap on a row's warning icon names that icon
        assertEquals(2131296403, R.id.collection_item_warning_icon);

        host.clickText("Pears");
        CollectionActivity collection = host.waitFor(CollectionActivity.class);
        // The collection screen gets the chosen collection as a serialized model in the
        // "collection.model" extra; the same extra gives the id in the creation test.
        assertEquals("Pears", ((CollectionModel) collection.getIntent().getSerializableExtra("collection.model")).getName());
    }

    @Test
    public void collectionIsCreatedWithItsVersionThenEdited() {
        home();
        host.click(R.id.btnAddCollection);
        host.waitFor(AddCollectionActivity.class);

        // the version's tooltip, and a blank name refused with the code's message
        host.click(R.id.whyScioVersion);
        assertTrue(host.texts(host.current()).contains(
                RuntimeEnvironment.getApplication().getString(R.string.add_collection_scio_version_tooltip)));
        // A name of only spaces counts as blank.
        host.type(R.id.collectionName, "   ");
        host.click(R.id.add);
        assertEquals("Required", String.valueOf(((EditText) host.find(R.id.collectionName)).getError()));
        assertTrue(host.current() instanceof AddCollectionActivity);

        // The spaces around the name are dropped: the server ends up with "Pears".
        host.type(R.id.collectionName, " Pears ");
        host.type(R.id.collectionDescription, "ripe ones");
        // The form's "1.0" choice is saved on the server as "scio_1_0".
        host.select(R.id.scioVersion, "1.0");
        host.click(R.id.add);
        // a new collection goes on to its attributes, one at a time, then opens on their list
        for (String name : new String[]{"Variety", "Origin"}) {
            host.waitFor(AddAttributeActivity.class);
            host.type(R.id.name, name);
            host.select(R.id.typeSpinner, "String");
            host.click(R.id.done);
        }
        host.waitFor(AddAttributeActivity.class);
        // Closing the third, empty form ends the run of attribute forms and opens the list of the
        // new collection's attributes.
        host.click(R.id.close);
        host.waitFor(CollectionAttributesActivity.class);
        assertTrue(host.texts(host.current()).containsAll(java.util.Arrays.asList("Variety", "Origin")));
        // "Add a sample" there: the collection comes back with its attributes
        host.click(R.id.btnNewSample);
        host.waitFor(SampleActivity.class);
        assertTrue(host.texts(host.current()).containsAll(java.util.Arrays.asList("Variety", "Origin")));
        // Leaving the sample screen asks for confirmation, and after btnOk the app opens the new
        // collection itself.
        host.pressBack();
        host.click(R.id.btnOk);
        CollectionActivity opened = host.waitFor(CollectionActivity.class);
        // The created collection is found on the server by the id the app passed along, since the
        // test never learns it otherwise.
        String id = ((CollectionModel) opened.getIntent().getSerializableExtra("collection.model")).getId();
        CloudData.Collection created = cloud.collection(id);
        assertEquals("Pears", created.name);
        assertEquals("ripe ones", created.description);
        assertEquals("scio_1_0", created.scioVersion);

        host.click(R.id.btnContextualSettings);
        host.clickText("Collection properties");
        host.waitFor(AddCollectionActivity.class);
        assertEquals("1.0", ((android.widget.Spinner) host.find(R.id.scioVersion)).getSelectedItem());
        // When editing, the version shows the value chosen at creation and cannot be changed.
        assertFalse(host.find(R.id.scioVersion).isEnabled());
        host.type(R.id.collectionName, "Green pears");
        // Saving the rename goes back to the collection screen, and both the server and the screen
        // show the new name.
        host.click(R.id.add);
        host.waitFor(CollectionActivity.class);
        assertEquals("Green pears", created.name);
        assertTrue(host.texts(host.current()).contains("Green pears"));
    }

    @Test
    public void editOfACollectionGoneFromTheServerShowsTheServerError() {
        CloudData.Collection apples = cloud.addCollection("ann@example.com", "Apples", "scio_1_1");
        home();
        host.clickText("Apples");
        host.waitFor(CollectionActivity.class);
        host.click(R.id.btnContextualSettings);
        host.clickText("Collection properties");
        host.waitFor(AddCollectionActivity.class);
        // The collection is removed from the server after the edit form has loaded it, so the app
        // still holds a copy the server no longer has.
        cloud.removeCollection(apples.id);

        host.type(R.id.collectionName, "Red apples");
        host.click(R.id.add);
        // The failed save keeps the form open instead of returning to the collection.
        assertTrue(host.current() instanceof AddCollectionActivity);
        // the title of the failed step, and the message for an error type the app has no text for
        assertTrue(host.texts(host.current()).containsAll(java.util.Arrays.asList("Failed to edit the collection",
                RuntimeEnvironment.getApplication().getString(R.string.general_message))));
        // The failed edit did not bring the collection back on the server.
        assertNull(cloud.collection(apples.id));
    }
}
