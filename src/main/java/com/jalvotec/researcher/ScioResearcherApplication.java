/*
 * Sets up process-wide services when the app starts. Multidex support is installed in
 * attachBaseContext, before onCreate runs. onCreate then plants Loggly logging through Timber and
 * loads Joda time data. It replaces the default crash handler and starts Crashlytics tagged with
 * the stored user. It builds an "App Start" event from the previous session's analytics counters
 * and sets the default Calligraphy font.
 */
package com.jalvotec.researcher;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.Prefs;
import com.crashlytics.android.Crashlytics;
import com.github.tony19.timber.loggly.LogglyTree;

import io.fabric.sdk.android.Fabric;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ScioResearcherApplication extends Application {

    private static final Logger log = Logger.getLogger(ScioResearcherApplication.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    private static final String LOGGLY_TOKEN = "YOUR_LOGGLY_TOKEN";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before code from secondary dex files is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.d("application created");

        initLoggly();

        JodaTimeAndroid.init(this);

        // From here on, an uncaught exception on any thread records "crashed" as the closure
        // reason, logs the error and ends the process with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                new AnalyticsPrefs(getApplicationContext()).setClosureReason("crashed");
                log.e("CRASH:" + ex.getMessage(), ex);
                System.exit(2);
            }
        });

        startCrashlytics();

        reportToAnalytics();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Nexa-Light.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    private void initLoggly() {
        Timber.plant(new LogglyTree(LOGGLY_TOKEN));
    }

    protected void reportToAnalytics() {

        AnalyticsPrefs prefs = new AnalyticsPrefs(getApplicationContext());
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("App Start");
        event.setValue("last_session_logged_status", prefs.getLastSessionLoggedIn() ? "logged_in" : "not_logged_in");
        // The timestamp gap is turned into minutes; for example, end minus start of 150000 ms
        // gives 150000 / 1000 / 60 = 2.
        event.setValue("last_session_duration_in_minutes", (prefs.getLastSessionEnd() - prefs.getLastSessionStart()) / 1000 / 60 + "");
        event.setValue("last_session_number_of_samples", prefs.getSampleNum());
        event.setValue("last_session_number_of_sampling_errors", prefs.getSampleErrorNum());
        event.setValue("last_session_number_of_uploading_errors", prefs.getUploadErrorNum());
        event.setValue("last_session_last_screen_name", prefs.getLastScreenName());
        // The counters are reset only after they are read, so the next start reports just the
        // session that follows.
        prefs.resetVals();
    }

    private void startCrashlytics() {
        Fabric.with(this, new Crashlytics());
        Prefs prefs = new Prefs(this);
        // Crashlytics reports carry the email, id and name held in Prefs when the app starts.
        Crashlytics.setUserEmail(prefs.getUserEmail());
        Crashlytics.setUserIdentifier(prefs.getUserID());
        Crashlytics.setUserName(prefs.getUserName());
    }
}
