/*
 * Robolectric tests that drive the app's account screens through AppHost against a CloudStandIn
 * server, then check both what the screen shows and what the server recorded. Each test gets a
 * fresh server, started and pointed at the app in setUp and stopped in tearDown, holding one user,
 * ann, with password "secret". Tests that call signedIn() start on the collections home. The
 * others start on the login screen, or on the screen the user's server status leads to. Assertions
 * read server-side fields such as ann.password, ann.status and cloud.passwordResetRequests()
 * directly, so they see exactly what the app's calls changed.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.net.Uri;
import android.widget.EditText;

import com.jalvotec.researcher.activities.ActivateAccountActivity;
import com.jalvotec.researcher.activities.ChangePasswordActivity;
import com.jalvotec.researcher.activities.CollectionsActivity;
import com.jalvotec.researcher.activities.ForgotPasswordActivity;
import com.jalvotec.researcher.activities.LoginActivity;
import com.jalvotec.researcher.activities.MyProfileActivity;
import com.jalvotec.researcher.activities.SignTermsActivity;
import com.jalvotec.researcher.activities.UpdateAvailableActivity;
import com.jalvotec.researcher.activities.WelcomeActivity;
import com.jalvotec.researcher.config.Global;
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

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Forgot password, account activation, change password, signing the terms, the update prompt, and
 * my profile and log out (also on a 401).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started fresh for every test and stopped in tearDown, so no users, tokens or version
     * settings carry over between tests.
     */
    private CloudStandIn cloud;
    /**
     * The server-side record of the only user; tests change its fields before launch to steer the
     * app, and read them after to see what the app's calls did.
     */
    private CloudData.User ann;
    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server must be running and the app pointed at it before host.launch(), because
        // launching makes the app's first requests.
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        ann = cloud.addUser("ann@example.com", "secret");
        // The first and last names are what the profile test expects to see as "Ann Lee".
        ann.firstName = "Ann";
        ann.lastName = "Lee";
        host = new AppHost();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** As a sign-in and a pairing on an earlier run left the app. */
    private String signedIn() {
        // The token comes from the server, so later requests authenticate as ann; storing a paired
        // device as well is what lets launch skip the welcome and pairing screens and open
        // CollectionsActivity.
        Prefs prefs = new Prefs(app);
        String token = cloud.tokenFor("ann@example.com");
        prefs.setToken(token);
        prefs.setUserEmail("ann@example.com");
        prefs.setBTDevice("SCiO-3456", "F4:5E:AB:12:34:56");
        // Returned so a test can ask the server afterwards whether this exact token was revoked.
        return token;
    }

    /**
     * Collects the texts shown by whichever activity is in front right now, so it must be called
     * after the waitFor for the screen being checked.
     */
    private List<String> texts() {
        return host.texts(host.current());
    }

    @Test
    public void forgotPasswordSendsTheResetForTheTypedEmail() {
        host.launch();
        host.waitFor(LoginActivity.class);
        host.type(R.id.txtEmail, "ann@example.com");
        host.click(R.id.txtForgotPassword);
        host.waitFor(ForgotPasswordActivity.class);
        // No email is typed on the reset screen: the address typed on the login screen must be
        // carried over, or the request list would not be exactly ann's address.
        host.click(R.id.btnReset);
        // Exactly one request with ann's address; a second request or an empty address would fail
        // this equality.
        assertEquals(Collections.singletonList("ann@example.com"), cloud.passwordResetRequests());
        assertTrue(texts().contains("If the address is registered, a password reset email has been sent."));
        host.click(R.id.btnDone);
        host.waitFor(LoginActivity.class);
    }

    @Test
    public void activateAccountRejectsAnUnknownEmailAndReportsNoConnection() {
        // The status is set before launch so the server sees ann as not yet active when the
        // activation request arrives.
        ann.status = "pending_activation";
        host.launch();
        host.waitFor(LoginActivity.class);
        host.click(R.id.txtActivateAccount);
        host.waitFor(ActivateAccountActivity.class);
        host.type(R.id.txtEmail, "bob@example.com");
        // bob was never added to the server, so the app must show its "not recognized" message
        // rather than claim an email was sent.
        host.click(R.id.btnActivate);
        assertTrue(texts().contains(app.getString(R.string.activate_account_email_not_recognized)));

        host.type(R.id.txtEmail, "ann@example.com");
        host.click(R.id.btnActivate);
        // The server marks ann active when it gets her activation request, so this checks that the
        // second click really reached the server.
        assertEquals("active", ann.status);
        assertTrue(texts().contains("An activation email has been sent. Please check your inbox."));

        host.click(R.id.btnDone);
        host.waitFor(LoginActivity.class);
        host.click(R.id.txtActivateAccount);
        // With the server stopped, the next request cannot connect, which is the case that must
        // show the communication-problem text.
        cloud.stop();
        host.click(R.id.btnActivate);
        assertTrue(texts().contains(app.getString(R.string.activate_account_communication_problem)));
    }

    @Test
    public void passwordChangeAskedAtSignInChecksTheConfirmationThenGoesOn() {
        // The server reports at sign-in that ann has to change her password, which is what sends
        // the app to ChangePasswordActivity instead of the home screen.
        ann.needToChangePassword = true;
        host.launch();
        host.waitFor(LoginActivity.class);
        host.type(R.id.txtEmail, "ann@example.com");
        host.type(R.id.txtPassword, "secret");
        host.click(R.id.btnLogin);
        host.waitFor(ChangePasswordActivity.class);
        // the password just typed is the current one
        assertEquals("secret", ((EditText) host.find(R.id.txtOldPassword)).getText().toString());
        host.type(R.id.txtNewPassword, "better");
        // The confirmation differs from the new password by one letter, so the app must refuse
        // before sending anything.
        host.type(R.id.txtConfirmPassword, "bettter");
        host.click(R.id.btnChangePassword);
        // The refusal shows up as an error on the confirmation field, and ann.password staying
        // "secret" shows no request changed it.
        assertNotNull(((EditText) host.find(R.id.txtConfirmPassword)).getError());
        assertEquals("secret", ann.password);

        host.type(R.id.txtConfirmPassword, "better");
        host.click(R.id.btnChangePassword);
        // No paired device is stored in this test, so after the change the app goes on to the
        // welcome screen.
        host.waitFor(WelcomeActivity.class);
        assertEquals("better", ann.password);
        // The server clears the flag once the password changes, so a later sign-in would not ask
        // again.
        assertFalse(ann.needToChangePassword);
    }

    @Test
    public void passwordChangeFromProfileRefusesAWrongCurrentPassword() {
        signedIn();
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText("My profile");
        host.waitFor(MyProfileActivity.class);
        host.click(R.id.change_password);
        host.waitFor(ChangePasswordActivity.class);
        host.type(R.id.txtOldPassword, "guess");
        host.type(R.id.txtNewPassword, "better");
        host.type(R.id.txtConfirmPassword, "better");
        host.click(R.id.btnChangePassword);
        // "guess" is not ann's password, so the server refuses and the app shows the failure
        // dialog while the stored password stays the same.
        assertTrue(texts().contains(app.getString(R.string.failed_to_change_password_title)));
        assertEquals("secret", ann.password);

        // Closing the dialog keeps the form as it was, so only the current password is retyped;
        // the new and confirmation fields still hold "better".
        host.click(R.id.btnOk);
        host.type(R.id.txtOldPassword, "secret");
        host.click(R.id.btnChangePassword);
        // Coming from the profile, a successful change goes back to MyProfileActivity rather than
        // on to the welcome screen.
        host.waitFor(MyProfileActivity.class);
        assertEquals("better", ann.password);
    }

    @Test
    public void acceptingTheTermsSignsThemAndGoesOn() {
        // A "sign_pending" status makes the launch stop on SignTermsActivity instead of the home
        // screen.
        ann.status = "sign_pending";
        signedIn();
        host.launch();
        host.waitFor(SignTermsActivity.class);
        host.click(R.id.btnTnC);
        // The terms open in another app: the first intent handed outside the app must carry the
        // terms URL from the app's own resources.
        assertEquals(Uri.parse(app.getString(R.string.url_t_n_c)), host.toOtherApps().get(0).getData());
        host.click(R.id.btnAccept);
        host.waitFor(CollectionsActivity.class);
        // Accepting records on the server the version constant the app ships with and makes ann
        // active, which is why the next stop is the home screen.
        assertEquals(Global.TERMS_AND_CONDITIONS_SIGN_VERSION, ann.termsVersion);
        assertEquals("active", ann.status);
    }

    @Test
    public void recommendedUpdateOpensTheStoreOrIsPostponed() {
        // Version 1.4.0 is offered with no required release, so the prompt is a recommendation;
        // the notes are given as markup and the dialog must show just their words.
        cloud.setVersionStatus("1.4.0", null, "<b>Faster scans</b>");
        signedIn();
        host.launch();
        host.waitFor(UpdateAvailableActivity.class);
        assertTrue(texts().contains(app.getString(R.string.upgrade_version_recommend_main_text)));
        host.click(R.id.whats_new);
        assertTrue(texts().contains("Faster scans"));
        host.click(R.id.btnOk);
        host.click(R.id.firstButton);
        // Opening the store leaves the prompt in front, so its second button is still there to
        // press.
        assertEquals("market://details?id=com.jalvotec.researcher", host.toOtherApps().get(0).getDataString());

        // remind me later: on, and no prompt at the next start within 15 minutes
        host.click(R.id.secondButton);
        host.waitFor(CollectionsActivity.class);
        host.launch();
        host.waitFor(CollectionsActivity.class);
        // but a release that is now required is prompted for at once
        cloud.setVersionStatus("1.4.0", "1.4.0", "");
        // The same release now set as required brings the prompt back at once, even though "remind
        // me later" was chosen moments earlier.
        host.launch();
        host.waitFor(UpdateAvailableActivity.class);
    }

    @Test
    public void dontShowAgainSkipsThePromptForThatRelease() {
        cloud.setVersionStatus("1.4.0", null, "");
        signedIn();
        host.launch();
        host.waitFor(UpdateAvailableActivity.class);
        // The third button is "don't show again" for release 1.4.0: the next launch with the same
        // offer goes straight to the home screen.
        host.click(R.id.thirdButton);
        host.waitFor(CollectionsActivity.class);
        host.launch();
        host.waitFor(CollectionsActivity.class);

        // a later release is offered again
        cloud.setVersionStatus("1.5.0", null, "");
        host.launch();
        host.waitFor(UpdateAvailableActivity.class);
    }

    @Test
    public void profileShowsTheUserAndLogsOut() {
        // The token is kept so the server can be asked after logout whether it still accepts it.
        String token = signedIn();
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText("My profile");
        host.waitFor(MyProfileActivity.class);
        assertTrue(texts().contains("Ann Lee"));
        assertTrue(texts().contains("ann@example.com"));

        host.click(R.id.logout);
        host.waitFor(LoginActivity.class);
        // Logout must both drop the token stored on the device and revoke it on the server, so
        // each side is checked on its own.
        assertFalse(new Prefs(app).hasToken());
        assertFalse(cloud.isTokenValid(token));
    }

    @Test
    public void aRefusedTokenLogsOut() {
        signedIn();
        host.launch();
        host.waitFor(CollectionsActivity.class);
        // From now on the server refuses ann's token, while the app still holds it and shows the
        // home screen.
        cloud.expireTokens("ann@example.com");
        host.click(R.id.btnHamburger);
        host.clickText("About");
        // the collections are fetched again when the screen comes back: 401
        host.pressBack();
        // The refused request has to log the app out: the login screen comes up and the stored
        // token is gone.
        host.waitFor(LoginActivity.class);
        assertFalse(new Prefs(app).hasToken());
    }
}
