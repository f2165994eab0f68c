/*
 * The README's SDK example: how another app uses ScioCloud and ScioDevice, run under Robolectric
 * with the cloud stand-in and the BLE device stand-in it starts itself. Not a test of the jobs.
 *
 *   mvn -B -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The user is signed in as ScioLoginActivity leaves a caller after a sign-in on an earlier run
 * (its token in the SDK's preferences); the cloud holds one collection of scans with a model of
 * their sugar content. The app connects to the SCiO, calibrates it in its cap, scans the sample the
 * user holds it against, and has the cloud analyze the scan.
 */
package com.jalvotec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioCloudPreferences;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.sciosdk.ScioCloud;
import com.jalvotec.android.sdk.sciosdk.ScioDevice;
import com.jalvotec.stubs.cloud.CloudData;
import com.jalvotec.stubs.cloud.CloudStandIn;
import com.jalvotec.stubs.device.ScioDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private volatile boolean done;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn cloudStandIn = CloudStandIn.start();
        try {
            cloudStandIn.addUser("ann@example.com", "secret");
            CloudData.Collection juice = cloudStandIn.addCollection("ann@example.com", "Juice", "scio_1_1");
            cloudStandIn.addAttribute(juice.id, "Sugar", "Numeric").numericUnit = "%";
            for (int i = 3; i <= 7; i++) {
                double level = i / 10.0;
                cloudStandIn.addRecord(juice.id, "juice " + i, nm -> level, Collections.singletonMap("Sugar", 4.0 * (i - 2)));
            }
            final String modelId = cloudStandIn.addModel(juice.id, juice.attributeNamed("Sugar").id, "Sugar", 1).id;
            new ScioCloudPreferences(app).storeAccessToken(cloudStandIn.tokenFor("ann@example.com"));
            final ScioDeviceStandIn scio = ScioDeviceStandIn.install();

            // ---- the calling app ----
            final ScioCloud cloud = new ScioCloud(app);
            final ScioDevice device = new ScioDevice(app, scio.getAddress());
            device.connect(new ScioDeviceConnectHandler() {
                public void onConnected() {
                    device.calibrate(new ScioDeviceCalibrateHandler() {
                        public void onSuccess() {
                            scio.placeOnSample(1); // the user holds it against the sample
                            device.scan(new ScioDeviceScanHandler() {
                                public void onSuccess(ScioReading reading) {
                                    cloud.analyze(reading, modelId, new ScioCloudAnalyzeCallback() {
                                        public void onSuccess(ScioModel model) {
                                            end(model.getName() + ": " + model.getAttributes().get(0).getValue()
                                                    + " " + model.getAttributes().get(0).getUnits());
                                        }
                                        public void onError(int code, String message) { end("analyze: " + code + " " + message); }
                                    });
                                }
                                public void onNeedCalibrate() { end("scan: calibrate first"); }
                                public void onError() { end("scan: error"); }
                                public void onTimeout() { end("scan: timeout"); }
                            });
                        }
                        public void onError() { end("calibrate: error"); }
                        public void onTimeout() { end("calibrate: timeout"); }
                    });
                }
                public void onConnectFailed() { end("connect: failed"); }
                public void onTimeout() { end("connect: timeout"); }
            });
            // ---- end of the calling app ----

            for (long end = System.currentTimeMillis() + 60000; !done && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            device.disconnect();
        } finally {
            cloudStandIn.stop();
        }
    }

    private void end(String result) {
        System.out.println("[sdk example] " + result);
        done = true;
    }
}
