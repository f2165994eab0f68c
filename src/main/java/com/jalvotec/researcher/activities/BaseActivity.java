/*
 * Base for the app's screens. onCreate builds a shared shell (navigation drawer, content frame,
 * blocking overlay with progress views), and setContentView(int) then puts subclass layouts into
 * that frame instead of the window. Loading state is reference-counted through showLoading, which
 * drives the overlay via showBlockContent and mirrors it on the title bar. Between onStart and
 * onStop a local receiver restarts offline record processing, and between onResume and onPause the
 * screen counts as active, which gates message popups. Back presses close, in order, the drawer,
 * then the overlay menu, then block while working, and finally require a double press on the task
 * root.
 */
package com.jalvotec.researcher.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.adapters.NavigationDrawerAdapter;
import com.jalvotec.common.model.RolloutConfigModel;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.IAnalyticsScreen;
import com.jalvotec.researcher.db.Repository;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.services.BackgroundIntentService;
import com.jalvotec.researcher.services.LastLocationService;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;
import com.jalvotec.researcher.utils.AnalyticsPrefs;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.widgets.TitleBarView;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import io.palaima.debugdrawer.DebugDrawer;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Reports the concrete subclass's simple class name as the analytics screen name, and stores it on
 * every pause.
 */
public abstract class BaseActivity extends FragmentActivity implements IAnalyticsScreen {

