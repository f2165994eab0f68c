/*
 * Runs the sign-in screen. On creation it clears the cached data and stored session data, then
 * waits for a click. Login is two background steps in order: the first request's token is saved,
 * then a user-profile request fills the preferences and opens either the password-change screen or
 * the splash screen. Failures show inline error text or open another screen, and each one
 * increments analyticsFailureCount, which is passed to the forgot-password and activate-account
 * screens. firstPassword is captured when a login starts so that the change-password screen can
 * receive it.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.serverapi.CommonServerAPI;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.cache.Cache;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class LoginActivity extends BaseActivity {

    private static final Logger log = Logger.getLogger(LoginActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private Button btnLogin;
    private TextView txtEmail;
    private TextView txtPassword;
    private TextView txtError;
    private Spinner spnServer;
    private View lytLoading;
    /**
     * Counts unauthorized and failed login responses for the life of this activity. No-connection
     * results are not counted. The value is forwarded under the "failure.count" extra.
     */
    private int analyticsFailureCount = 0;
    /**
     * Holds the password typed for the latest login attempt. It is set on the UI thread before the
     * request runs and is read only when the server demands a password change.
     */
    private String firstPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        List<String> permissions = getMissingPermissions();
        // Permissions are requested only above API 22, because runtime permission requests exist
        // from API 23 on.
        if(!permissions.isEmpty()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                requestPermissions(permissions);
            }
        }
        txtError = viewById(R.id.txtError);
        txtError.setVisibility(View.GONE);
        lytLoading = viewById(R.id.lytLoading);
        // showLoading dereferences lytLoading without a check, so the layout is expected to
        // contain this view.
        if(lytLoading != null) {
            lytLoading.setVisibility(View.GONE);
        }
        btnLogin = viewById(R.id.btnLogin);
        txtEmail = viewById(R.id.txtEmail);
        txtPassword = viewById(R.id.txtPassword);
        spnServer= viewById(R.id.spinnerServerSelect);
        ViewUtils.setVisibility(spnServer, false);
        // Prefills the last stored email. This read happens before the session data is cleared
        // below.
        txtEmail.setText(getPrefs().getUserEmail());

        // Reaching the login screen discards the cache, the stored user info and the firmware file
        // list, so nothing from a previous session carries over.
        Cache.getInstance().clean();
        getPrefs().clearUserInfo();
        getPrefs().storeFirmwareFiles(null);
        showLoading(false);

        // Called last in onCreate, after the session state has been reset.
        SCiOBLeService.destroy(this);
    }

    /**
     * Tells the base class which default behaviour to skip.
     */
    @Override
    protected boolean ignoreDefault(Defaults ignoreDefault) {
        // Only SET_CONTENT_VIEW is skipped, because onCreate sets activity_login itself. Every
        // other default is left to the base class.
        if (ignoreDefault == Defaults.SET_CONTENT_VIEW) {
            return true;
        }

        return super.ignoreDefault(ignoreDefault);
    }

    @Override
    protected <T extends View> T getContentLayout() {
        return viewById(R.id.lytRoot);
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:

                // The spinner is shown before the request starts. Each failure branch hides it,
                // while on success it stays up through the user-profile request.
                showLoading(true);
                performLogin();

                break;

            case R.id.txtForgotPassword:

                // Records a "forgot_password" fail reason before opening the reset screen.
                sendAnalyticsEvent(false, "forgot_password");
                handleForgotPassword();
                break;
            case R.id.txtActivateAccount:
                handleActivateAccount();
                break;

            default:
                super.clickHandler(v);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        sendAnalyticsEvent(false, "back");
        super.onBackPressed();
    }


    /**
     * Forwards the failure count and whatever email text is currently in the field, which may be
     * empty.
     */
    private void handleForgotPassword() {
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        i.putExtra("failure.count", analyticsFailureCount);
        String email = this.txtEmail.getText().toString();
        i.putExtra("email", email);
        startActivity(i);

    }

    private void handleActivateAccount() {
        Intent i = new Intent(this, ActivateAccountActivity.class);
        i.putExtra("failure.count", analyticsFailureCount);
        String email = this.txtEmail.getText().toString();
        i.putExtra("email", email);
        startActivity(i);
    }

    private void performLogin() {

        // production is always the server used
        ServerPrefs prefs = new ServerPrefs(this);
        prefs.setServerType("production");
        log.d("update server to: production");
        // Both server preferences are written on the UI thread before the background task builds
        // its ServerAPI.
        prefs.setCloudPlatform("Default");

        txtError.setVisibility(View.GONE);
        ViewUtils.hideKeyboard(this);


        SimpleAsyncTask.execute(new SimpleAsyncTask<CommonServerAPI.LoginResponse>() {
            String email;
            String password;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The fields are read here on the UI thread, so the background method never
                // touches views.
                email = txtEmail.getText().toString();
                password = txtPassword.getText().toString();
                firstPassword = password;
            }

            @Override
            protected CommonServerAPI.LoginResponse doInBackground(Void... params) {

                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                CommonServerAPI.LoginResponse res = serverAPI.postLogin(getApplicationContext(), email, password);

                return res;
            }

            @Override
            protected void onPostExecute(CommonServerAPI.LoginResponse res) {

                log.d("returned code: " + res);

                // Branches are checked in order: no connection, then unauthorized, then failed,
                // and anything else counts as success. Only the no-connection case leaves the
                // failure count unchanged.
                if (res.isNoConnection()) {
                    ErrorUtils.showNoInternetError(LoginActivity.this, getString(R.string.failed_to_login_title),null);
                    showLoading(false);
                } else if (res.isUnAuthorized()) {
                    analyticsFailureCount++;

                    showLoading(false);
                    // This activity is not finished here, so Back returns to the login form.
                    Intent intent = new Intent(LoginActivity.this, NoAccessPermissionActivity.class);
                    startActivity(intent);
                    log.w("failed to get token");
                    sendAnalyticsEvent(false, "failed");
                } else if (res.isFailed()) {
                    analyticsFailureCount++;
                    showLoading(false);
                    // The server's own error message is preferred, with a generic retry string as
                    // the fallback.
                    if(res.getBaseErrorModel() != null){
                        showError(res.getBaseErrorModel().getErrorMessage());
                    }else {
                        showError(R.string.error_generic_try_again);
                    }
                    log.w("failed to get token");
                    sendAnalyticsEvent(false, "failed");
                } else {
                    // The token is saved before the profile request, which itself receives only
                    // the application context.
                    getPrefs().setToken(res.getToken());
                    requestUserMe();
                }
            }

        });
    }

    private void requestUserMe() {
        SimpleAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
                return serverAPI.userMe(getApplicationContext());
            }

            @Override
            protected void onPostExecute(BaseServerResponse res) {
                if (res.isFail()) {
                    // Reports the failure to Crashlytics, then shows the no-internet text for
                    // connection errors and generic text for everything else.
                    Crashlytics.logException(new ServerApiException(res));
                    showLoading(false);
                    setWorking(false);
                    if (res.isConnectionError()) {
                        showError(R.string.error_no_internet_message);
                    } else {
                        showError(R.string.error_generic);
                    }
                    log.w("user/me request failed");
                    sendAnalyticsEvent(false, "user_me_failed");
                } else {
                    // The success model is cast to UserModel, so userMe must yield that type when
                    // the request does not fail.
                    UserModel user = (UserModel) res.getModel();
                    // The stored email comes from the text field, not from the server model,
                    // followed by the profile fields.
                    getPrefs().setUserEmail(txtEmail.getText().toString())
                            .setUserInfo(user.getFirstName(), user.getLastName(), user.getId(), user.isHasKickstarter(), user.getOrganization());

                    // Both routes finish this activity, so it is gone once the login completes.
                    if (user.isHasNeedToChangePassword()){
                        startChangePasswordActivity();
                    }
                    else
                        startSplashAgain();
                }
            }
        });
    }

    private void startChangePasswordActivity() {
        sendAnalyticsEvent(false, "change_password");
        Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
        // "first.time" plus the login password let the change-password screen proceed without
        // asking for the old password again.
        intent.putExtra("first.time", true);
        intent.putExtra("first.time.password", firstPassword);
        startActivity(intent);
        finish();
    }


    /**
     * Marks the session as logged in and builds a success event with reason "none". It then opens
     * the splash screen with reset_cloud set to false and finishes.
     */
    private void startSplashAgain(){
        AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(this.getApplicationContext());
        analyticsPrefs.setLastSessionLoggedIn(true);
        sendAnalyticsEvent(true, "none");
        Intent intent = new Intent(LoginActivity.this, SplashScreenActivity.class);
        intent.putExtra("reset_cloud", false);
        startActivity(intent);
        finish();
    }

    @Override
    public void showLoading(boolean visible) {
        lytLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a "Login" event holding the status, the fail reason and the current email text as
     * "User ID".
     */
    private void sendAnalyticsEvent(boolean isSuccess, String reason) {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Login");
        event.setValue("status_login", isSuccess ? "success" : "fail");
        event.setValue("fail_reason", reason);
        event.setValue("User ID", txtEmail.getText().toString());
    }

    /**
     * The error text from either overload stays visible until the next login attempt hides it.
     */
    private void showError(int resID) {
        this.txtError.setText(resID);
        this.txtError.setVisibility(View.VISIBLE);
    }

    private void showError(String text) {
        this.txtError.setText(text);
        this.txtError.setVisibility(View.VISIBLE);
    }

}
