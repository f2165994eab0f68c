/*
 * Shows a help screen whose link opens the online help page in a browser. It also compares the
 * state of the GPS and network location providers when the screen opens with their state when it
 * closes. onCreate stores the opening states, and onDestroy reads the closing states and fills one
 * analytics event with both sets and the Android version.
 */
package com.jalvotec.researcher.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;

public class ScioNotListedActivity extends BaseScioAwareActivity {
  private String initialNetworkState ;
  private String initialGpsState;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scio_not_listed);
    // Both default to OFF. A provider check that throws is ignored and leaves the value OFF.
    initialNetworkState = "OFF";
    initialGpsState = "OFF";
    handleOnlineHelpText();
    //Analytics part
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    try {
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        initialGpsState = "ON";
      }
    } catch (Exception ex){}
    try {
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        initialNetworkState = "ON";
      }
    } catch (Exception ex){}


  }

  @Override
  protected void onDestroy() {
    // The version is written as "SDK_INT, RELEASE", for example "30, 11". Closing states use the
    // same OFF default and ignore exceptions in the same way.
    BaseAnalyticsEvent event = new BaseAnalyticsEvent("My SCiO not listed");
    event.setValue("android_version", Build.VERSION.SDK_INT + ", " + Build.VERSION.RELEASE);
    event.setValue("initial_gps_state", initialGpsState);
    event.setValue("initial_network_state", initialNetworkState);
    String finalGpsState = "OFF";
    String finalNetworkState = "OFF";
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    try {
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        finalGpsState = "ON";
      }
    }catch (Exception ex){}

    try {
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        finalNetworkState = "ON";
      }
    }catch (Exception ex){}
    event.setValue("final_gps_state", finalGpsState);
    event.setValue("final_network_state", finalNetworkState);
    super.onDestroy();
  }

  /**
   * Shows the link text in blue. Tapping it opens the online_help_link string with ACTION_VIEW,
   * which the system hands to a browser.
   */
  private void handleOnlineHelpText() {
    LinkableTextView linkableTextView = (LinkableTextView) viewById(R.id.txtLinkToInfo);
    linkableTextView.setActionText(getString(R.string.scio_not_listed_try_help_link), getResources().getColor(R.color.blue), new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.online_help_link)));
        startActivity(browserIntent);
      }
    });
  }
}
