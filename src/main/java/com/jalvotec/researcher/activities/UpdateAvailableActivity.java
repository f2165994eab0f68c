/*
 * Shows an update prompt whose wording and buttons depend on whether the running version is still
 * supported, as passed in by the launching intent. onCreate reads the three extras, then initUI
 * binds the views, reveals the what's-new button only when a promotion text exists, and picks the
 * supported or not-supported layout before wiring the shared upgrade button. The caller learns the
 * choice through setResult: the later and don't-show buttons return RESULT_OK after writing a
 * preference, while back and the not-ready button return RESULT_CANCELED.
 */
package com.jalvotec.researcher.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.update.UpdateManager;

public class UpdateAvailableActivity extends BaseActivity {

    /**
     * Defaults to true when the extra is absent, so a caller that omits it gets the recommended,
     * dismissable prompt rather than the required one.
     */
    private boolean isSupported;
    /**
     * Stored with the installed version name by the don't-show-again button; null if the extra was
     * not sent.
     */
    private String lastReleased;
    /**
     * HTML text for the what's-new popup; null or empty keeps that button hidden.
     */
    private String promotion;

    private TextView message;
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private Button whatsNewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_available);
        getTitleBarView().setVisibility(View.GONE);

        // get intent data
        Intent i = getIntent();
        // The extras must be read before initUI, which branches on all three of them.
        promotion = i.getStringExtra("upgrade.promotion");
        isSupported = i.getBooleanExtra("upgrade.supported", true);
        lastReleased = i.getStringExtra("upgrade.last.released");

        // init ui
        initUI();
    }

    /**
     * Back returns RESULT_CANCELED with the supported flag attached, whereas the not-ready button
     * in the required case cancels without any extra.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("supported", isSupported);
        setResult(Activity.RESULT_CANCELED, intent);

        finish();
    }

    private void initUI() {
        // find views
        message = (TextView) viewById(R.id.txtMessage);
        firstButton = (Button) viewById(R.id.firstButton);
        secondButton = (Button) viewById(R.id.secondButton);
        thirdButton = (Button) viewById(R.id.thirdButton);
        whatsNewButton = (Button) viewById(R.id.whats_new);

        // handle what's new button
        if (!StringUtils.isEmpty(promotion)) {
            whatsNewButton.setVisibility(View.VISIBLE);
            whatsNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // show popup
                    MessagePopup messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView());
                    messagePopup.setTitle(getActivity().getString(R.string.upgrade_version_whats_new_button));
                    messagePopup.setHtmlMessage(promotion);
                    messagePopup.show();
                }
            });
        }

        // Both branches reuse the same three buttons and only change their texts, visibility and
        // listeners.
        if (isSupported) {
            handleSupported();
        } else {
            handleNotSupported();
        }

        // install/update button is same for both cases
        setupUpgradeButton();
    }

    /**
     * firstButton means upgrade in both modes, so its listener is set once here; the update itself
     * is delegated to UpdateManager with this activity.
     */
    private void setupUpgradeButton() {
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateManager.handleUpdate(UpdateAvailableActivity.this);
            }
        });
    }

    /**
     * Required-update layout: there are only two choices, so the third button is removed with GONE
     * rather than left blank.
     */
    private void handleNotSupported() {
        message.setText(getString(R.string.upgrade_version_required_main_text));
        firstButton.setText(getString(R.string.upgrade_version_yes_im_ready_button));
        secondButton.setText(getString(R.string.upgrade_version_not_ready_yet_button));
        thirdButton.setVisibility(View.GONE);

        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Recommended-update layout: all three buttons show, and both non-upgrade choices report
     * RESULT_OK after recording the choice in preferences.
     */
    private void handleSupported() {
        message.setText(getString(R.string.upgrade_version_recommend_main_text));
        firstButton.setText(getString(R.string.upgrade_version_upgrade_now_button));
        secondButton.setText(getString(R.string.upgrade_version_remain_me_later_now_button));
        thirdButton.setText(getString(R.string.upgrade_version_dont_show_again_button));

        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);

                // set last remain me later
                getPrefs().setRemaindMeLaterLastTime();

                finish();
            }
        });

        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);

                // set not show again
                String currentVersionName = AppUtils.getPackageInfo(UpdateAvailableActivity.this).versionName;
                // The flag is stored against the pair of the installed version name and
                // lastReleased.
                getPrefs().setUpdateDontShow(currentVersionName, lastReleased, true);

                finish();
            }
        });
    }

    private void openPlayStore() {
        String packageName = AppUtils.getPackageInfo(this).packageName;

        // Check if Google Play is installed
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
