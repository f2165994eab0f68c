/*
 * Converts between the server's ISO-style timestamp text and Java or Joda date types, and formats
 * dates for display. Server strings are parsed with Joda using DATE_PATTERN. Outgoing strings are
 * built with SimpleDateFormat and then given a colon in the zone offset to match. Parse failures
 * are logged and mapped to a fallback value, except in toDate, which throws.
 */
package com.jalvotec.common.utils;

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

    /**
     * With Joda, ZZ reads and writes the offset with a colon (+02:00); SimpleDateFormat writes
     * +0200 for the same letters, hence fixTZToServerFormat and the regex in toDate.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";
    private static final Logger log = Logger.getLogger(DateUtils.class);


    /**
     * Both a null input and a parse failure return the current local time.
     */
    public static LocalDateTime fromStringToLocalDateTime(String dateFromServer) {
        if(dateFromServer == null){
            return LocalDateTime.now();
        }
        try {
            DateTime dt = DateTimeFormat.forPattern(DATE_PATTERN).parseDateTime(dateFromServer);
            // Keeps only the date and time fields of the parsed DateTime, dropping its zone.
            return new LocalDateTime(dt);
        } catch (Exception e) {
            log.e("fromStringToLocalDateTime failed", e);
        }
        return LocalDateTime.now();
    }
    
    public static String fromServerDateToDisplay(Context context, String serverDate) {
		if (serverDate == null) {
			return "";
		}
		try {
			DateTime dt = DateTimeFormat.forPattern(DATE_PATTERN).parseDateTime(serverDate);
			String dateStr = formatDateForDisplay(context, dt);
			return dateStr;
		} catch (Exception e) {
            log.e("fromServerDateToDisplay failed", e);
		}
		return "";
	}
    
    public static String fromServerDatetimeToDisplay(Context context, String serverDate) {
        if(serverDate == null){
            return "";
        }
        try{
            DateTime dt = DateTimeFormat.forPattern(DATE_PATTERN).parseDateTime(serverDate);
            String dateStr = formateDateTimeForDisplay(context, dt);
            return dateStr;
        } catch (Exception e){
            log.e("fromServerDatetimeToDisplay failed", e);
        }
        return "";
    }
    
    public static String formatDateForDisplay(Context context, DateTime dt) {
        // Context is not used; the medium date style of the default locale is applied.
        return DateTimeFormat.mediumDate().print(dt);
    }
    
    @SuppressWarnings("WeakerAccess")
	public static String formateDateTimeForDisplay(Context context, DateTime dt) {
        return DateTimeFormat.mediumDateTime().print(dt);
    }

    public static String asISODate(Date date) {
        // Locale.US fixes the digits and symbols of the output regardless of the device locale.
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        String formated = df.format(date);
        formated = fixTZToServerFormat(formated);
        return formated;
    }

    // Inserts a colon into the trailing timezone offset (+0200 -> +02:00)
    private static String fixTZToServerFormat(String formated) {
        if (formated == null) {
            return null;
        }

        if(formated.length()<3) return formated;

        // Only inserts the colon when the third-to-last character is not one already, so a string
        // already in +02:00 form passes unchanged.
        if (formated.charAt(formated.length() - 3) != ':') {
            String s = formated.substring(0,formated.length()-2) + ":" + formated.substring(formated.length()-2);
            return s;
        }
        return formated;

    }

    public static String asISODate(Long mills) {
        if (mills == null) {
            return null;
        }
        return asISODate(new Date(mills));
    }
    
    public static String getFormatedDate(Context context, Date d) {
         return getFormatedDate(context, d, "MM.dd.yyyy HH:mm:ss");
    }
    
    public static String getFormatedDate(Context context, Date d, String format) {
    	if (d == null) {
            // A null date yields four spaces instead of a date string.
            return "    ";
        }
    	SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
    	return dateFormat.format(d);
   }

    public static String getNow() {
        return asISODate(new Date());
    }

    public static Date toDate(String isoDate) {
    	 if (isoDate == null) {
    		 return null;
    	 }
    	 // The literal text null is treated the same as a null reference.
    	 if  ("null".equals(isoDate)) {
    		 return null;
    	 }
    	
        // Unlike asISODate, this formatter uses the default locale.
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN);
        try {
            // SimpleDateFormat's Z reads +0200, not the server's +02:00, so the zone's colon is
            // taken out before parsing. A parse failure is rethrown unchecked, unlike the other
            // parsers here, which fall back.
            return df.parse(isoDate.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
        } catch (ParseException e) {
        	throw new RuntimeException("failed to parse: " + isoDate, e);
        }
    }


}
