/*
 * Holds the app id, secret and scopes as public constants, the same values ServerAPI keeps
 * privately.
 */
package com.jalvotec.researcher.serverapi;

public class ServerApiConfig {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_SECRET =
            "YOUR_APP_SECRET";

    public static final String SCOPES = "collection+user_profile+change_pass+sdk+user_device+mobile_info";
}
