/*
 * Base for the app's popups: it wraps a content view in a focusable PopupWindow whose height wraps
 * its content. It forwards taps on clickable views in that content to the owning activity's
 * clickHandler, and listens on the local broadcast bus for dismiss requests. Subclasses build on
 * the content view with viewById and may replace the forwarded listeners with their own. On
 * dismissal the receiver is unregistered and the activity's block layer is switched off, so a
 * subclass overriding onDismiss must call super or the receiver stays registered.
 */
package com.jalvotec.researcher.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.widget.LayoutTraverser;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.HashSet;

public abstract class BasePopupWindow extends PopupWindow {

    public static final String ACTION_DISMISS = "com.jalvotec.researcher.action.dismisspopup";
    private static final Logger log = Logger.getLogger(BasePopupWindow.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    public static final String EXTRA_DISMISS_ON = "com.jalvotec.researcher.extra.dismisspopup.on";
    private BaseActivity activity;
    private View contentView;
    private View relativeView;
    /**
     * Extra values this popup answers to. A dismiss broadcast closes it only when its extra is in
     * this set, so with nothing added no broadcast closes it.
     */
    private HashSet<String> requestDismissValues = new HashSet<String>();

    public BasePopupWindow(BaseActivity activity, int layoutId, View relativeView) {
        this(activity, LayoutInflater.from(activity).inflate(layoutId, null), relativeView, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public BasePopupWindow(BaseActivity activity, int layoutId, View relativeView, int width) {
        this(activity, LayoutInflater.from(activity).inflate(layoutId, null), relativeView, width);
    }

    public BasePopupWindow(BaseActivity activity, View contentView, View relativeView, int width) {
        // getResources and getContext read the content view stored by this call, so the
        // constructor can use them from here on.
        super(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        this.contentView = contentView;
        this.relativeView = relativeView;
        setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                BasePopupWindow.this.onDismiss();
                getActivity().showBlockContent(false);
            }
        });
        // Every clickable view except AdapterViews gets one shared listener that routes through
        // clickHandler. AdapterView throws on setOnClickListener, hence the skip. Listeners that
        // subclasses set after this constructor replace these.
        LayoutTraverser.build(new LayoutTraverser.Processor() {

            private View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickHandler(v);
                }
            };

            @Override
            public void process(View view) {
                if(view instanceof AdapterView) {
                    return;
                }
                if (view.isClickable()) {
                    log.d("add on click on: " + ViewUtils.getResourceId(view));
                    view.setOnClickListener(onClickListener);
                }
            }
        }).traverse(contentView);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dismissRequestReceiver, new IntentFilter(ACTION_DISMISS));
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public View getRelativeView() {
        return relativeView;
    }

    public Context getContext() {
        return getContentView().getContext();
    }

    public Resources getResources() {
        return getContentView().getResources();
    }

    protected void clickHandler(View v) {
        log.d("fwd click to activity: " + ViewUtils.getResourceId(v));
        getActivity().clickHandler(v);
    }

    protected void onDismiss() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dismissRequestReceiver);
    }

    public <T extends View> T viewById(int id) {
        return ViewUtils.viewById(getContentView(), id);
    }

    public <T extends View> T viewById(ViewGroup view, int id) {
        return ViewUtils.viewById(view, id);
    }

    /**
     * Does nothing without an activity or an anchor view. Posting to the anchor's queue defers the
     * show until pending work such as layout has run; then the keyboard is hidden and the popup is
     * centred in the window.
     */
    public void show() {
        if(getActivity() == null || relativeView == null) {
            return;
        }
        relativeView.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(getActivity());
                showAtLocation(relativeView, Gravity.CENTER, 0, 0);
            }
        });
    }

    private BroadcastReceiver dismissRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRequestDismiss(intent);
        }
    };

    /**
     * Example: after addRequestDismissExtras("sync"), broadcastDismiss(ctx, "sync") closes this
     * popup, while "login" only logs. A broadcast without the extra yields null, which matches
     * only if null was added. A failing dismiss is reported to Crashlytics, and onDismissApproved
     * still runs.
     */
    protected void onRequestDismiss(Intent intent) {
        String extra = intent.getStringExtra(EXTRA_DISMISS_ON);
        if(requestDismissValues.contains(extra)) {
            log.d("request dismiss extra data: " + extra + " - dismiss");
            try {
                dismiss();
            } catch(Exception e) {
                Crashlytics.logException(e);
            }
            onDismissApproved(extra);
        } else {
            log.d("request dismiss extra data: " + extra + " - will not dismiss");
        }
    }

    /**
     * Hook for subclasses, called with the matched extra after a broadcast-triggered dismiss.
     */
    protected void onDismissApproved(String extra) {
    }

    /**
     * Duplicates collapse in the set; returns this for chaining.
     */
    public BasePopupWindow addRequestDismissExtras(String... extras) {
        for(String extra : extras) {
            requestDismissValues.add(extra);
        }
        return this;
    }

    /**
     * Reaches every popup whose receiver is still registered, and each one checks the value
     * against its own set of extras.
     */
    public static final void broadcastDismiss(Context context, String extraData) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent i = new Intent(ACTION_DISMISS);
        i.putExtra(EXTRA_DISMISS_ON, extraData);
        manager.sendBroadcast(i);
    }

    protected Prefs getPrefs() {
        return activity.getPrefs();
    }

    /**
     * Turns off outside touches and removes the transparent background set in the constructor;
     * returns this for chaining.
     */
    public BasePopupWindow disableClosePopup() {
        this.setOutsideTouchable(false);
        setBackgroundDrawable(null);
        return this;
    }
}
