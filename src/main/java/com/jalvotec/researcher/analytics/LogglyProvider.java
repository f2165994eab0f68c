/*
 * Logs debug and error text through Timber and sets the fixed tag before each call, because a
 * Timber tag applies only to the next log.
 */
package com.jalvotec.researcher.analytics;

import timber.log.Timber;

public class LogglyProvider {

    private static final String TAG = "android-scio-lab";

    public static void d(String text) {
        Timber.tag(TAG);
        Timber.d(text);
    }

    public static void e(String text) {
        Timber.tag(TAG);
        Timber.e(text);
    }

}
