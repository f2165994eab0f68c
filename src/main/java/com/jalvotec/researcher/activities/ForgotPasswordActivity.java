/*
 * Lets a user request a password reset for an email address, which is prefilled from the "email"
 * intent extra. performReset sends the request in the background while the loading overlay is
 * shown. It then switches the ViewSwitcher to its second child and hides the overlay.
 */
package com.jalvotec.researcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;

public class ForgotPasswordActivity extends BaseActivity{

    private View lytLoading;
    private ViewSwitcher viewSwitcher;
    private EditText edtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getTitleBarView().showHamburger(false);
        setTitle(R.string.forgot_password_title);

        lytLoading =  viewById(R.id.lytLoading);

        // The screen starts with the loading overlay hidden.
        if (lytLoading != null) {
            lytLoading.setVisibility(View.GONE);
        }

        viewSwitcher = (ViewSwitcher) viewById(R.id.viewSwitcher);
        edtEmail = (EditText) viewById(R.id.txtEmail);

        String email = getIntent().getStringExtra("email");
        if (email != null){
            edtEmail.setText(email);
        }

    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()){
            case R.id.btnReset:
                performReset();
                break;
            case R.id.btnDone:
                finish();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void performReset(){
        showLoading(true);
        // The email is read on the UI thread before the task starts, so doInBackground never
        // touches the views.
        final String email = edtEmail.getText().toString();

        SimpleAsyncTask.execute(new ServerAsyncTask() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ResearcherModelParser.getInstance()).forgotPassword(getApplicationContext(), email);
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                // The second child is shown whatever the response, whether success or failure.
                viewSwitcher.setDisplayedChild(1);
                showLoading(false);
            }
        });
    }

    @Override
    public void showLoading(boolean loading) {
        // Overrides the base behaviour with a plain visibility toggle of this screen's overlay.
        lytLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
