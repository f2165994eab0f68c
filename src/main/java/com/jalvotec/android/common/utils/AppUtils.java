/*
 * Reads the running app's own package metadata and checks whether one of its services is running.
 */
package com.jalvotec.android.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    public static PackageInfo getPackageInfo(Context context) {
        String currentPackageName = context.getPackageName();

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(currentPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = new PackageInfo();
            packageInfo.versionName = null;
            packageInfo.packageName = currentPackageName;
            packageInfo.versionCode = -1;
        }
        return packageInfo;
    }

    public static boolean isAppServiceRunning(Context context, Class<?> serviceClazz) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matching both class name and package keeps a same-named service from another app
            // from counting; Integer.MAX_VALUE asks for the full list.
            if (serviceClazz.getName().equals(service.service.getClassName()) && service.service.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

}
