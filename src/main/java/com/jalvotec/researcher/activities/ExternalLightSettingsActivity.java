package com.jalvotec.researcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.researcher.R;

/**
 * Chooses how the SCiO lights a sample: "auto" keeps the device's own auto exposure, "manual"
 * switches the device to external light mode with its own LED off, for samples lit by an external
 * light. The choice is sent to the device and kept in the preferences once the device accepts it.
 */
public class ExternalLightSettingsActivity extends BaseScioAwareActivity {

    /**
     * Values stored in the preferences and compared against the stored mode.
     */
    private static final String MODE_AUTO = "auto";
    private static final String MODE_MANUAL = "manual";
    /**
     * The device LED stays off in external light mode; the external light does the lighting.
     */
    private static final int EXTERNAL_LIGHT_LED_CURRENT = 0;

    private RadioGroup modes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_light_settings);

        modes = viewById(R.id.externalLightModes);
        // Any stored value other than "auto", including none at all, checks the manual option.
        modes.check(MODE_AUTO.equals(getPrefs().getExternalLightMode()) ? R.id.modeAuto : R.id.modeManual);
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // Nothing changes until the device accepts the chosen mode.
                performSetMode(modes.getCheckedRadioButtonId() == R.id.modeAuto ? MODE_AUTO : MODE_MANUAL);
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }

    private void performSetMode(final String mode) {
        // With no device connected, nothing is sent and nothing is stored.
        if (!isConnected()) {
            showScioNotConnectedMessage();
            return;
        }
        showLoading(true);

        ScioDeviceCallbackHandler handler = new ScioDeviceCallbackHandler() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The preference is written only after the device accepts. On error or
                        // timeout it keeps its old value and the screen stays open for another
                        // try.
                        getPrefs().setExternalLightMode(mode);
                        showLoading(false);
                        finish();
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        showScioTimeout();
                    }
                });
            }

            @Override
            public void onTimeout() {
                // A timeout gets the same message as an error.
                onError();
            }
        };

        // Any mode other than "auto" switches the device to external light.
        if (MODE_AUTO.equals(mode)) {
            getScioDevice().toAutoExposureMode(handler);
        } else {
            getScioDevice().toExternalLightMode(handler, EXTERNAL_LIGHT_LED_CURRENT);
        }
    }
}
