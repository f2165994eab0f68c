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
public class AccountTest {
    private CloudStandIn cloud;
    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        if (Boolean.getBoolean("j1.log")) ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(app);
        cloud.addUser("ann@example.com", "secret").firstName = "Ann";
        host = new AppHost().onScreen((a, t) -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + t));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void forgotAndActivate() {
        cloud.user("ann@example.com").status = "pending_activation";
        host.launch();
        host.waitFor(LoginActivity.class);
        host.type(R.id.txtEmail, "ann@example.com");
        host.click(R.id.txtForgotPassword);
        host.waitFor(ForgotPasswordActivity.class);
        host.click(R.id.btnReset);
        System.out.println(host.texts(host.current()) + " " + cloud.passwordResetRequests());
        host.click(R.id.btnDone);
        host.waitFor(LoginActivity.class);
        host.click(R.id.txtActivateAccount);
        host.waitFor(ActivateAccountActivity.class);
        host.type(R.id.txtEmail, "bob@example.com");
        host.click(R.id.btnActivate);
        System.out.println(host.texts(host.current()));
        host.type(R.id.txtEmail, "ann@example.com");
        host.click(R.id.btnActivate);
        System.out.println(host.texts(host.current()) + " " + cloud.user("ann@example.com").status);
    }

    @Test
    public void profileAndLogout() {
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        new Prefs(app).setBTDevice("SCiO-123456", "F4:5E:AB:12:34:56");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        host.click(R.id.btnHamburger);
        android.support.v4.widget.DrawerLayout dl = host.current().findViewById(R.id.drawer_layout);
        android.widget.ListView lv = host.current().findViewById(R.id.navList);
        System.out.println("drawer open " + dl.isDrawerOpen(lv) + " vis " + lv.getVisibility() + " children " + lv.getChildCount() + " count " + lv.getAdapter().getCount() + " h " + lv.getHeight()+ " w " + lv.getWidth());
        host.clickText("My profile");
        host.waitFor(MyProfileActivity.class);
        System.out.println(host.texts(host.current()));
        host.click(R.id.change_password);
        host.waitFor(ChangePasswordActivity.class);
        host.type(R.id.txtOldPassword, "bad");
        host.type(R.id.txtNewPassword, "new1");
        host.type(R.id.txtConfirmPassword, "new1");
        host.click(R.id.btnChangePassword);
        System.out.println(host.texts(host.current()));
        host.click(R.id.btnOk);
        host.type(R.id.txtOldPassword, "secret");
        host.click(R.id.btnChangePassword);
        host.waitFor(MyProfileActivity.class);
        System.out.println(cloud.user("ann@example.com").password);
        host.click(R.id.logout);
        host.waitFor(LoginActivity.class);
    }

    @Test
    public void update() {
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        new Prefs(app).setBTDevice("SCiO-123456", "F4:5E:AB:12:34:56");
        cloud.setVersionStatus("1.4.0", null, "Faster scans");
        host.launch();
        host.waitFor(UpdateAvailableActivity.class);
        System.out.println(host.texts(host.current()));
        host.click(R.id.firstButton);
        System.out.println(host.toOtherApps());
        host.click(R.id.secondButton);
        host.waitFor(CollectionsActivity.class);
        host.launch();
        host.waitFor(CollectionsActivity.class);
        System.out.println("stack " + host.current());
    }

    @Test
    public void required() {
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        new Prefs(app).setBTDevice("SCiO-123456", "F4:5E:AB:12:34:56");
        cloud.setVersionStatus("1.4.0", "1.4.0", "");
        host.launch();
        host.waitFor(UpdateAvailableActivity.class);
        host.pressBack();
        System.out.println("after back " + host.current());
        host.click(R.id.secondButton);
        System.out.println("after not ready " + host.current());
    }

    @Test
    public void expired() {
        new Prefs(app).setToken(cloud.tokenFor("ann@example.com"));
        new Prefs(app).setBTDevice("SCiO-123456", "F4:5E:AB:12:34:56");
        host.launch();
        host.waitFor(CollectionsActivity.class);
        cloud.expireTokens("ann@example.com");
        host.click(R.id.btnHamburger);
        host.clickText("About");
        host.waitFor(AboutActivity.class);
        host.pressBack();
        host.waitFor(LoginActivity.class);
    }
}
