/*
 * Measures named operations by wall-clock time when Config.LOG_PERFORMANCE is on: start records a
 * timestamp under the op name, mark logs elapsed time without clearing it, and end logs and
 * removes it. Durations over TOO_LONG_OPERATION_TIME go to the error log.
 */
package com.jalvotec.android.common.utils;

import com.jalvotec.android.config.Config;

import java.util.HashMap;

public class Performance {

    private static Logger log;
    private static HashMap<String, Long> timing;
    private static final long TOO_LONG_OPERATION_TIME = 5000;

    static {
        if (Config.LOG_PERFORMANCE) {
            log = Logger.getLogger(Performance.class);
            timing = new HashMap<>();
        }
    }

    public static void start(String op, String detail) {
        if (!Config.LOG_PERFORMANCE) return;
        // Starting an op again overwrites its earlier timestamp.
        timing.put(op, System.currentTimeMillis());
        log("start " + op + " " + (detail == null ? "" : detail), 0);

    }

    public static void mark(String op) {
        mark(op, "");
    }

    public static void mark(String op, String detail) {
        if (!Config.LOG_PERFORMANCE) return;

        Long start = timing.get(op);
        if (start != null) {
            long time = System.currentTimeMillis() - start;
            // Strictly greater: 5000 ms logs as debug, 5001 ms as error.
            if (time > TOO_LONG_OPERATION_TIME) {
                Performance.loge("mark " + op + " " + detail, time);
            } else {
                Performance.log("mark " + op + " " + detail, time);
            }
        } else {
            Performance.log("mark " + op + " " + detail + " failed - not started", 0);
        }
    }

    public static void end(String op) {
        if (!Config.LOG_PERFORMANCE) return;

        // Removing here means a second end for the same op reports "not started".
        Long start = timing.remove(op);
        if (start != null) {
            long time = System.currentTimeMillis() - start;
            if (time > TOO_LONG_OPERATION_TIME) {
                Performance.loge("end " + op, time);
            } else {
                Performance.log("end " + op, time);
            }
        } else {
            Performance.log("end " + op + ", failed - not started", 0);
        }
    }


    public static void log(String op, long time) {
        if (!Config.LOG_PERFORMANCE) return;

        log.d(op + ": " + time);
    }

    public static void loge(String op, long time) {
        if (!Config.LOG_PERFORMANCE) return;

        log.e(op + ": " + time);
    }
}
