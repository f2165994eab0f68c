// Stand-in for timber-loggly's LogglyTree (com.github.tony19:timber-loggly), the Timber tree that
// sends log lines to the Loggly log service. That library is not served by any registry. This
// stand-in keeps the log on the device (android.util.Log) and sends nothing anywhere; the token is
// ignored.
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {

    public LogglyTree(String token) {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag == null ? "LogglyTree" : tag, message);
    }
}
