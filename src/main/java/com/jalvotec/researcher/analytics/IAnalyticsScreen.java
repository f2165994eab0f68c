/*
 * Lets a screen supply the name that analytics reports it under.
 */
package com.jalvotec.researcher.analytics;

public interface IAnalyticsScreen {
    String getAnalyticsScreenName();
}
