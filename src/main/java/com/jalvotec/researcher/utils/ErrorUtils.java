/*
 * Shows error popups for a BaseActivity, only on the main thread and only while the activity
 * reports itself active. Each public method checks the activity first and returns null if it
 * cannot show anything. Otherwise it plays the error sound, builds an ERROR MessagePopup on the
 * activity's base view, shows it, turns the activity's loading indicator off and returns the
 * popup. The four showError overloads all reach one implementation. The no-internet, general and
 * server variants follow the same steps, with an OK handler that runs the caller's listener and
 * then dismisses the popup. showServerError also fills a message template from the server's error
 * JSON.
 */
package com.jalvotec.researcher.utils;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.popups.MessagePopup;
import com.crashlytics.android.Crashlytics;

import java.util.Iterator;

import org.json.JSONArray;

public class ErrorUtils {

    private static final Logger log = Logger.getLogger(ErrorUtils.class);

    /**
     * No link, no click listener, and the error sound plays.
     */
    public static MessagePopup showError(final BaseActivity activity, String errorTitle, String errorMessage) {
        return showError(activity, errorTitle, errorMessage, null, null, true);
    }

    /**
     * No link or click listener; the caller chooses whether the error sound plays.
     */
    public static MessagePopup showError(final BaseActivity activity, String errorTitle, String errorMessage, boolean playErrorSound) {
        return showError(activity, errorTitle, errorMessage, null, null, playErrorSound);
    }

    /**
     * Shows a clickable action in the message and plays the error sound.
     */
    public static MessagePopup showError(final BaseActivity activity, String errorTitle, String errorMessage, String linkText, View.OnClickListener onClickListener) {
        return showError(activity, errorTitle, errorMessage, linkText, onClickListener, true);
    }

    public static MessagePopup showError(final BaseActivity activity, String errorTitle, String errorMessage, String linkText, View.OnClickListener onClickListener, boolean playErrorSound) {

        // This path goes through isActivityStateValid, so a finishing activity is rejected here,
        // unlike in the three methods below.
        if (!isActivityStateValid(activity)) {
            return null;
        }

        if (playErrorSound) {
            SoundUtils.getInstance().playErrorSound(activity);
        }

        MessagePopup popup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        popup
                .setTitle(errorTitle)
                .setMessage(errorMessage);
        // When called from the shorter overloads, linkText and onClickListener are both null here.
        popup.activateActionInMessage(linkText, onClickListener);

        // If show() fails, the exception goes to Crashlytics and is not thrown, so the loading
        // indicator is still turned off and the caller still gets the popup.
        try {
            popup.show();
        } catch (Exception e) {
            Crashlytics.logException(new Exception("Failed to show error popup", e));
        }

        // Runs after the popup is shown, so the error replaces any loading state the caller left
        // on.
        activity.showLoading(false);

        return popup;

    }


    public static MessagePopup showNoInternetError(final BaseActivity activity, String errorTitle, final View.OnClickListener onClickListener) {

        // Same guard as isActivityStateValid, except that a finishing activity is not rejected; a
        // call from a background thread returns null before touching any view.
        if (activity == null || !activity.isActivityActive() || Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log.d("activity not active");
            return null;
        }

        SoundUtils.getInstance().playErrorSound(activity);

        final MessagePopup messagePopup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        // The message comes from a string resource and is set as HTML, while showGeneralError sets
        // its resource as plain text.
        messagePopup
                .setTitle(errorTitle)
                .setHtmlMessage(activity.getString(R.string.error_no_internet_message));

        // The caller's listener runs before dismiss(), so it runs while the popup is still open; a
        // null listener just dismisses.
        messagePopup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }

