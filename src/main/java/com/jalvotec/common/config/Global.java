/*
 * Holds compile-time constants: the server name, whether to switch servers on timeout, the cloud
 * platform name, a log level equal to Android's debug level, and a debug flag.
 */
package com.jalvotec.common.config;

import android.util.Log;

@SuppressWarnings("ALL")
public class Global {

    public static final String  SERVER                    = "production";
    public static final boolean IS_SWITCH_SERVER_ON_TIMEOUT = false;
    public static final String  CLOUD_PLATFORM            = "Default";
    public static final int     LOG_LEVEL                 = Log.DEBUG;    
	public static final boolean DEBUG = true;
}
