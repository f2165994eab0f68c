/*
 * Converts between server date strings, Java or Joda dates, and display text. Server strings
 * follow DATE_PATTERN with the offset written as +02:00. The Joda-based methods parse them as
 * given, while the SimpleDateFormat-based ones remove the offset's colon before parsing, and
 * asISODate puts it back after formatting. Parse failures are logged and answered with now or an
 * empty string, except in compareDates, which returns 0, and toDate, which throws.
 */
package com.jalvotec.researcher.utils;

import android.content.Context;

import com.jalvotec.android.common.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtils {

    private final static Logger log = Logger.getLogger(DateUtils.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private final static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

    public static LocalDateTime fromStringToLocalDateTime(Context context, String dateStr) {

        // A null string and a string that fails to parse both yield the current local time, so
        // callers cannot tell either from a real date.
        if (dateStr == null) {
            return LocalDateTime.now();
        } else {

            try {
                org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_PATTERN);
                DateTime date = formatter.parseDateTime(dateStr);
                return new LocalDateTime(date);
            } catch (Exception e) {
                log.e("fromStringToLocalDateTime failed", e);
            }

            return LocalDateTime.now();
        }
    }

    public static String fromServerDateToDisplay(Context context, String dateStr) {

        if (dateStr == null) {
            return "";
        } else {

            try {
                org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_PATTERN);
                DateTime date = formatter.parseDateTime(dateStr);
                return DateTimeFormat.mediumDate().print(date);
            } catch (Exception e) {
                log.e("fromServerDateToDisplay failed", e);
            }

            return "";
        }
    }
    
    public static String fromServerDatetimeToDisplay(Context context, String dateStr) {
        if (dateStr == null) {
            return "";
        } else {
            try {
                org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_PATTERN);
                DateTime date = formatter.parseDateTime(dateStr);
                return DateTimeFormat.mediumDateTime().print(date);
            } catch (Exception e) {
                log.e("fromServerDatetimeToDisplay failed", e);
            }
            return "";
        }
    }

    public static int compareDates(String dateStr1, String dateStr2) {

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
        try {

            // The regex turns a trailing +02:00 into +0200, the form SimpleDateFormat's Z accepts;
            // a string without that suffix is passed on unchanged.
            Date date1 = formatter.parse(dateStr1.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
            Date date2 = formatter.parse(dateStr2.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));

            if (date1.getTime() == date2.getTime()) {
                return 0;
            }
            // Compares epoch milliseconds, so the same instant written with different offsets,
            // e.g. 10:00+02:00 and 08:00+00:00, compares as 0.
            return date1.getTime() < date2.getTime() ? -1 : 1;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException, so an unparseable string compares equal to
        // anything.
        return 0;
    }

    public static String formatDateForDisplay(Context context, DateTime d) {
        return DateTimeFormat.mediumDate().print(d);
    }
    
    public static String formateDateTimeForDisplay(Context context, DateTime d) {
        return DateTimeFormat.mediumDateTime().print(d);
    }

    public static String asISODate(Date d) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        String fix = df.format(d);
        return fixTZToServerFormat(fix);
    }

    /**
     * Inserts a colon before the last two characters unless one is already third from the end;
     * strings shorter than three characters are returned as they are.
     */
    private static String fixTZToServerFormat(String fix) {
        if (fix == null)
            return null;
        else if (fix.length() < 3)
            return fix;

        // ISO Format are different from server and JAVA.
        // Server are +02:00 but java return +0200
        if (fix.charAt(fix.length() - 3) != ':')
            return fix.substring(0, fix.length() - 2) + ":" + fix.substring(fix.length() - 2);
        else
            return fix;
    }

    public static String asISODate(Long d) {
        // A null Long returns null instead of failing on unboxing.
        if (d == null)
            return null;

        return asISODate(new Date(d));
    }

    public static String getFormatedDate(Context context, Date date) {
        return getFormatedDate(context, date, "MM.dd.yyyy HH:mm:ss");
    }

    public static String getFormatedDate(Context context, Date date, String dateFormat) {
        if (date == null) {
            // A null date gives four spaces, so this never returns null.
            return "    ";
        }
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return df.format(date);

    }

    public static String getNow() {
        return DateUtils.asISODate(new Date());
    }

    public static Date toDate(String dateStr) {
        if (dateStr == null)
            return null;

        // The literal text null is treated as a missing value and yields null instead of a parse
        // exception.
        if ("null".equals(dateStr)) {
            return null;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
        try {
            // SimpleDateFormat's Z reads +0200, not the server's +02:00, so the zone's colon is
            // taken out before parsing.
            return formatter.parse(dateStr.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
        } catch (ParseException e) {
            // Unlike the other parsers here, a bad string is not swallowed: the RuntimeException
            // carries the input text.
            throw new RuntimeException("failed to parse: " + dateStr, e);
        }
    }

}