    //permission request codes
    protected static final int REQ_CODE_PERMISSION = 102; //general,location
    /**
     * Only REQ_CODE_PERMISSION gets handling in onRequestPermissionsResult below; results arriving
     * with these codes match no case there.
     */
    protected static final int CAMERA_REQ_CODE_PERMISSION = 103; //camera
    protected static final int EXTERNAL_STORAGE_AND_CAMERA_CODE_PERMISSION = 104; //writing external storage + camera
    private static final Logger log = Logger.getLogger(BaseActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private Prefs prefs;

    private AnalyticsPrefs analyticsPrefs;

    private DrawerLayout mDrawerLayout;

    /**
     * Number of outstanding showLoading(true) requests made without progress numbers; the overlay
     * is hidden only when it falls back to 0, and it is clamped so it never goes negative.
     */
    private int showLoadingCounter = 0;
    private ListView mDrawerList;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * True from onResume to onPause; showMessagePopup drops popups while this is false.
     */
    private boolean activityActive = false;
    /**
     * Set by subclasses through setWorking; while true, back presses that reach the working check
     * are swallowed, and a popup shown with reset clears it.
     */
    private boolean working = false;

    /**
     * Wall-clock milliseconds of the latest creation or resume, exposed to subclasses through
     * getScreenResumeOn.
     */
    private long screenResumeOn = 0;

    /**
     * Frame that subclass layouts are inflated into; it stays null when a subclass opts out of
     * SET_CONTENT_VIEW, and setContentView(int) then falls back to the window.
     */
    private FrameLayout lytContent;
    /**
     * Overlay shown over the content during loading; it holds both progress views.
     */
    private View lytBlockContent;

    /**
     * Shown when no progress numbers are given (progress below 0).
     */
    private ProgressBar progressBar;
    /**
     * Circular bar that shows percent for record progress and later switches to spinning with a
     * loading text.
     */
    private CircleProgressView progressValueBar;

    /**
     * Becomes true once the circle has reached its total and switched to spinning; while true, new
     * progress values leave the circle untouched, and hiding the overlay resets it.
     */
    private boolean isCircleProgressBarSpinning =false;

    /**
     * Registered only between onStart and onStop for local "INET_BACK" broadcasts; each broadcast
     * restarts offline record processing.
     */
    private BroadcastReceiver intenetListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BackgroundIntentService.startProcessingOfflineRecords(getApplicationContext());
        }
    };

    private DebugDrawer mDebugDrawer;
    private NavigationDrawerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenResumeOn = System.currentTimeMillis();
        powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

        // Must come before any setContentView call, because window features cannot be requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        logLifeCycle("create");

        prefs = new Prefs(this);
        analyticsPrefs = new AnalyticsPrefs(getApplicationContext());

        // A subclass returning true for SET_CONTENT_VIEW skips the whole shell: no drawer, no
        // content frame, no overlay, and rolloutConfig stays null.
        if (!ignoreDefault(Defaults.SET_CONTENT_VIEW)) {
            // Calls super directly because the overridden setContentView(int) would route into
            // lytContent; that field is still null at this point anyway.
            super.setContentView(R.layout.activity_base);

            // Feedback and help settings entries are added only for a signed-in user whose status
            // is "active".
            if(getPrefs().hasToken() && getPrefs().getUserStatus().equals("active")) {
                setupContextualSettings();
            }

            mDrawerList = (ListView) findViewById(R.id.navList);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Needs mDrawerList and mDrawerLayout assigned first, since the adapter receives the
            // layout and the list receives the adapter.
            addDrawerItems();

            // Once this is set, later setContentView(int) calls replace this frame's children
            // instead of the window content.
            lytContent = getContentLayout();

            lytBlockContent = viewById(R.id.lytBlockContent);
            lytBlockContent.setVisibility(View.GONE);

            if (lytBlockContent != null) {
                // The progress views are looked up inside the overlay, not in the whole window.
                progressBar = viewById(lytBlockContent,R.id.progress);
                progressValueBar =viewById(lytBlockContent,R.id.progressValueBar);
            }

            // The rollout configuration is read once per creation; subclasses read the protected
            // field.
            rolloutConfig = Repository.getInstance().getRolloutConfigModel(this);
        }
    }

    protected RolloutConfigModel rolloutConfig;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the newest one when a running
        // instance is reused.
        setIntent(intent);
    }

    /**
     * Subclasses can override this to supply a different frame for their content.
     */
    protected <T extends View> T getContentLayout(){
        return viewById(R.id.lytContent);
    }

    /**
     * Unchecked cast: a view of another type fails with ClassCastException where the caller
     * assigns the result, not here.
     */
    public <T extends View> T viewById(@IdRes int id) {
        return (T) findViewById(id);
    }

    public <T extends View> T viewById(View view, int id) {
        return (T) ViewUtils.viewById(view, id);
    }

    public void clickHandler(View v) {
        int id = v.getId();
    }

    /**
     * Every permission in the list is requested under the general code, so
     * onRequestPermissionsResult treats the answer as the location case.
     */
    protected void requestPermissions(List<String> permissionsList) {
        ActivityCompat.requestPermissions(this,
                permissionsList.toArray(new String[permissionsList.size()]),
                REQ_CODE_PERMISSION);
    }

    /**
     * Handling runtime permissions system of android 6+
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_PERMISSION: {
                // Looks at the current grant state rather than grantResults, so a location update
                // is requested whenever either location permission is held, whatever was in this
                // request.
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LastLocationService.requestUpdate(this);
                }
            }
        }
    }


    /**
     * Returns true for null or no arguments and false at the first permission not granted; for
     * example ("A", "B") with only A granted gives false.
     */
    protected boolean hasPermissions(String... permissions){
        if(permissions != null) {
            for(String permission : permissions){
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();

        logLifeCycle("start");
        // The debug drawer starts and stops itself through the activity lifecycle callbacks it
        // registers when built.

        BackgroundIntentService.startProcessingOfflineRecords(getApplicationContext());

        // Paired with the unregister in onStop, so broadcasts are received only while the activity
        // is started.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(intenetListener,
                new IntentFilter("INET_BACK"));
    }

    /**
     * Unlike setContentView(int), this overload always replaces the whole window content and
     * bypasses the content frame.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    protected void onStop() {
        logLifeCycle("stop");
        super.onStop();

        // Closes the drawer when the activity stops, so it is not left open on return.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Unregister failures are reported to Crashlytics instead of being thrown from onStop.
        try {
            localBroadcastManager.unregisterReceiver(intenetListener);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logLifeCycle("destroy");
    }

    protected enum Defaults {
        ON_CREATE, ON_STOP, ON_RESUME, ON_PAUSE, ON_START, ON_DESTROY, SET_CONTENT_VIEW, ON_EXCEPTION_HANDLING;
    }

    /**
     * Default keeps every base behaviour; onCreate asks only about SET_CONTENT_VIEW.
     */
    protected boolean ignoreDefault(Defaults toIgnore) {
        return false;
    }


    protected boolean addDebugDrawer() {
        return true;
    }

    public Prefs getPrefs() {
        return prefs;
    }

    public void openNavigationDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }


    @Override
    public void setContentView(int id) {
        // With the shell built, any earlier subclass view is removed first, so a second call swaps
        // the content instead of stacking it.
        if (lytContent == null){
            super.setContentView(id);
        } else {
            lytContent.removeAllViews();

            View view = LayoutInflater.from(this).inflate(id, null);
            lytContent.addView(view);
        }
    }

    public View getBaseView() {
        // Falls back to a fresh lookup when the field was never set.
        return (lytContent == null) ? getContentLayout() : lytContent;
    }

    public View getRootView() {
        // The window's content root, used to anchor message popups.
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    protected TitleBarView getTitleBarView() {
        return (TitleBarView) viewById(R.id.titleBar);
    }


    /**
     * Looks the title bar up on every call, so the result follows whatever layout is current.
     */
    protected boolean hasTitleBar() {
        return getTitleBarView() != null;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the custom title bar when the layout has one, otherwise to the window
        // title.
        if (hasTitleBar()) {
            getTitleBarView().setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (hasTitleBar()) {
            getTitleBarView().setTitle(getString(titleId));
        } else {
            super.setTitle(titleId);
        }
    }

    /**
     * Drops all outstanding requests at once and hides the overlay, but only if something was
     * counted; it leaves the title bar indicator unchanged.
     */
    public void clearLoading() {
        if (showLoadingCounter > 0 && lytBlockContent != null) {
            lytBlockContent.setVisibility(View.GONE);
            showLoadingCounter = 0;
        }
    }

    /**
     * Only calls with recordProgress at or below 0 change the counter. Calls to showLoading(true)
     * with counter 0, then 1, update the UI only on the first; two later showLoading(false) calls
     * bring the counter to 1 (returns early), then 0 (hides). Note that recordProgress 0 counts as
     * a new request.
     */
    public void showLoading(boolean show, boolean showBlockContent, int recordProgress, int totalRecords) {
        if (show) {
            if (recordProgress <= 0) {
                showLoadingCounter += 1;
            }
        } else {
            if (recordProgress <= 0) {
                showLoadingCounter -= 1;
            }
            if (showLoadingCounter < 0) {
                showLoadingCounter = 0;
            }
        }

        log.d("show loading: " + show + ", " + showLoadingCounter);

        // A show passes when it is the first request (counter 1) or carries progress (0 or more),
        // so progress updates such as (true, 30, 100) always reach the overlay.
        if (show) {
            if (showLoadingCounter != 1) {
                if (recordProgress < 0) {
                    return;
                }
            }
        } else {
            // A hide reaches the UI only when the last outstanding request is released.
            if (showLoadingCounter != 0) {
                return;
            }
        }

        // Visibility and progress mode are applied first, then the title bar's own loading
        // indicator follows show.
        showBlockContent(showBlockContent, recordProgress, totalRecords);

        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null) {
            titleBar.showLoading(show);
        }
    }

    /**
     * Blocks content exactly while loading, with the given progress numbers.
     */
    public void showLoading(boolean loading,int progress, int total) {
        showLoading(loading, loading, progress, total);
    }

    /**
     * Progress -1 selects the plain progress bar instead of the circle.
     */
    public void showLoading(boolean loading, boolean blockContent){
        showLoading(loading,blockContent,-1,-1);
    }

    public void showLoading(boolean loading) {
        showLoading(loading, loading, -1, -1);
    }

    /**
     * Block without the working colour; see the three-argument overload.
     */
    public void showBlockContent(boolean blockContent, boolean spinning) {
        showBlockContent(blockContent, spinning,false);
    }

    public void showBlockContent(boolean blockContent) {
        showBlockContent(blockContent, blockContent,false);
    }

    /**
     * First applies visibility with progress -1, which shows the plain bar on the blocked colour.
     * Then blocking without spinning hides both indicators and makes the overlay and title bar
     * transparent, and blockByWorking finally reapplies the blocked colour over that.
     */
    public void showBlockContent(boolean blockContent, boolean spinning, boolean blockByWorking) {
        showBlockContent(blockContent,-1,-1);

        TitleBarView titleBar = getTitleBarView();

        // Runs only when both progress views exist, so a layout lacking them keeps the blocked
        // colour.
        if (blockContent == true && spinning == false) {
            if(progressBar != null && progressValueBar != null) {
                progressBar.setVisibility(View.GONE);
                progressValueBar.setVisibility(View.GONE);
                int transparent = getResources().getColor(R.color.transparent);
                if (lytBlockContent != null) {
                    lytBlockContent.setBackgroundColor(transparent);
                }
                if (titleBar != null) {
                    titleBar.setBlockContentColor(transparent);
                }
            }
        }

        if (blockByWorking){
            int blockedColor = getResources().getColor(R.color.blocked_content);
            if (lytBlockContent != null) {
                lytBlockContent.setBackgroundColor(blockedColor);
            }
            if (titleBar != null) {
                titleBar.setBlockContentColor(blockedColor);
            }
        }


    }

    public void showBlockContent(boolean blockContent,int progress, int total) {
        // Used both as the animation length and as the delay before spinning, so spinning starts
        // about when the animation to the total ends.
        final int PROGRESS_DELAY_MILLISECONDS = 5000;

        TitleBarView titleBar = getTitleBarView();


            if (lytBlockContent != null) {
                log.d("show block content: " + blockContent);
                if (lytBlockContent != null) {
                    lytBlockContent.setVisibility(blockContent ? View.VISIBLE : View.GONE);
                    // Hiding resets the spin flag so the next progress run can animate the circle
                    // again.
                    if (blockContent == false) {
                        isCircleProgressBarSpinning = false;
                    }
                }

                // The background colour is applied only when both progress views exist.
                int blockedColor = getResources().getColor(R.color.blocked_content);

                if(progressBar != null && progressValueBar != null) {

                    // Example with total 100: progress 40 animates the circle to 40 percent over
                    // 5000 ms. Progress 120 is capped at 100 and, being at or past the total,
                    // schedules the switch to spinning. Progress -1 shows the plain bar instead.
                    if (progress >= 0) {
                        if (! isCircleProgressBarSpinning) {
                            progressBar.setVisibility(View.GONE);
                            progressValueBar.setVisibility(View.VISIBLE);
                            progressValueBar.setTextMode(TextMode.PERCENT);
                            progressValueBar.setMaxValue(total);
                            // Caps the shown value at the maximum so the circle never goes past
                            // full.
                            progressValueBar.setValueAnimated(progress <= total ? progress : total, PROGRESS_DELAY_MILLISECONDS);
                            if (progress >= total) {
                                // Runs on the UI thread after the delay and replaces the percent
                                // display with the loading text while spinning.
                                progressValueBar.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isCircleProgressBarSpinning =true;
                                        progressValueBar.spin();
                                        progressValueBar.setTextMode(TextMode.TEXT);
                                        progressValueBar.setText(getString(R.string.loading));
                                    }
                                }, PROGRESS_DELAY_MILLISECONDS);
                            }
                        }
                    } else {
                        progressValueBar.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    if (lytBlockContent != null) {
                        lytBlockContent.setBackgroundColor(blockedColor);
                    }
                    if (titleBar != null) {
                        titleBar.setBlockContentColor(blockedColor);
                    }
                }
            }

            if (titleBar != null) {
                // The title bar is told about blocking even when the overlay is absent.
                titleBar.setBlockContent(blockContent);
            }
    }



    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so inflated views can get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onResume() {
        super.onResume();

        screenResumeOn = System.currentTimeMillis();
        activityActive = true;
        // Each resume creates a new lock that keeps the screen on; the timeout releases it after
        // 120000 ms.
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BaseActivityWakeLock");
        wakeLock.acquire(120000); // acquire wake lock for 2 minutes max
        logLifeCycle("resume");
    }

    @Override
    protected void onPause() {
        logLifeCycle("pause");
        super.onPause();
        activityActive = false;

        // Records this screen as the last one shown, using the analytics name below.
        analyticsPrefs.setLastScreenName(getAnalyticsScreenName());
    }

    public boolean isActivityActive(){
        return activityActive;
    }

    protected boolean isWorking() {
        return working;
    }

    protected void setWorking(boolean working) {
        this.working = working;
    }

    /**
     * event subscription to saving user settings
     *
     * @param type
     */
    public void onSettingsChanged(int type) {
        log.d("settings changed: " + type);
    }

    @Override
    public String getAnalyticsScreenName() {
        // Returns the runtime subclass's name, so each screen reports its own name without an
        // override.
        return this.getClass().getSimpleName();
    }

    public void showMessagePopup(int messageTitleId, int messageId, OnClickListener okOnClick, OnClickListener cancelOnClick, boolean reset) {
        // Resource-id variant; the title and message are resolved with getString before
        // delegating.
        showMessagePopup(false, getString(messageTitleId), getString(messageId), okOnClick, cancelOnClick, reset);
    }

    public void showMessagePopup(boolean error, int messageTitleId, int messageId, OnClickListener okOnClick, OnClickListener cancelOnClick, boolean reset) {
        showMessagePopup(error, getString(messageTitleId), getString(messageId), okOnClick, cancelOnClick, reset);
    }

        public void showMessagePopup(final boolean error, final String title, final String message, final OnClickListener okOnClick, final OnClickListener cancelOnClick, final boolean reset) {
        // A null OK text keeps the popup's default label, and image 0 means no image.
        showMessagePopup(error, title, message, null, okOnClick, cancelOnClick, reset, 0);
    }

    public void showMessagePopup(final boolean error, int messageTitleId, int messageId, int okButtonTextId, OnClickListener okOnClick, OnClickListener cancelOnClick, boolean reset) {
        showMessagePopup(error, getString(messageTitleId), getString(messageId), getString(okButtonTextId), okOnClick, cancelOnClick, reset, 0);
    }

    public void showMessagePopup(final boolean error, final String title, final String message, final String okButtonText, final OnClickListener okOnClick, final OnClickListener cancelOnClick, final boolean reset, final int image) {
        // Checked on the caller's thread before posting. A dropped popup is not queued, and its
        // reset step is skipped too, so working and loading stay as they were.
        if(!isActivityActive()){
            log.d("message popup - will not display - activity not active");
            return;
        }
        // Posting to the UI thread lets background threads call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessagePopup pm = new MessagePopup(getActivity(), error ? MessagePopup.Type.ERROR : MessagePopup.Type.OK, getRootView());
                pm.setTitle(title).
                        setMessage(message).
                        setCancelOnClick(cancelOnClick).
                        setOkOnClick(okOnClick);

                // setDefaultCancel is applied in every case except a cancel listener given without
                // an OK listener.
                if (cancelOnClick == null || okOnClick != null) {
                    pm.setDefaultCancel();
                }

                if (image != 0) {
                    pm.setImage(image);
                }

                if (okButtonText != null) {
                    pm.setOkButtonText(okButtonText);
                }


                pm.show();
                // Reset clears the working flag and releases one loading request, which hides the
                // overlay only if it was the last one.
                if (reset) {
                    setWorking(false);
                    showLoading(false);
                }
            }
        });
    }

    protected void showScansCapacityWarningIfNeedeed(int totalScans, long delay) {
        final int ALMOST_FULL_VALUE = 115000;
        final int SHOW_EVERY = 500;

        // Shows at 115000, 115500 and 116000 but not at 115250 or 114500, so the warning repeats
        // every 500 scans once the threshold is reached.
        if(totalScans >= ALMOST_FULL_VALUE && (totalScans % SHOW_EVERY == 0)){
            showScansCapacityWarning(delay);
        }
    }

    protected void showScansCapacityWarning(long delay) {
        // Posted on the root view so the popup is built on the UI thread after the given delay.
        getRootView().postDelayed(new Runnable() {
            @Override
            public void run() {
                final MessagePopup pm = new MessagePopup(
                        BaseActivity.this, MessagePopup.Type.ERROR, getBaseView());

                String message = BaseActivity.this.getString(R.string.collection_scan_capacity_warning_text);

                SpannableString spannableText = new SpannableString(message);
                // Bold style and the click handler cover the same fixed character range, 42 to 66,
                // of the message, so the string must be at least 66 characters long.
                spannableText.setSpan(new StyleSpan(Typeface.BOLD), 42, 66, 0);

                spannableText.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Clicking the highlighted text opens the feedback screen and closes this
                        // popup.
                        Intent intentFeedback = new Intent(BaseActivity.this, FeedbackActivity.class);
                        startActivity(intentFeedback);
                        pm.dismiss();
                    }
                }, 42, 66, 0);


                // The popup shows an X control and is given no OK action.
                pm.setTitle(BaseActivity.this.getString(R.string.collection_waning_popup_title))
                        .setSpannableString(spannableText)
                        .displayX()
                        .setOkOnClick(null)
                        .show();

            }
        }, delay);
    }


    /**
     * Logs the concrete activity's class name, so the entries tell subclasses apart.
     */
    private void logLifeCycle(String message) {
        if (log.isDebug()) {
            log.d(message + " " + this.getClass().getName());
        }

    }

    /**
     * Lets anonymous inner classes reach the activity, where this would be the inner object.
     */
    protected BaseActivity getActivity() {
        return BaseActivity.this;
    }

    protected long getScreenResumeOn() {
        return screenResumeOn;
    }


    protected void showOverlayMenu(@LayoutRes int layout) {
        FrameLayout vg = getOverlayMenuContainer();

        vg.setVisibility(View.VISIBLE);

        // The tag holds the layout id currently inflated; showing the same id again only makes it
        // visible and keeps the existing views and their state.
        Integer previousLayout = (Integer) vg.getTag();

        if (previousLayout != null && previousLayout == layout) {
            return;
        }
        vg.removeAllViews();

        final LayoutInflater inflater = getLayoutInflater();
        // Inflated against the container for layout parameters but added by hand, so the tag can
        // be set after it.
        final View rootView = inflater.inflate(layout, vg, false);

        vg.addView(rootView);
        vg.setTag(layout);
    }

    /**
     * Keeps the views and tag, so the next showOverlayMenu with the same layout restores it
     * without re-inflating.
     */
    protected void hideOverlayMenu() {
        getOverlayMenuContainer().setVisibility(View.GONE);
    }

    /**
     * Clears the views and tag, so the next showOverlayMenu inflates fresh.
     */
    protected void dismissOverlayMenu() {
        FrameLayout vg = getOverlayMenuContainer();
        vg.setVisibility(View.GONE);
        vg.removeAllViews();
        vg.setTag(null);
    }

    private FrameLayout getOverlayMenuContainer() {
        return viewById(R.id.frameOverlayMenu);
    }


    @Override
    public void onBackPressed() {
        // close the drawer if it is open
        if (mDrawerLayout != null) {
            // An open drawer consumes the back press before the overlay, working or exit checks.
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawers();
                return;
            }
        }

        FrameLayout overlay = getOverlayMenuContainer();

        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {

            dismissOverlayMenu();
            return;

        }

        // While working, back is ignored once the drawer and overlay checks have passed.
        if (isWorking()) {
            return;
        }

        if (isTaskRoot()) {
            // On the root of the task, a second press within 2000 ms of the first exits; otherwise
            // the toast is shown and the flag resets after that time.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.double_back_to_exit_text, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set by the first back press on the task root and cleared by the delayed runnable.
     */
    boolean doubleBackToExitPressedOnce = false;

    private void addDrawerItems() {
        adapter = new NavigationDrawerAdapter(this, mDrawerLayout, getNavigationItems());
        mDrawerList.setAdapter(adapter);

        // With no items, the drawer is locked closed so it cannot be swiped open empty.
        if (adapter.getCount() == 0) {
            fixDrawerLayout();
        }
    }

    /**
     * sub classes can override this method for providing their navigation items.
     *
     * @return a list of navigation drawer items.
     */
    public List<NavigationDrawerItem> getNavigationItems() {
        // The base list is empty, so screens that don't override this get a locked drawer.
        return new ArrayList<>();
    }

    /**
     * fix the drawer layout to have no slide menu because it's empty from items
     */
    private void fixDrawerLayout() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected String getAlgoAppName() {
        return null;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the title bar's contextual settings; returning false without a title
        // bar lets the event continue elsewhere.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (getTitleBarView() != null) {
                    getTitleBarView().performOpenContexualSettings();
                    return true;
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Called from onCreate right after the base layout is set, before subclass content is
     * inflated.
     */
    public void setupContextualSettings() {
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(BaseActivity.this), false);
        getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getHelpItem(BaseActivity.this), false);
    }

    public ArrayList<String> getMissingPermissions() {
        ArrayList<String> array = new ArrayList<String>();
        String[] requestPermissions;
        // Below API 23, permissions are granted at install, so an empty list is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                PackageInfo info;
                info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
                requestPermissions = info.requestedPermissions;
                // get permission present in the Manifest file
                for (int i = 0; i < requestPermissions.length; i++) {
                    if (ActivityCompat.checkSelfPermission(this, requestPermissions[i]) == PackageManager.PERMISSION_DENIED) {
                        array.add(requestPermissions[i]);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A failed package lookup only prints the stack trace and returns what was
                // collected so far.
                e.printStackTrace();
            }
        }
        return array;
    }
}
