/*
 * Exercises ServerAPI against CloudStandIn, which is started for each test, wired into the app's
 * settings by pointAppAt and given one user. postLogin stores the token it receives in
 * CommonPrefs, and later calls such as userMe, getCollections and addCollection rely on that
 * stored token, so tests that need a session sign in first. Responses are checked through their
 * flags (isFailed, isUnAuthorized, isNoConnection, isSuccess) and through their parsed models.
 */
package com.jalvotec.common.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.CommonPrefs;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The server API (ServerAPI, the app's CommonServerAPI) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonServerAPITest {

    private CloudStandIn cloud;
    private Context context;
    private ServerAPI api;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        context = RuntimeEnvironment.getApplication();
        cloud.pointAppAt(context);
        // firstName is set on the object addUser returns, and the sign-in test later expects it
        // back from userMe.
        cloud.addUser("ann@example.com", "secret").firstName = "Ann";
        api = new ServerAPI(ResearcherModelParser.getInstance());
    }

    @After
    public void tearDown() {
        // The cloud is stopped after each test, so the next test starts a new one.
        cloud.stop();
    }

    @Test
    public void signIn_storesTokenAndGetsProfile() {
        CommonServerAPI.LoginResponse login = api.postLogin(context, "ann@example.com", "secret");

        assertFalse(login.isFailed());
        assertTrue(cloud.isTokenValid(login.getToken()));
        // The token is stored where later calls read it, which is why userMe below takes no token
        // argument.
        assertEquals(login.getToken(), new CommonPrefs(context).getToken());
        UserModel user = api.userMe(context).getModel();
        assertEquals("Ann", user.getFirstName());
        assertEquals(cloud.user("ann@example.com").id, user.getId());
        assertEquals("active", user.getStatus());
    }

    @Test
    public void signInRedirectedToAnotherHost_doesNotSendTheStoredToken() throws Exception {
        final List<String> authorizations = new ArrayList<>();
        // A second server on the loopback address with port 0, so the system picks a free port,
        // which is read back through getAddress.
        final HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        auth.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/login")) {
                // the same machine under another host name
                exchange.getResponseHeaders().set("Location", "http://localhost:" + auth.getAddress().getPort() + "/authorize");
                // The length -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // Every other path records its Authorization header. String.valueOf turns a
                // missing header into the text null, which is what the assertion looks for.
                authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        auth.start();
        try {
            // The auth base is written with the IP address while the redirect names localhost, so
            // the two URLs differ by host although they reach the same server.
            context.getSharedPreferences("server.prefs", Context.MODE_PRIVATE).edit().putString(ServerPrefs.Keys.AUTH_SERVER_BASE,
                    "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + auth.getAddress().getPort()).commit();
            // A token is already stored before sign-in, and the redirected request must not carry
            // it.
            new CommonPrefs(context).setToken("stored-token");

            api.postLogin(context, "ann@example.com", "secret");
            // Exactly one request reached the redirect target, and it had no Authorization header.
            assertEquals(Arrays.asList("null"), authorizations);
        } finally {
            // The server is stopped with no delay, whatever the test's outcome.
            auth.stop(0);
        }
    }

    @Test
    public void signInErrors_wrongPasswordGivesServerMessage_noAccessGivesUnauthorized() {
        CommonServerAPI.LoginResponse wrong = api.postLogin(context, "ann@example.com", "wrong");
        assertTrue(wrong.isFailed());
        // A wrong password fails with the server's message and counts as neither a connection nor
        // an authorization failure. Only a user without access gives isUnAuthorized.
        assertFalse(wrong.isNoConnection());
        assertFalse(wrong.isUnAuthorized());
        assertEquals("The email or password you entered is incorrect.", wrong.getBaseErrorModel().getErrorMessage());

        cloud.user("ann@example.com").access = false;
        CommonServerAPI.LoginResponse noAccess = api.postLogin(context, "ann@example.com", "secret");
        assertTrue(noAccess.isFailed());
        assertTrue(noAccess.isUnAuthorized());
    }

    @Test
    public void unknownToken_isUnauthorized() {
        new CommonPrefs(context).setToken("not-a-token");

        // An unknown stored token makes both the profile call and the collections call
        // unauthorized.
        assertTrue(api.userMe(context).isUnAuthorized());
        assertTrue(api.getCollections(context).isUnAuthorized());
    }

    @Test
    public void collectionWithAttribute_readsBackAsCreated() {
        // Signing in stores the token that the calls below use.
        api.postLogin(context, "ann@example.com", "secret");
        CollectionModel created = api.addCollection(context, "Apples", "Ripeness", false, null, "scio_1_1", null).getModel();
        CollectionAttributeModel weight = new CollectionAttributeModel();
        weight.setName("Weight");
        weight.setType("Numeric");
        weight.setMandatory(true);
        weight.setUnit("g");
        BaseServerResponse added = api.addAttribute(context, created.getId(), weight);

        assertTrue(added.isSuccess());
        CollectionModel read = api.getCollection(context, created.getId()).getModel();
        assertEquals("Apples", read.getName());
        assertEquals("Ripeness", read.getDescription());
        assertEquals("scio_1_1", read.getScioVersion());
        assertEquals(1, read.getAttributes().size());
        CollectionAttributeModel attribute = read.getAttributes().get(0);
        assertEquals("Weight", attribute.getName());
        assertEquals("Numeric", attribute.getType());
        assertTrue(attribute.isMandatory());
        // The unit set through setUnit reads back through getNumericUnit.
        assertEquals("g", attribute.getNumericUnit());
    }
}
