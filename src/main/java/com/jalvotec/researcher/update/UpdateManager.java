package com.jalvotec.researcher.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.researcher.activities.UpdateAvailableActivity;

/**
 * Takes the user to where the new version of the app is installed from: the store listing of this
 * package.
 */
public class UpdateManager {

    /**
     * Opens the listing in the store app, or on the store's web site when no app handles market
     * links. The update screen stays open behind it.
     */
    public static void handleUpdate(UpdateAvailableActivity activity) {
        // The package name of the running app, so the listing opened is the one for this package.
        String packageName = AppUtils.getPackageInfo(activity).packageName;
        try {
            // "market:" links are handled by a store app. With none installed, the start throws
            // ActivityNotFoundException and the web page below is opened.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
