/*
 * The start: runs the app under Robolectric (its host here) from its launcher activity, with the
 * cloud stand-in up and the app pointed at it, and prints each screen it reaches (the activity and
 * its visible texts). It does the host's part and no more; it is not a test of the jobs.
 *
 *   mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 *       [-Dapp.user=EMAIL:PASSWORD [-Dapp.signedIn=true]]
 *
 * app.user seeds that user in the cloud stand-in; app.signedIn also stores the user's token and
 * email in the app, as a sign-in on an earlier run would have, and the device stand-in as the paired
 * device, as a pairing would have (without one the start goes to the welcome screen instead).
 */
package com.jalvotec.stubs;

import android.app.Application;

import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.device.ScioDeviceStandIn;
import com.jalvotec.stubs.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn cloud = CloudStandIn.start();
        try {
            cloud.pointAppAt(app);
            String user = System.getProperty("app.user");
            if (user != null) {
                String[] emailAndPassword = user.split(":", 2);
                cloud.addUser(emailAndPassword[0], emailAndPassword[1]);
                if (Boolean.getBoolean("app.signedIn")) {
                    Prefs prefs = new Prefs(app);
                    prefs.setToken(cloud.tokenFor(emailAndPassword[0]));
                    prefs.setUserEmail(emailAndPassword[0]);
                    ScioDeviceStandIn device = ScioDeviceStandIn.install();
                    prefs.setBTDevice(device.getName(), device.getAddress());
                }
            }
            AppHost host = new AppHost().onScreen((activity, texts) ->
                    System.out.println("[screen] " + activity.getClass().getSimpleName() + " " + texts));
            host.launch();
            host.run(java.time.Duration.ofSeconds(10));
        } finally {
            cloud.stop();
        }
    }
}
