/*
 * Runs the app's startup gate. After a fixed delay it waits for the SCiO Bluetooth service to
 * stop. It then sends the user to login, or loads rollout flags, the current user and the version
 * status in that order. The result is the welcome, collections, password, terms or update screen.
 * Each server step is a CPAsyncTask whose onSuccess starts the next, so only one call runs at a
 * time. The popup field holds the current error popup so onPause can dismiss it, and isFinishing
 * and chainStarted keep onResume from starting the chain twice.
 */
package com.jalvotec.researcher.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.RolloutConfigModel;
import com.jalvotec.common.model.ScioVersionModel;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.model.VersionStatusModel;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.db.Repository;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.BasePopupWindow;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.services.BackgroundIntentService;
import com.jalvotec.researcher.services.LastLocationService;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.crashlytics.android.Crashlytics;

public class SplashScreenActivity extends BaseActivity {
    /**
     * Request code for UpdateAvailableActivity; onActivityResult handles this code itself and
     * passes every other code to the base class.
     */
    private static final int UPDATE_APP_REQUEST_CODE = 1000;
    /**
     * Wait in milliseconds between onResume and the first check of the Bluetooth service.
     */
    private static final long DELAY = 2000L;
    /**
     * 1000 * 60 * 15 = 900000 ms; a supported update is not offered again while the last
     * remind-me-later is closer than this.
     */
    private static final int FIFTEEN_MINUTES_IN_MILLISEC = 1000 * 60 * 15;

