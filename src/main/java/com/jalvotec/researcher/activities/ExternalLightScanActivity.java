package com.jalvotec.researcher.activities;

import android.view.View;

import com.jalvotec.android.sdk.callback.device.ScioDeviceExternalLightScanHandler;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.SoundUtils;

/**
 * The scan screen when the rollout flag "use_external_light" is on: the same screen, extras and
 * upload as ScanActivity, but the device takes its dark with its own LED and the sample by the
 * external light.
 */
public class ExternalLightScanActivity extends ScanActivity {

    @Override
    protected void scan() {
        // The status text changes before the device command is sent.
        changeProcessText();

        analyticsPrefs.setBTSend(System.currentTimeMillis());
        // Holds the start time until onSuccess turns it into the scan duration.
        scanTime = System.currentTimeMillis();
        // Stays false during the dark reading.
        lightsOn = false;

        getScioDevice().externalLightScan(new ScioDeviceExternalLightScanHandler() {
            @Override
            public void onDarkCompleted() {
                // From here the sample is taken by the external light.
                lightsOn = true;
            }

            @Override
            public void onLightOff() {
                // Views are touched only through the UI thread, since this is a device callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                        SoundUtils.getInstance().playResultReadySound(ExternalLightScanActivity.this);
                    }
                });
            }

            /**
             * The device hands the reference reading first and the sample reading second; the
             * sample, with the dark taken before it, is what gets uploaded.
             */
            @Override
            public void onSuccess(ScioReading reference, ScioReading reading) {
                // From start time to elapsed milliseconds, e.g. started at 1000 and finished at
                // 4500 gives 3500.
                scanTime = System.currentTimeMillis() - scanTime;
                clearScioTimoutAll();
                analyticsPrefs.setBTReceived(System.currentTimeMillis());

                // The reference reading is not kept.
                sampleDark = reading.getDarkSample();
                sample = reading.getSample();
                sampleDateTime = DateUtils.getNow();
                sampleGradient = reading.getSampleGradient();

                // The analysis runs on its own thread, not on the device callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        performAnalyse();
                    }
                }).start();
            }

            @Override
            public void onNeedCalibrate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCalibrate();
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearScioTimoutAll();
                        showScioTimeout();
                    }
                });
            }

            @Override
            public void onTimeout() {
                // A timeout is handled like any other error: the timeout message is shown.
                onError();
            }
        });
    }
}
