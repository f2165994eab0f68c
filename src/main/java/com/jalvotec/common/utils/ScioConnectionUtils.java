/*
 * Shows one status view at a time inside a ViewGroup the caller owns: no device found, searching
 * for a named device, missing location permission, or Bluetooth off. Each show method first clears
 * the group, so views never stack. Every method except the showNoBlueToothError family posts its
 * work with runOnUiThread. Tapping a view opens an activity, opens this app's settings page, or
 * requests Bluetooth on. A null ViewGroup makes every method do nothing.
 */
package com.jalvotec.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.common.R;
import com.jalvotec.common.widgets.NoBlueToothView;
import com.jalvotec.common.widgets.NoScioView;
import com.jalvotec.common.widgets.SearchingForScioView;

public class ScioConnectionUtils {

    public static void resetErrorView(final Activity context, final ViewGroup viewGroup) {
        // runOnUiThread runs at once when called on the UI thread and posts otherwise, so callers
        // on any thread can use this.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewGroup != null) {
                    viewGroup.removeAllViews();
                }
            }
        });
    }

    public static void showNoScioError(final Activity context, final ViewGroup viewGroup,
                                       final String preferredScioName, final Class clazz) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewGroup != null) {
                    // This already runs on the UI thread, so the nested reset runs at once and the
                    // group is empty before the new view is added.
                    resetErrorView(context, viewGroup);
                    // An empty preferred name shows the no-device view; otherwise the searching
                    // view shows that name. Both open clazz and clear the group on tap.
                    if (StringUtils.isEmpty(preferredScioName)) {
                        NoScioView noScioView = new NoScioView(context);
                        noScioView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, clazz));
                                resetErrorView(context, viewGroup);
                            }
                        });
                        viewGroup.addView(noScioView);
                    }
                    else {
                        SearchingForScioView searchingForScioView = new SearchingForScioView(context);
                        searchingForScioView.setScioName(preferredScioName);

                        searchingForScioView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, clazz));
                                resetErrorView(context, viewGroup);
                            }
                        });
                        viewGroup.addView(searchingForScioView);
                    }

                }
            }
        });
    }

    public static void showNoLocationPermission(final Activity context, final ViewGroup viewGroup) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewGroup != null) {
                    resetErrorView(context, viewGroup);
                    final SearchingForScioView searchingForScioView = new SearchingForScioView(context);
                    searchingForScioView.setNoLocationPermission();
                    searchingForScioView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            // Opens this app's details page in system settings, where the user can
                            // grant the location permission; the view stays in place afterwards.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                    });
                    viewGroup.addView(searchingForScioView);
                }
            }
        });
    }

    public static void showNoBlueToothError(final Activity context, final ViewGroup viewGroup, final String preferredScioName, final Class clazz) {
        // Overloads pass null for whichever of clazz and runnable they lack; with both null, the
        // tap only clears the view and calls BLEUtils.setBluetooth(true).
        showNoBlueToothError(context, viewGroup, preferredScioName, clazz, null);
    }

    public static void showNoBlueToothError(final Activity context, final ViewGroup viewGroup, final String preferredScioName, final Runnable runnable) {
        showNoBlueToothError(context, viewGroup, preferredScioName, null, runnable);
    }

    public static void showNoBlueToothError(final Activity context, final ViewGroup viewGroup, final String preferredScioName) {
        showNoBlueToothError(context, viewGroup, preferredScioName, null, null);
    }

    public static void showNoBlueToothError(final Activity context, final ViewGroup viewGroup, final String preferredScioName, final  Class clazz, final Runnable runnable) {

        // Not wrapped in runOnUiThread, so it must be called on the UI thread, since it builds and
        // adds views directly.
        if (viewGroup != null) {
            resetErrorView(context, viewGroup);
            NoBlueToothView noBlueToothView = new NoBlueToothView(context);
            View enableBTButton = noBlueToothView.findViewById(R.id.enableBT);
            // The listener goes on the enableBT child, not on the whole view.
            enableBTButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order on tap: clear, show the no-device view if clazz is set, run the
                    // runnable if set, then call BLEUtils.setBluetooth(true).
                    resetErrorView(context, viewGroup);
                    if(clazz != null) {
                        showNoScioError(context, viewGroup, preferredScioName, clazz);
                    }
                    if(runnable != null) {
                        runnable.run();
                    }
                    BLEUtils.setBluetooth(true);
                }
            });

            viewGroup.addView(noBlueToothView);
        }

    }

}