    private static final Logger log = Logger.getLogger(SplashScreenActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private Handler handler;
    /**
     * Set true once the polling loop stops waiting for the service; canContinue requires it.
     */
    private boolean serviceDown = false;
    /**
     * Set in onStart; the other condition checked by canContinue.
     */
    private boolean bluetoothRestated = false;
    /**
     * Decremented once per retry; when it reaches zero the loop proceeds even if the service is
     * still running.
     */
    private int serviceIsDownTestCounter = 12; // total 6 seconds for service fast check
    /**
     * Current popup, either an error popup shown here or the one a CPAsyncTask reports in
     * onPostExecute; onPause dismisses and clears it.
     */
    private BasePopupWindow popup;
    /**
     * Becomes true only when a supported update is offered, which is the only case in which the
     * back key does anything.
     */
    private boolean canBack = false;
    /**
     * Set once an update result arrives, so that a later onResume does not restart the startup
     * chain.
     */
    private boolean isFinishing = false;
    /**
     * Set inside the delayed runnable rather than when posting it, so a pause before the delay
     * ends cancels the start and the next onResume posts it again.
     */
    private boolean chainStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTitleBarView().setVisibility(View.GONE);
        setContentView(R.layout.activity_splashscreen);
        if (getPrefs().getUserIsKS()) {
            View kickstarterText = viewById(R.id.txtKickstarter);
            kickstarterText.setVisibility(View.VISIBLE);
        }
        // The cloud platform is reset to "Default" unless the intent explicitly passes reset_cloud
        // as false; a missing extra counts as true.
        if (getIntent() != null && getIntent().getBooleanExtra("reset_cloud", true)) {
            ServerPrefs spref = new ServerPrefs(this);
            spref.setCloudPlatform("Default");
        }
        // Asks the Bluetooth service to stop now; continueWhenServiceIsDown later polls until it
        // has actually gone.
        SCiOBLeService.destroy(this);
        handler = new Handler();
        // Location updates are requested when either fine or coarse permission is granted;
        // onDestroy stops them again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LastLocationService.requestUpdate(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting is skipped once an update result has been handled or the chain has already
        // started.
        if (!isFinishing && !chainStarted && handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chainStarted = true;
                    continueWhenServiceIsDown();
                }
            }, DELAY);
        } else {
            log.d("splash not doing anything on resume since activity is finishing.");
        }
    }

    @Override
    protected void onStart() {
        bluetoothRestated = true;
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // Passing null removes every pending runnable on handler, including a delayed chain
            // start that has not fired yet.
            handler.removeCallbacksAndMessages(null);
        }
        // Dropping the reference after dismissing lets onPostExecute of a later task install its
        // own popup without touching a dismissed one.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the location updates requested in onCreate.
        LastLocationService.stop(this);
        super.onDestroy();
    }

    @Override
    protected boolean ignoreDefault(Defaults defaults) {
        return super.ignoreDefault(defaults);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until a supported update has been offered; then the user request is
        // sent again and the default back handling runs.
        if (canBack) {
            requestUserMe();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // isFinishing is set before the result is examined, so the onResume that follows this
        // callback does not post the chain again.
        if (requestCode == UPDATE_APP_REQUEST_CODE) {
            isFinishing = true;
            // RESULT_OK opens the app. RESULT_CANCELED opens it only when the returned intent
            // carries supported=true. Any other result, or a cancel without data, closes the
            // splash.
            if (resultCode == Activity.RESULT_OK) {
                startApp();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                boolean isSupported = false;
                if (data != null) {
                    isSupported = data.getBooleanExtra("supported", false);
                }
                if (isSupported) {
                    startApp();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void nextActivity() {
        // If the service or the start flag is not ready, the activity finishes and the process is
        // ended with status 2.
        if (!canContinue()) {
            log.d("next activity - ignored - can't continue");
            finish();
            System.exit(2);
            return;
        }
        // A stored token skips the login screen; rollout flags come first, and only their success
        // callback marks the session as logged in and requests the user.
        if (getPrefs().hasToken()) {
            getRolloutFlags(new Runnable() {
                @Override
                public void run() {
                    new AnalyticsPrefs(getApplicationContext()).setLastSessionLoggedIn(true);
                    requestUserMe();
                }
            });
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Polls the service. While the counter is above zero and the service still runs, it decrements
     * the counter, asks the service to stop again and checks again 500 ms later. Starting from 12,
     * the wait ends after at most 12 retries; serviceDown is then set and nextActivity runs.
     */
    private void continueWhenServiceIsDown() {
        log.d("cont when service is down");
        if (serviceIsDownTestCounter > 0 && AppUtils.isAppServiceRunning(this, SCiOBLeService.class)) {
            serviceIsDownTestCounter--;
            serviceDown = false;

            log.d("continue when service is down - service is up, counter: " + serviceIsDownTestCounter);
            SCiOBLeService.destroy(this);
            // Retries are posted on the root view, not on handler, so they are outside what
            // onPause removes.
            getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    continueWhenServiceIsDown();
                }
            }, 500);
        } else {
            serviceDown = true;
            log.d("continue when service is down - service is down, counter: " + serviceIsDownTestCounter);
            nextActivity();
        }
    }

    /**
     * True only after onStart has run and the polling loop has finished.
     */
    private boolean canContinue() {
        return bluetoothRestated && serviceDown;
    }

    /**
     * Fetches the version status and chooses between opening the app and launching the update
     * screen. A response without a model shows an error popup whose button closes the splash.
     */
    private void checkVersionUpgrade() {

        SimpleAsyncTask.execute(new CPAsyncTask(
                this,
                getString(R.string.failed_to_initiate_app)
        ) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI server = new ServerAPI(ResearcherModelParser.getInstance());
                return server.getVersionStatus(getApplicationContext());
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {


                if (result.getModel() == null) {
                    popup = ErrorUtils.showGeneralError(SplashScreenActivity.this,
                            getString(R.string.failed_to_initiate_app),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                } else {
                    VersionStatusModel versionModel = (VersionStatusModel) result.getModel();
                    boolean goIntoUpgradeProcess = versionModel.isNeedToUpgrade();
                    if (goIntoUpgradeProcess) {
                        // For a supported update, two cases skip the prompt: the installed
                        // versionName with the last released version is on the don't-show list, or
                        // the last remind-me-later was within fifteen minutes.
                        boolean notSupported = !versionModel.isSupported();

                        if (!notSupported) { // if supported check if this update is on "dont show" list
                            if (getPrefs().isUpdateDontShow(AppUtils.getPackageInfo(SplashScreenActivity.this).versionName,
                                    versionModel.getLastReleased())) {
                                startApp();
                                return;
                            }
                        }

                        long lastRemaindTime = getPrefs().getRemaindMeLaterLastTime();
                        // Math.abs makes a remind time in the future count as recent too. For
                        // example, a remind 10 minutes ago gives 600000 < 900000, so the app
                        // starts without the prompt.
                        long diffInMIllisec = Math.abs(System.currentTimeMillis() - lastRemaindTime);
                        if (!notSupported && diffInMIllisec < FIFTEEN_MINUTES_IN_MILLISEC) {
                            startApp();
                            return;
                        }

                        // With an unsupported update, back stays disabled, so the user leaves only
                        // through the update screen's result.
                        canBack = !notSupported; // only if it supported the back button is pressable
                        showUpdateAvailablePopup(notSupported, versionModel.getUpgradePromotion(), versionModel.getLastReleased());
                    } else { // no version upgrade needed
                        startApp();
                    }
                }
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }

            // The task may have shown its own popup; it replaces the one held here, with the old
            // one dismissed first, so onPause dismisses the latest.
            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                BasePopupWindow pop = getPopupWindow();
                if (pop != null) {
                    if ((popup != null) && popup.isShowing()) {
                        popup.dismiss();
                    }
                    popup = pop;
                }
            }
        });
    }

    private void showUpdateAvailablePopup(boolean notSupported, String upgradePromotion, String lastReleasedVersion) {
        Intent i = new Intent(SplashScreenActivity.this, UpdateAvailableActivity.class);
        i.putExtra("upgrade.supported", !notSupported);
        i.putExtra("upgrade.promotion", upgradePromotion);
        i.putExtra("upgrade.last.released", lastReleasedVersion);
        startActivityForResult(i, UPDATE_APP_REQUEST_CODE);
    }

    /**
     * Loads the rollout config, stores it in Repository and runs nextAction on the UI thread. A
     * null response shows an error popup that finishes the activity, and nextAction is not run.
     */
    private void getRolloutFlags(final Runnable nextAction) {
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI server = new ServerAPI(ResearcherModelParser.getInstance());
                return server.getRolloutConfig(getApplicationContext());
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                if (result == null) {
                    popup = ErrorUtils.showGeneralError(SplashScreenActivity.this, getString(R.string.failed_to_initiate_app), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }
                    );
                    log.w("user request failed");
                    return;
                } else {
                    RolloutConfigModel model = (RolloutConfigModel) result.getModel();
                    Repository.getInstance().setRolloutConfigModel(SplashScreenActivity.this, model);
                    runOnUiThread(nextAction);
                }
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                BasePopupWindow pop = getPopupWindow();
                if (pop != null) {
                    if ((popup != null) && popup.isShowing()) {
                        popup.dismiss();
                    }
                    popup = pop;
                }
            }
        });
    }

    /**
     * Fetches the current user, copies its fields into prefs and routes on them. A missing model
     * is reported to Crashlytics as a ServerApiException and shows an error popup that closes the
     * splash.
     */
    private void requestUserMe() {
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI server = new ServerAPI(ResearcherModelParser.getInstance());
                return server.userMe(getApplicationContext());
            }

            @Override
            protected void onSuccess(BaseServerResponse result) {
                if (result.getModel() == null) {
                    Crashlytics.logException(new ServerApiException(result));

                    popup = ErrorUtils.showGeneralError(SplashScreenActivity.this,
                            getString(R.string.failed_to_initiate_app),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }
                    );
                    log.w("user request failed");
                } else {
                    UserModel model = (UserModel) result.getModel();
                    getPrefs().setUserInfo(model.getFirstName(), model.getLastName(),
                            model.getId(), model.isHasKickstarter(), model.getOrganization());
                    getPrefs().setUserStatus(model.getStatus());
                    getPrefs().setInternalUser(model.isInternalUser());
                    getPrefs().setUserOrganization(model.getOrganization());
                    getPrefs().setUserOrganizationInternalName(model.getOrganizationInternalName());

                    // A forced password change takes precedence over a pending terms signature;
                    // only a user needing neither reaches the version check.
                    if (model.isHasNeedToChangePassword()) {
                        startChangePasswordActivity();
                    } else if ("sign_pending".equals(model.getStatus())) {
                        startSignTermsActivity();
                    } else {
                        checkVersionUpgrade();
                    }
                }
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                BasePopupWindow pop = getPopupWindow();
                if (pop != null) {
                    if ((popup != null) && popup.isShowing()) {
                        popup.dismiss();
                    }
                    popup = pop;
                }
            }
        });
    }

    /**
     * Opens the welcome screen when no Bluetooth device address is stored, otherwise the
     * collections screen; either way the splash finishes.
     */
    private void startApp() {
        if (getPrefs().getBTDeviceAddress() == null) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            // check scio version and firmware, and store them
            if (!StringUtils.isEmpty(getPrefs().getSCiOId())) {
                fetchSCiOVersion();
                BackgroundIntentService.startActionCheckUpgrade(this, new ScioDevicePreferences(this).getScioFileVersions());
            }

            Intent intent = new Intent(this, CollectionsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void startChangePasswordActivity() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        // Marks the password change as the first-time flow.
        intent.putExtra("first.time", true);
        startActivity(intent);
        finish();
    }

    private void startSignTermsActivity() {
        Intent intent = new Intent(this, SignTermsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Maps the rollout flag use_gcp_service_endpoints (default false) onto the cloud platform:
     * "Google" when true, "Default" otherwise. It reads the config stored by getRolloutFlags, so
     * that step must have run first.
     */
    private void handleCloudPlatforms() {
        ServerPrefs spref = new ServerPrefs(this);
        RolloutConfigModel model = Repository.getInstance().getRolloutConfigModel(this);
        boolean useGoogleCloudPlatform = model.get("use_gcp_service_endpoints", false);
        if (useGoogleCloudPlatform) {
            spref.setCloudPlatform("Google");
        } else {
            spref.setCloudPlatform("Default");
        }
    }


    /**
     * Runs on a plain thread not tied to the activity; startApp finishes right after starting it,
     * so the version may be written to prefs after the splash is gone. Any exception, including a
     * failed cast, goes to Crashlytics instead of propagating.
     */
    private void fetchSCiOVersion() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerAPI server = new ServerAPI(ResearcherModelParser.getInstance());
                    BaseServerResponse response = server.getScioVersion(SplashScreenActivity.this, getPrefs().getSCiOId());
                    if (response != null && response.isSuccess()) {
                        ScioVersionModel model = (ScioVersionModel) response.getModel();
                        getPrefs().setScioVersion(model.getScioVersion());
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

            }
        });
        t.start();
    }

}
