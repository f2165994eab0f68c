/*
 * Shows the terms screen without a title bar. Three buttons open the terms, EULA and privacy
 * policy pages by URL in whatever app handles them. Accepting posts the signature in the
 * background and, on success, returns to the splash screen and closes this one.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.config.Global;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;

/**
 * Shown at start-up while the user's status is "sign_pending": the user reads the terms and
 * accepts them, which signs the current terms version on the server; the start-up checks then run
 * again in the splash screen.
 */
public class SignTermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_terms);
        // Hiding the title bar leaves only the terms content and its buttons on screen.
        getTitleBarView().setVisibility(View.GONE);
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
            case R.id.btnAccept:
                performSignTerms();
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }

    private void openUrl(int resId) {
        // The URLs come from string resources and are handed to the system as ACTION_VIEW intents,
        // so the page opens outside the app.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(resId))));
    }

    private void performSignTerms() {
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_accept_terms_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // The version signed is the app's TERMS_AND_CONDITIONS_SIGN_VERSION constant, not
                // one read from the server.
                return new ServerAPI(ResearcherModelParser.getInstance()).signTermsAndConditions(getApplicationContext(), Global.TERMS_AND_CONDITIONS_SIGN_VERSION);
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                // Only a successful signature goes on to the splash screen; after a failure the
                // user stays here and can accept again.
                Intent intent = new Intent(SignTermsActivity.this, SplashScreenActivity.class);
                intent.putExtra("reset_cloud", false);
                startActivity(intent);
                // Finishing removes this screen, so pressing back from the splash screen does not
                // return to the terms.
                finish();
            }

            @Override
            protected void onPostExecute() {
                // The spinner is cleared after the request ends, whichever way it ended.
                showLoading(false);
            }
        });
    }
}
