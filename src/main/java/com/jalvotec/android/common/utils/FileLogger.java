/*
 * Appends timestamped, tab-separated lines to a per-day text file in a SCiO directory on external
 * storage. The constructor fixes the file name from the tag and the current yyyyMMdd date and
 * creates the directory and empty file if absent; each log call then opens the file in append
 * mode, writes one line plus any stack trace, and closes it.
 */
package com.jalvotec.android.common.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FILE_DATE_TIME_FORMAT = "yyyyMMdd";
    private File logFile;
    private String route;

    public FileLogger(String tag) {
        // The date is taken once, so an instance used past midnight keeps writing to the earlier
        // day's file; tag "net" gives log_net_<yyyyMMdd>.txt.
        String date = new SimpleDateFormat(FILE_DATE_TIME_FORMAT).format(new Date());
        if (tag != null)
            this.route = "log_" + tag + "_" + date + ".txt";
        else
            this.route = "log_" + date + ".txt";

        this.logFile = new File(Environment.getExternalStorageDirectory() + File.separator + "SCiO" + File.separator + route);
        if (!this.logFile.exists()) {
            try {
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "SCiO" + File.separator);
                if (!dir.exists())
                    dir.mkdirs();
                this.logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void log(Level level, String tag, String message) {
        this.log(level, tag, message, null);

    }

    public void log(Level level, String tag, String message, Throwable error) {
        try {
            String now = new SimpleDateFormat(LOG_DATE_TIME_FORMAT).format(new Date());
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(this.logFile, true)));
            printWriter.println(now + "\t" + level.name() + "\t" + tag + "\t" + message);
            if (error != null)
                error.printStackTrace(printWriter);
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public enum Level {
        DEBUG, INFO, WARNING, ERROR
    }
}
