package com.jalvotec.researcher;

import android.app.Application;

import com.jalvotec.researcher.activities.*;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        if (Boolean.getBoolean("j1.log")) ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret");
        host = new AppHost().onScreen((a, t) -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + t));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signedInWithDevice() {
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        new Prefs(app).setBTDevice("SCiO-123456", "F4:5E:AB:12:34:56");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.run(java.time.Duration.ofSeconds(5));
        System.out.println(host.texts(host.current()));
    }

    @Test
    public void signIn() {
        host.launch();
        host.waitFor(LoginActivity.class);
        host.type(R.id.txtEmail, "ann@example.com");
        host.type(R.id.txtPassword, "wrong");
        host.click(R.id.btnLogin);
        System.out.println(host.texts(host.current()));
        host.type(R.id.txtPassword, "secret");
        host.click(R.id.btnLogin);
        host.waitFor(WelcomeActivity.class);
    }

    @Test
    public void others() {
        cloud.user("ann@example.com").needToChangePassword = true;
        host.launch();
        host.waitFor(LoginActivity.class);
        host.type(R.id.txtEmail, "ann@example.com");
        host.type(R.id.txtPassword, "secret");
        host.click(R.id.btnLogin);
        host.waitFor(ChangePasswordActivity.class);
        System.out.println(host.texts(host.current()));
    }

    @Test
    public void noAccessAndNoConn() {
        cloud.user("ann@example.com").access = false;
        host.launch();
        host.waitFor(LoginActivity.class);
        host.type(R.id.txtEmail, "ann@example.com");
        host.type(R.id.txtPassword, "secret");
        host.click(R.id.btnLogin);
        host.waitFor(NoAccessPermissionActivity.class);
        host.click(R.id.btnOk);
        host.waitFor(LoginActivity.class);
        cloud.stop();
        host.click(R.id.btnLogin);
        System.out.println(host.texts(host.current()));
    }

    @Test
    public void signPendingAndUpdate() {
        cloud.user("ann@example.com").status = "sign_pending";
        cloud.setVersionStatus("2.0", "2.0", "<b>New</b>");
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        host.launch();
        host.waitFor(SignTermsActivity.class);
        host.click(R.id.btnAccept);
        host.waitFor(UpdateAvailableActivity.class);
        System.out.println(host.texts(host.current()));
    }
}
