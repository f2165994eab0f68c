/*
 * Returns null for any context, so callers get no analytics provider.
 */
package com.jalvotec.researcher.analytics;

import android.content.Context;

public class AnalyticsFactory {

    public static IAnalyticsProvider getProvider(Context applicationContext) {

        return null;
    }

}
