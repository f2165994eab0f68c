/*
 * Wraps Android logcat with per-instance level filtering and an optional mirror to a FileLogger
 * file. Factories build a Logger from a tag, a class simple name or an object's class, plus an
 * optional route that names the log file; the constructor truncates the tag, applies the default
 * level through setLogLevel and creates the FileLogger at once. Each level method compares
 * LOG_LEVEL with its threshold, writes to the file only when USE_FILE_LOGGER is set, then calls
 * the matching Log method.
 */
package com.jalvotec.android.common.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class Logger {
    /**
     * Levels compare numerically as LOG_LEVEL >= threshold, so INFO (2) sits below DEBUG (3)
     * despite declaration order; a logger at 3 prints d, i, w and e but not v.
     */
    public static final int LOG_LEVEL_DISABLED = -1;
    public static final int LOG_LEVEL_ERROR = 0;
    public static final int LOG_LEVEL_WARNING = 1;
    public static final int LOG_LEVEL_DEBUG = 3;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_VERBOSE = 4;

    private static final int DEFAULT_LEVEL = LOG_LEVEL_VERBOSE;
    private static final boolean MASTER_FORCE_LOG = false;
    /**
     * Public and mutable, so callers can bypass setLogLevel; DISABLED (-1) suppresses even e().
     */
    public int LOG_LEVEL = DEFAULT_LEVEL;
    private boolean FORCE_LOG_ENABLED = false;
    private boolean USE_FILE_LOGGER = false;
    private FileLogger fileLogger;

    private String tag = "unknown";

    private Logger() {}

    private Logger(String route, String tag) {
        // Tags over 20 characters keep only their first 20, e.g. a 26-character class name loses
        // its last 6.
        if (tag.length() > 20) {
            tag = tag.substring(0, 20);
        }
        this.tag = tag;

        setLogLevel(DEFAULT_LEVEL);
        // Created eagerly, so each Logger touches external storage at construction even while file
        // logging stays off; a null route gives the name log_<date>.txt.
        this.fileLogger = new FileLogger(route);
    }

    public static Logger getLogger(String tag) {
        return new Logger(null, tag);
    }

    public static Logger getLogger(String tag, String route) {
        return new Logger(route, tag);
    }


    public static Logger getLogger(Class<?> c) {
        return getLogger(c.getSimpleName());
    }


    public static Logger getLogger(Class<?> c, String route) {
        return getLogger(c.getSimpleName(), route);
    }


    public static Logger getLogger(Object o, String route) {
        return getLogger(o.getClass(), route);
    }

    public Logger setEnableForceLog(boolean value) {
        // forced logging needs the master switch on as well as the value
        FORCE_LOG_ENABLED = MASTER_FORCE_LOG && value;
        // USE_FILE_LOGGER is never cleared here, so a later call with false leaves file mirroring
        // on.
        if (FORCE_LOG_ENABLED) {
            USE_FILE_LOGGER = true;
        }
        return this;
    }

    /**
     * File logging is enabled only with the master switch on and a DEBUG or higher level. The stored level
     * always ends as DEBUG, so v() output is dropped and d() and above pass.
     */
    public Logger setLogLevel(int logLevel) {
        if (logLevel >= LOG_LEVEL_DEBUG) { // DEBUG
            setEnableForceLog(true);
        } else {
            setEnableForceLog(false);
        }

        this.LOG_LEVEL = LOG_LEVEL_DEBUG;
        return this;
    }

    public void v(String msg) {
        v(msg, null);
    }

    public void v(String msg, Throwable e) {
        if (LOG_LEVEL >= LOG_LEVEL_VERBOSE) {
            if (e == null)
                Log.v(tag, msg);
            else
                Log.v(tag, msg, e);
        }

    }

    public void d(String msg) {
        d(msg, (Throwable) null);
    }

    public void d(String msg, Throwable e) {
        if (LOG_LEVEL >= LOG_LEVEL_DEBUG) {
            if (USE_FILE_LOGGER)
                fileLogger.log(FileLogger.Level.DEBUG, tag, msg, e);
            if (e == null)
                Log.d(tag, msg);
            else
                Log.d(tag, msg, e);
        }

    }

    /**
     * Splits long messages into numbered 1600-character pieces; a 3500-character message logs a
     * header, then pieces 1 and 2 of 1600 characters and piece 3 of 300.
     */
    public void dl(String msg) {
        if (msg.length() <= 1600) {
            d(msg);
            return;
        }
        d("--log message as parts--");
        int i = 1;
        while (msg.length() > 1600) {
            d(i + ": " + msg.substring(0, 1600));
            msg = msg.substring(1600);
            i++;
        }

        d(i + ": " + msg);
    }

    public void i(String msg) {
        i(msg, null);
    }

    public void i(String msg, Throwable error) {
        if (LOG_LEVEL >= LOG_LEVEL_INFO) {
            if (USE_FILE_LOGGER)
                fileLogger.log(FileLogger.Level.INFO, tag, msg, error);
            if (error == null)
                Log.i(tag, msg);
            else
                Log.i(tag, msg, error);
        }

    }

    public void w(String msg) {
        w(msg, null);
    }

    public void w(String msg, Throwable e) {
        if (LOG_LEVEL >= LOG_LEVEL_WARNING) {
            if (USE_FILE_LOGGER)
                fileLogger.log(FileLogger.Level.WARNING, tag, msg, e);
            if (e == null)
                Log.w(tag, msg);
            else {
                toBugSense("warning", msg, e);
                Log.w(tag, msg, e);
            }
        }

    }

    public void e(String msg) {
        e(msg, null);
    }

    public void e(String msg, Throwable e) {
        if (LOG_LEVEL >= LOG_LEVEL_ERROR) {
            if (USE_FILE_LOGGER)
                fileLogger.log(FileLogger.Level.ERROR, tag, msg, e);
            if (e == null)
                Log.e(tag, msg);
            else {
                Log.e(tag, msg, e);
                toBugSense("error", msg, e);
            }
        }

    }

    private void toBugSense(String tag, String msg, Throwable e) {
    }

    public String getTag() {
        return tag;
    }

    /**
     * Dumps an intent's action, type, categories, data and each extra as one debug message; a null
     * intent logs just "intent: ". Unlike d(String, Throwable), it writes to logcat before the
     * file.
     */
    public void d(final String title, final Intent intent) {
        if (LOG_LEVEL < LOG_LEVEL_DEBUG) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        if (intent != null) {
            sb.append(title).append(":\n");
            sb.append("Action: ").append(intent.getAction()).append('\n');
            sb.append("Type: ").append(intent.getType()).append('\n');
            if (intent.getCategories() != null) {
                sb.append("Categories: ").append(Arrays.toString(intent.getCategories().toArray())).append('\n');
            }
            sb.append("Data Uri: ").append(intent.getDataString()).append('\n');
            if (intent.getExtras() != null) {
                Bundle itBundle = intent.getExtras();
                for (String key : itBundle.keySet()) {
                    // Bundle.get returns each extra as an Object, so values print through their
                    // toString.
                    sb.append(key).append(": ").append(itBundle.get(key)).append('\n');
                }
            } else {
                sb.append("no extras");
            }
        }

        String msg = "intent: " + sb.toString();
        Log.d(tag, msg);
        if (USE_FILE_LOGGER) {
            fileLogger.log(FileLogger.Level.DEBUG, tag, msg);
        }
    }

    public boolean isDebug() {
        return isLog(LOG_LEVEL_DEBUG);
    }

    /**
     * True when messages at the given level would pass the same threshold test the level methods
     * use.
     */
    public boolean isLog(int level) {
        return LOG_LEVEL >= level;
    }
}
