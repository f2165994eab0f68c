/*
 * Checks the three fields on the device, stopping at the first problem, then sends the change on a
 * background task while a loading view shows. The task's success handler either hands over to the
 * splash screen or just closes this screen, and onPostExecute hides the loading view.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;

/**
 * Changes the user's password. Opened from My profile, or with "first.time" when the server asks
 * for a new password before the app may be used; then the password just typed at sign-in comes as
 * "first.time.password" and fills the current password, and a successful change goes on with the
 * start-up checks in the splash screen.
 */
public class ChangePasswordActivity extends BaseActivity {

    private EditText txtOldPassword;
    private EditText txtNewPassword;
    private EditText txtConfirmPassword;
    /**
     * Read once in onCreate; after a successful change it decides whether the splash screen opens
     * before this one closes.
     */
    private boolean isFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getTitleBarView().showHamburger(false);
        setTitle(R.string.change_password_title);

        txtOldPassword = viewById(R.id.txtOldPassword);
        txtNewPassword = viewById(R.id.txtNewPassword);
        txtConfirmPassword = viewById(R.id.txtConfirmPassword);

        isFirstTime = getIntent().getBooleanExtra("first.time", false);
        String firstTimePassword = getIntent().getStringExtra("first.time.password");
        // The current password is prefilled only when the extra is present; otherwise the user
        // types it.
        if (firstTimePassword != null) {
            txtOldPassword.setText(firstTimePassword);
        }
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnChangePassword:
                performChangePassword();
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }

    private void performChangePassword() {
        final String oldPassword = txtOldPassword.getText().toString();
        final String newPassword = txtNewPassword.getText().toString();
        String confirmPassword = txtConfirmPassword.getText().toString();

        // The checks run in field order and each returns at once, so only one error shows at a
        // time.
        if (StringUtils.isEmpty(oldPassword)) {
            txtOldPassword.setError(getString(R.string.add_attribute_mandatory));
            return;
        }
        if (StringUtils.isEmpty(newPassword)) {
            txtNewPassword.setError(getString(R.string.add_attribute_mandatory));
            return;
        }
        // The comparison is exact, with no trimming; an empty confirmation cannot pass because the
        // new password was already required to be non-empty.
        if (!newPassword.equals(confirmPassword)) {
            txtConfirmPassword.setError(getString(R.string.change_password_no_match));
            return;
        }

        // Shown before the task starts and hidden again in onPostExecute.
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_change_password_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // Runs off the main thread with the passwords read at click time, captured as
                // final locals, so edits made while it runs are not sent.
                return new ServerAPI(ResearcherModelParser.getInstance()).changePassword(getApplicationContext(), oldPassword, newPassword);
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                // After a forced change the splash screen continues start-up; in both cases this
                // screen closes.
                if (isFirstTime) {
                    Intent intent = new Intent(ChangePasswordActivity.this, SplashScreenActivity.class);
                    // The cloud platform was chosen at sign-in; keep it.
                    intent.putExtra("reset_cloud", false);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            protected void onPostExecute() {
                showLoading(false);
            }
        });
    }
}
