/*
 * Defines what an analytics backend must handle: setup with a context, activity resume and pause,
 * tagging events with or without a numeric code, and location updates.
 */
package com.jalvotec.researcher.analytics;

import android.content.Context;
import android.location.Location;

import com.jalvotec.researcher.activities.BaseActivity;

public interface IAnalyticsProvider {
    void integrate(Context context);

    void onResume(BaseActivity baseActivity, IAnalyticsScreen contextHolder);

    void onPause(BaseActivity baseActivity);

    void tagEvent(Context context, BaseAnalyticsEvent event, int eventCode);

    void tagEvent(Context context, BaseAnalyticsEvent event);

    void setLocation(Location location);

}
