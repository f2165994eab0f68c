// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics, class com.crashlytics.android.Crashlytics),
// which no registry serves. A crash-report service: this stand-in sends nothing anywhere, it writes
// every report to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userName;
    private static String userEmail;

    /**
     * The kit's start-up, called by Fabric.with: wraps the current default handler, so an uncaught exception is
     * reported (logged here) before the handler that was there takes over.
     */
    public void start() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "crash on thread " + thread.getName() + user(), ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal" + user(), throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    private static String user() {
        return " (user " + userIdentifier + ", " + userName + ", " + userEmail + ")";
    }
}
