/*
 * Shows the installed app version and opens the terms, EULA and privacy pages in an external
 * viewer. It can also restart onboarding from this screen.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.researcher.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView txtVersionName = (TextView) viewById(R.id.txtVersionName);
		txtVersionName.setText(getString(R.string.app_version, AppUtils.getPackageInfo(this).versionName));

		// Internal users also see the configured cloud platform URL, appended on a new line after
		// the version.
		if (getPrefs().isInternalUser()) {
			ServerPrefs serverPrefs = new ServerPrefs(this);
			String apiUrl = serverPrefs.getCloudPlatform();
			txtVersionName.setText(txtVersionName.getText().toString() + "\nServer: " + apiUrl);
		}
	}

    @Override
	public void clickHandler(View v) {
		switch (v.getId()) {
		case R.id.btnTnC:
			openUrl(R.string.url_t_n_c);
			break;
        case R.id.btnEULA:
            openUrl(R.string.url_eula);
            break;
        case R.id.btnPrivacyPolicy:
            openUrl(R.string.url_privacy_policy);
            break;
        case R.id.btnIntroduction:
            Intent intent = new Intent(this, OnboardingActivity.class);
            // Tells OnboardingActivity that it was opened from this screen.
            intent.putExtra("analytics.from.screen", "about");
            startActivity(intent);
            break;
		default:
			super.clickHandler(v);
			break;
		}

	}

    private void openUrl(int resId) {
        openUrl(getString(resId));
    }

    /**
     * ACTION_VIEW hands the URL to whatever app on the device handles it.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
