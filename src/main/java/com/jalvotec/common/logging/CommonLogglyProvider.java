/*
 * Static helpers that log debug and error messages through Timber under one tag. The tag is set
 * before every call because a Timber tag applies only to the next log call on that thread.
 */
package com.jalvotec.common.logging;

import timber.log.Timber;

public class CommonLogglyProvider {
    protected static final String TAG                        = "android-scio-common";

    public static void d(String message) {
        Timber.tag("android-scio-common");
        Timber.d(message);
    }

    public static void e(String message) {
        Timber.tag("android-scio-common");
        Timber.e(message);
    }
}
