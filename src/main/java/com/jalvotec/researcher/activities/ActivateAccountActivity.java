/*
 * Asks the server to activate an account for an email address, which can be prefilled from the
 * "email" extra. Pressing activate shows the loading layout and sends the request on a background
 * thread. On the UI thread, the result then either shows an error message under the field or
 * switches the ViewSwitcher to its confirmation page. The done button there closes the screen.
 */
package com.jalvotec.researcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;

public class ActivateAccountActivity extends BaseActivity {
    private ViewSwitcher viewSwitcher;
    private EditText edtEmail;
    private TextView error;
    private View lytLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_account);

        getTitleBarView().showHamburger(false);
        setTitle(R.string.activate_account_title);

        error = (TextView) viewById(R.id.email_error);

        lytLoading = viewById(R.id.lytLoading);
        if (lytLoading != null) {
            lytLoading.setVisibility(View.GONE);
        }
        viewSwitcher = (ViewSwitcher) viewById(R.id.viewSwitcher);
        edtEmail = (EditText) viewById(R.id.txtEmail);

        // The caller can pass the address so the user does not have to type it again.
        String initialEmail = getIntent().getStringExtra("email");
        if (initialEmail != null) {
            edtEmail.setText(initialEmail);
        }
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnActivate:
                performActivate();
                break;
            case R.id.btnDone:
                finish();
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }


    private void performActivate() {

        showLoading(true);

        // The text is read on the UI thread and captured as final, because the background task
        // must not touch the view.
        final String email = edtEmail.getText().toString();

        SimpleAsyncTask.execute(new ServerAsyncTask() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI api = new ServerAPI(ResearcherModelParser.getInstance());
                return api.activateAccount(getApplicationContext(), email);
            }

            @Override
            protected void onPostExecute(BaseServerResponse resp) {
                // A connection error is checked first, so a network failure is not reported as an
                // unrecognised email.
                if (resp.isConnectionError()) {
                    error.setVisibility(View.VISIBLE);
                    error.setText(getString(R.string.activate_account_communication_problem));
                } else if (resp.isSuccess()) {
                    // Child 1 is the second view in the switcher, which holds the done button.
                    viewSwitcher.setDisplayedChild(1);
                } else {
                    error.setVisibility(View.VISIBLE);
                    error.setText(getString(R.string.activate_account_email_not_recognized));
                }
                // The loading layout is hidden after every outcome, whether it succeeded or
                // failed.
                showLoading(false);
            }
        });
    }

    @Override
    public void showLoading(boolean visible) {
        lytLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
