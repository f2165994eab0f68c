/*
 * Launches the app through AppHost against a cloud object and checks where start-up routes. A
 * fresh install goes to sign-in; account and version state send the user to collections, password
 * change, terms, update or no-access screens; failures lead back to sign-in. Tests prepare the
 * cloud's users, flags and version status, and may write a signed-in state into Prefs, before
 * host.launch(). Assertions then read the current screen, its texts and Prefs. One test calls the
 * default uncaught-exception handler directly, to check the crash path without ending the test
 * JVM.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.view.View;

import com.jalvotec.researcher.activities.ChangePasswordActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.LoginActivity;
import com.jalvotec.researcher.activities.NoAccessPermissionActivity;
import com.jalvotec.researcher.activities.SignTermsActivity;
import com.jalvotec.researcher.activities.UpdateAvailableActivity;
import com.jalvotec.researcher.activities.WelcomeActivity;
import com.jalvotec.researcher.db.Repository;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.joda.time.DateTimeZone;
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
import static org.junit.Assert.fail;

/** Start-up (the Application's set-up and the splash routing) and sign in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {
    /**
     * Started for each test. Tests change its users, flags and version status before launching,
     * and some stop it to cut the connection.
     */
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Writes a valid token, the user's email and a paired device into Prefs, so launch starts as
     * it would for a returning user rather than at sign-in.
     */
    private void signedIn() {
        Prefs prefs = new Prefs(app);
        prefs.setToken(cloud.tokenFor("ann@example.com"));
        prefs.setUserEmail("ann@example.com");
        prefs.setBTDevice("SCiO-3456", "F4:5E:AB:12:34:56");
    }

    /**
     * Waits for the sign-in screen first, so it works right after launch and also after an earlier
     * failed attempt left that screen open.
     */
    private void signIn(String password) {
        host.waitFor(LoginActivity.class);
        host.type(R.id.txtEmail, "ann@example.com");
        host.type(R.id.txtPassword, password);
        host.click(R.id.btnLogin);
    }

    @Test
    public void applicationSetsUpTimeZonesAndRecordsACrashBeforeExiting() {
        // Resolving a named zone shows that zone data is available once the Application has
        // started.
        assertEquals("America/New_York", DateTimeZone.forID("America/New_York").getID());
        SecurityManager previous = System.getSecurityManager();
        // Installs a security manager whose checkExit turns System.exit into a SecurityException
        // carrying the status. The handler's exit is then caught here instead of ending the test
        // run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check passes, so the installed manager blocks nothing but
            // exit.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // Calls the handler set at start-up directly, with a made-up crash on the current
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Restored in finally, so later tests run without the exit trap.
            System.setSecurityManager(previous);
        }
        // Read after the exit attempt, so the handler stored the closure reason before it called
        // exit.
        assertEquals("crashed", new AnalyticsPrefs(app).getClosureReason());
    }

    @Test
    public void freshInstallOpensSignIn() {
        host.launch();
        host.waitFor(LoginActivity.class);
    }

    @Test
    public void signedInUserReachesCollectionsWithRolloutFlagsLoaded() {
        cloud.setRolloutFlag("calibration_validation", true);
        signedIn();
        host.launch();
        host.waitFor(CollectionsActivity.class);
        // The default is false, so true here can only come from the flag set on the cloud.
        assertTrue(Repository.getInstance().getRolloutConfigModel(app).get("calibration_validation", false));
    }

    @Test
    public void accountStatesRouteToTheirScreens() {
        signedIn();
        cloud.user("ann@example.com").needToChangePassword = true;
        host.launch();
        host.waitFor(ChangePasswordActivity.class);

        // The first state is cleared before the second launch, so only sign_pending decides this
        // route.
        cloud.user("ann@example.com").needToChangePassword = false;
        cloud.user("ann@example.com").status = "sign_pending";
        host.launch();
        host.waitFor(SignTermsActivity.class);
    }

    @Test
    public void unsupportedVersionMustBeUpdated() {
        cloud.setVersionStatus("1.4.0", "1.4.0", "");
        signedIn();
        host.launch();
        host.waitFor(UpdateAvailableActivity.class);
        assertTrue(host.texts(host.current()).contains(app.getString(R.string.upgrade_version_required_main_text)));
        // In the required-update case the third button is hidden.
        assertEquals(View.GONE, host.find(R.id.thirdButton).getVisibility());
        // leaving the update screen closes the app
        host.pressBack();
        // No activity is current after back; this is how the test sees that the app closed.
        assertNull(host.current());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorThenGoodCredentialsSignIn() {
        host.launch();
        signIn("wrong");
        // The text is the server's answer, and no token is stored after the failed attempt.
        assertTrue(host.texts(host.current()).contains("The email or password you entered is incorrect."));
        assertFalse(new Prefs(app).hasToken());

        signIn("secret");
        host.waitFor(WelcomeActivity.class);
        Prefs prefs = new Prefs(app);
        // The stored token is checked against the cloud, not only for presence.
        assertTrue(cloud.isTokenValid(prefs.getToken()));
        assertEquals("ann@example.com", prefs.getUserEmail());
    }

    @Test
    public void noConnectionShowsAPopup() {
        host.launch();
        // Stopped after launch, so start-up still reaches the sign-in screen and only the sign-in
        // request fails.
        cloud.stop();
        signIn("secret");
        assertTrue(host.texts(host.current()).contains(app.getString(R.string.error_no_internet_message)));
        assertFalse(new Prefs(app).hasToken());
    }

    @Test
    public void accountWithoutAccessIsTurnedAway() {
        // Access is turned off before sign-in, so the credentials are right but the account is
        // refused.
        cloud.user("ann@example.com").access = false;
        host.launch();
        signIn("secret");
        host.waitFor(NoAccessPermissionActivity.class);
        host.click(R.id.btnOk);
        host.waitFor(LoginActivity.class);
        assertFalse(new Prefs(app).hasToken());
    }
}