                messagePopup.dismiss();
            }
        });
        messagePopup.disableClosePopup();
        messagePopup.show();

        activity.showLoading(false);

        return messagePopup;

    }

    public static MessagePopup showGeneralError(final BaseActivity activity, String errorTitle, final View.OnClickListener onClickListener) {

        if (activity == null || !activity.isActivityActive() || Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log.d("activity not active");
            return null;
        }

        SoundUtils.getInstance().playErrorSound(activity);

        final MessagePopup messagePopup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        messagePopup
                .setTitle(errorTitle)
                .setMessage(R.string.error_generic_try_again);
        // Same order as in showNoInternetError: the caller's listener runs first, then the popup
        // is dismissed.
        messagePopup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                messagePopup.dismiss();
            }
        });

        messagePopup.disableClosePopup();
        messagePopup.show();

        activity.showLoading(false);


        return messagePopup;

    }

    public static MessagePopup showServerError(final BaseActivity activity, String errorTitle, final View.OnClickListener onClickListener, BaseErrorModel errorModel) {

        if (activity == null || !activity.isActivityActive() || Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log.w("activity not active");
            return null;
        }

        SoundUtils.getInstance().playErrorSound(activity);

        final MessagePopup messagePopup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());

        String msg;
        try {
            // The error type, with spaces and underscores removed, becomes the lookup name for the
            // message template, e.g. "INVALID_FIELD" becomes "INVALIDFIELD". A null errorModel or
            // a failed lookup throws here and falls through to the general message below.
            msg = StringUtils.getString(activity, errorModel.getErrorType().replace(" ", "").replace("_", ""));
            // Each key of the error JSON, with spaces removed, is matched against placeholders in
            // the template. Keys with no placeholder are ignored.
            Iterator<String> iterator = errorModel.getErrorJson().keys();
            while (iterator.hasNext()) {
                String key = iterator.next().replace(" ", "");
                String keyTag = "{" + key + "}";
                String keyTagList = "[" + key + "]";
                // "{key}" is checked before "[key]", so if a template has both forms for the same
                // key, only the braces form is filled.
                if (msg.contains(keyTag)) {
                    String value = errorModel.getErrorJson().getString(key);
                    // The value itself is tried as a lookup name; if that lookup throws, the raw
                    // value from the JSON is kept.
                    try {
                        value = StringUtils.getString(activity, value);
                    } catch (Exception e) {
                    }
                    msg = msg.replace(keyTag, value);
                } else if (msg.contains(keyTagList)) {
                    // this is a list
                    JSONArray jsonArr = errorModel.getErrorJson().getJSONArray(key);
                    // A list is joined into a bracketed string: ["S","M"] becomes "(S, M)", and an
                    // empty array gives "()". Each item is translated the same way as a single
                    // value.
                    String value = "(";
                    for (int i = 0; i < jsonArr.length(); i++) {
                        String v = jsonArr.getString(i);
                        try {
                            v = StringUtils.getString(activity, v);
                        } catch (Exception e) {
                        }
                        value += v;
                        if (i + 1 < jsonArr.length()) {
                            value += ", ";
                        }
                    }
                    value += ")";
                    msg = msg.replace(keyTagList, value);
                }
            }
        } catch (Exception e) {
            // Any failure while building the message is logged and replaced by the general
            // message, so the popup always has some text.
            Crashlytics.logException(e);
            msg = activity.getString(R.string.general_message);
        }

        // The raw server message and JSON are shown only to internal users, and only when the
        // server sent a non-empty message.
        if (errorModel != null && !StringUtils.isEmpty(errorModel.getErrorMessage()) && activity.getPrefs().isInternalUser()) {

            final TextView details = (TextView) messagePopup.viewById(R.id.details);
            // provide details if we have them
            details.setText(errorModel.getErrorMessage() + "\n\n" +
                    "Server response: " + (errorModel.getErrorJson() != null ? errorModel.getErrorJson().toString() : "null"));

            messagePopup.viewById(R.id.moreDetailsWrapper).setVisibility(View.VISIBLE);
            messagePopup.viewById(R.id.moreDetails).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the link hides the link and shows the details, so the details can
                    // be expanded only once.
                    messagePopup.viewById(R.id.moreDetails).setVisibility(View.GONE);
                    details.setVisibility(View.VISIBLE);
                }
            });
        }

        messagePopup
                .setTitle(errorTitle)
                .setMessage(msg);
        // Runs the caller's listener, then dismisses the popup, as in the other variants.
        messagePopup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }

                messagePopup.dismiss();
            }
        });
        messagePopup.disableClosePopup();
        messagePopup.show();

        activity.showLoading(false);


        return messagePopup;

    }

    private static boolean isActivityStateValid(BaseActivity activity) {
        // Views must only be touched on the main thread, so a call from any other thread counts as
        // invalid, just like a null, inactive or finishing activity.
        if (activity == null || !activity.isActivityActive() || activity.isFinishing() || Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log.d("activity not active");
            return false;
        }

        return true;
    }


}
