/*
 * Base for background server requests: when the task finishes, the BaseServerResponse goes either
 * to the subclass's onSuccess or, if it is null or failed, to onNotSuccess and then one error
 * handler. Most error handlers show a popup titled with operationTitle and store it for
 * getPopupWindow. On dismissal they call onErrorsDialogDismissed followed by a case-specific hook.
 * The no-argument onPostExecute runs after either path.
 */
package com.jalvotec.researcher.communication;

import android.view.View;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.analytics.LogglyProvider;
import com.jalvotec.researcher.popups.BasePopupWindow;
import com.jalvotec.researcher.utils.ErrorUtils;
import com.jalvotec.researcher.utils.Utils;
import com.crashlytics.android.Crashlytics;

public abstract class CPAsyncTask extends SimpleAsyncTask<BaseServerResponse> {
    private final BaseActivity activity;
    private String operationTitle;

    /**
     * Popup from the latest error handler; stays null if none has run.
     */
    private BasePopupWindow popup;

    public CPAsyncTask(final BaseActivity activity, String operationTitle) {
        this.activity = activity;
        this.operationTitle = operationTitle;
    }

    /**
     * Reached only for a non-null response whose isFail is false.
     */
    abstract protected void onSuccess(BaseServerResponse result);

    /**
     * Runs on dismissal of every error popup, before the case-specific hook; all these hooks are
     * empty by default.
     */
    protected void onErrorsDialogDismissed() {

    }

    protected void onErrorDialogDismissed() {

    }

    protected void onNoConnectionDialogDismissed() {

    }

    protected void onParseErrorDialogDismissed() {

    }

    protected void onFailDialogDismissed() {

    }

    protected void onNullResponseDialogDismissed() {

    }

    protected void onNotSuccess() {

    }

    protected void onPostExecute() {

    }


    /**
     * The cast assumes an error response carries a BaseErrorModel; any other model type throws
     * ClassCastException.
     */
    protected void onError(BaseServerResponse result) {
        BaseErrorModel error = (BaseErrorModel) result.getModel();
        popup = ErrorUtils.showServerError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onErrorsDialogDismissed();
                onErrorDialogDismissed();
            }
        }, error);
    }

    /**
     * Reports to Crashlytics and Loggly only when a response exists, but shows the general error
     * popup even for null.
     */
    protected void onFail(BaseServerResponse result) {
        if (result != null) {
            ServerApiException serverApiException = new ServerApiException(result);
            Crashlytics.logException(serverApiException);

            StringBuilder loggerTextBuilder = new StringBuilder();
            loggerTextBuilder.append("request failed. reason: ");
            // A timeout is labelled before the generic failure flag is checked; with neither flag
            // set, no reason word is added.
            if (result.isTimeOut()) {
                loggerTextBuilder.append("TIMEOUT.");
            } else if (result.isFail()) {
                loggerTextBuilder.append("ERROR.");
            }
            loggerTextBuilder.append(" [ ").append(serverApiException.toString()).append(" ] ");
            LogglyProvider.d(loggerTextBuilder.toString());
        }
        popup = ErrorUtils.showGeneralError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onErrorsDialogDismissed();
                onFailDialogDismissed();
            }
        });
    }

    /**
     * Logs the user out instead of showing a popup, so popup keeps whatever it held before.
     */
    protected void onUnAuthorized() {
        Utils.performLogout(activity);
    }

    /**
     * Same reporting as onFail, but logged through LogglyProvider.e rather than .d.
     */
    protected void onServerParseError(BaseServerResponse result) {
        if (result != null) {
            ServerApiException serverApiException = new ServerApiException(result);
            Crashlytics.logException(serverApiException);

            StringBuilder loggerTextBuilder = new StringBuilder();
            loggerTextBuilder.append("server response parsing error. [ ").append(serverApiException.toString()).append(" ] ");
            LogglyProvider.e(loggerTextBuilder.toString());
        }
        popup = ErrorUtils.showGeneralError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onErrorsDialogDismissed();
                onParseErrorDialogDismissed();
            }
        });
    }

    protected void onConnectionError() {
        popup = ErrorUtils.showNoInternetError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onErrorsDialogDismissed();
                onNoConnectionDialogDismissed();
            }
        });
    }

    protected void onNullResponse() {
        popup = ErrorUtils.showGeneralError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onErrorsDialogDismissed();
                onNullResponseDialogDismissed();
            }
        });
    }

    /**
     * Final so the routing can't be overridden; the parent's completion step runs before any
     * handler.
     */
    @Override
    protected final void onPostExecute(BaseServerResponse result) {
        super.onPostExecute(result);

        if (result == null || result.isFail()) {
            onNotSuccess();

            if (result == null) {
                onNullResponse();
            } else {
                // Order matters when several flags are set: a response flagged as both a
                // connection error and unauthorized goes only to onConnectionError. The last
                // branch takes failures that match none of the earlier flags.
                if (result.isConnectionError()) {
                    onConnectionError();
                } else if (result.isUnAuthorized()) {
                    onUnAuthorized();
                } else if (result.isError()) {
                    onError(result);
                } else if (result.isParseServerDataError()) {
                    onServerParseError(result);
                } else if (result.isFail()) {
                    onFail(result);
                }
            }
        } else {
            onSuccess(result);
        }

        onPostExecute();
    }

    public BasePopupWindow getPopupWindow() {
        return popup;
    }
}
