package com.jalvotec.researcher;

import android.app.Application;

import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.WelcomeActivity;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        host = new AppHost().onScreen((a, t) -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + t));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void explore() {
        cloud.addCollection("ann@example.com", "Apples", "scio_1_2");
        host.launch();
        host.waitFor(WelcomeActivity.class);
        host.click(R.id.skip);
        host.click(R.id.btnCancel);
        CollectionsActivity a = host.waitFor(CollectionsActivity.class);
        System.out.println(host.texts(a));
        host.click(R.id.btnAddCollection);
        host.waitFor(com.jalvotec.researcher.activities.AddCollectionActivity.class);
        host.click(R.id.add);
        System.out.println(((android.widget.EditText) host.find(R.id.collectionName)).getError());
        host.click(R.id.whyScioVersion);
        System.out.println(host.texts(host.current()));
        host.type(R.id.collectionName, "Pears");
        host.type(R.id.collectionDescription, "ripe ones");
        host.click(R.id.add);
        host.waitFor(com.jalvotec.researcher.activities.AddAttributeActivity.class);
        host.pressBack();
        host.waitFor(com.jalvotec.researcher.activities.CollectionAttributesActivity.class);
        host.pressBack();
        host.waitFor(com.jalvotec.researcher.activities.CollectionActivity.class);
        System.out.println(host.texts(host.current()));
        host.click(R.id.btnContextualSettings);
        System.out.println(host.texts(host.current()));
        host.clickText("Collection properties");
        host.waitFor(com.jalvotec.researcher.activities.AddCollectionActivity.class);
        host.type(R.id.collectionName, "  ");
        host.click(R.id.add);
        System.out.println(((android.widget.EditText) host.find(R.id.collectionName)).getError());
        host.type(R.id.collectionName, "Green pears");
        host.click(R.id.add);
        host.waitFor(com.jalvotec.researcher.activities.CollectionActivity.class);
        System.out.println(host.texts(host.current()));
        host.clickText("Attributes");
        System.out.println(host.texts(host.current()));
    }
}
