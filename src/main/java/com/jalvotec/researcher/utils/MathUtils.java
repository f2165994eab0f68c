/*
 * Numeric helpers for spectrum processing, plus unit and string conversions. The spectrum
 * pipelines chain the basic steps: conversion to doubles, a moving average over a window, a
 * natural log, a five-point derivative, and mean-centering or SNV scaling (subtract the mean,
 * divide by the standard deviation). process and fullCesProcess apply these steps in different
 * orders, so their outputs are not interchangeable. Most array methods return new arrays and do
 * not change their input.
 */
package com.jalvotec.researcher.utils;

import com.jalvotec.android.common.utils.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class MathUtils {

    private static final Logger logger = Logger.getLogger(MathUtils.class).setLogLevel(Logger.LOG_LEVEL_DEBUG);

    /**
     * Each Float is unboxed and widened to double, so a null element throws NullPointerException.
     * The log lines have no effect on the result.
     */
    public static double[] toDouble(Float[] floatArr) {
        double res[] = new double[floatArr.length];

        for (int i = 0; i < floatArr.length; i++) {
            res[i] = floatArr[i];

            if (Double.isInfinite(res[i])) {
                logger.d("toDouble: Infinite value in spectrum! before: " + floatArr[i] + ", to double -> " + floatArr[i].doubleValue());
            } else if (res[0] == 0) {
                logger.d("toDouble: result is 0! before: " + floatArr[i] + ", to double -> " + floatArr[i].doubleValue());
            } else if (floatArr[i] == 0) {
                logger.d("toDouble: spectrum contains 0! before: " + floatArr[i] + ", to double -> " + floatArr[i].doubleValue());
            }
        }
        return res;
    }

    public static double ln(double x) {
        return (Math.log(x));
    }

    public static double[] avgWindow(double[] doubleArr, int window) {
        // The output is window elements shorter than the input. For example, with 5 inputs and
        // window 2, res[0] = (a1+a2)/2, res[1] = (a2+a3)/2 and res[2] = (a3+a4)/2. A window larger
        // than the input length fails when the array is allocated.
        double res[] = new double[doubleArr.length - window];

        double sum = 0;
        for (int i = 0; i < doubleArr.length; i++) {
            sum += doubleArr[i];

            double avg;
            // The running sum adds a[i] first and then drops a[i-window], so each stored average
            // covers a[i-window+1] through a[i].
            if (i >= window) {
                sum -= doubleArr[i - window];
                avg = sum / window;
                res[i - window] = avg;
                if (Double.isInfinite(res[i - window])) {
                    logger.d("avgWindow: Infinite value in spectrum!");
                }

            }
        }

        return res;
    }

    /**
     * Zero gives negative infinity and negative values give NaN, as with Math.log.
     */
    public static double[] ln(double[] doubleArr) {
        double res[] = new double[doubleArr.length];

        for (int i = 0; i < doubleArr.length; i++) {
            res[i] = ln(doubleArr[i]);
            if (Double.isInfinite(res[i])) {
                logger.d("ln: Infinite value in spectrum! i = " + i + ", before: " + doubleArr[i] + ", log = " + ln(doubleArr[i]));

            }
        }

        return res;
    }

    public static double[] ln(float[] floatArr) {
        double res[] = new double[floatArr.length];

        for (int i = 0; i < floatArr.length; i++) {
            res[i] = ln(floatArr[i]);
        }

        return res;
    }

    public static double avg(double[] doubleArr) {
        double avg = 0;
        for (int i = 0; i < doubleArr.length; i++) {
            avg += doubleArr[i];
        }
        // An empty array gives 0/0, which is NaN.
        avg /= doubleArr.length;

        return avg;
    }

    public static double stdDev(double[] doubleArr, double avg) {
        double stdDev = 0;
        for (int i = 0; i < doubleArr.length; i++) {
            stdDev += Math.pow((doubleArr[i] - avg), 2);
        }
        // Divides by n, not n-1, so this is the population standard deviation.
        stdDev /= doubleArr.length;
        stdDev = Math.sqrt(stdDev);

        return stdDev;
    }

    public static double[] snv(double[] doubleArr) {
        double avg = avg(doubleArr);
        double stdDev = stdDev(doubleArr, avg);

        return snv(doubleArr, avg, stdDev);
    }

    public static double[] snv(double[] doubleArr, double avg, double stdDev) {
        double res[] = new double[doubleArr.length];

        for (int i = 0; i < doubleArr.length; i++) {
            // A constant input has a standard deviation of 0, which turns each entry into NaN
            // (0/0).
            res[i] = (doubleArr[i] - avg) / stdDev;
        }

        return res;
    }

    /**
     * Five-point central difference derivative.
     *
     * @param doubleArr input values
     * @param b         true to return only the inner values, false to pad the ends with zeros
     * @return the derivative
     */
    public static double[] derivative(double[] doubleArr, boolean b) {
        // The value at each point is (a[i-2] - 8a[i-1] + 8a[i+1] - a[i+2]) / 12. For example,
        // [0,1,2,3,4] at i=2 gives (0 - 8 + 24 - 4)/12 = 1. Input must have at least 4 elements.
        double res[] = new double[doubleArr.length - 4];

        double i2, i1, d0, d1, d2;
        for (int i = 2; i < doubleArr.length - 2; i++) {
            i2 = 1.0 * doubleArr[i - 2];
            i1 = 8.0 * (-1.0 * doubleArr[i - 1]);
            d0 = 0.0 * doubleArr[i];
            d1 = 8.0 * doubleArr[i + 1];
            d2 = -1.0 * doubleArr[i + 2];
            res[i - 2] = ((i2 + i1 + d0 + d1 + d2) / 12.0);
        }

        if (b) {
            return res;
        } else {
            // The padded form keeps the input length: two zeros at each end and the inner
            // derivatives at positions 2 to n-3.
            double result[] = new double[doubleArr.length];
            result[result.length - 1] = 0;
            result[result.length - 2] = 0;
            result[1] = 0;
            result[0] = 0;
            for (int i = 0; i < res.length; i++) {
                result[i + 2] = res[i];
            }
            return result;
        }

    }

    public static double[] raw(Float[] floatArr) {
        return MathUtils.toDouble(floatArr);
    }

    public static double[] normalized(double[] doubleArr) {
        return MathUtils.snv(doubleArr);
    }

    public static double[] process(double[] doubleArr) {
        // Order: log, then a 35-point moving average, then the derivative, then subtracting the
        // mean so the result averages to zero. The output is 39 points shorter than the input.
        double[] res = derivative(avgWindow(ln(doubleArr), 35), true);

        double avg = avg(res);

        for (int i = 0; i < res.length; i++) {
            double before = res[i];
            res[i] -= avg;

            if (Double.isInfinite(res[i])) {
                logger.d("Infinite value in spectrum! i = " + i + ", before: " + before + ", avg to reduce = " + avg);
            }
        }

        return res;
    }

    public static double[] fullCesProcess(Float[] rawSpectrumArr) {
        // Unlike process, the moving average comes before the log, and the result is SNV-scaled
        // rather than only mean-centered. The output is also 39 points shorter than the input.
        return snv(derivative(ln(avgWindow(toDouble(rawSpectrumArr), 35)), true));
    }

    public static double getCalc(String from, String to) {
        if ("oz".equalsIgnoreCase((from)) && ("g".equalsIgnoreCase(to))) {
            // Grams per ounce. Any other pair, including g to oz, returns 1.
            return 28.349523125;
        } else {
            return 1;
        }
    }

    public static long round(double value) {
        return Math.round(value);
    }

    /**
     * Double.parseDouble throws NumberFormatException for text it cannot parse.
     */
    public static long round(String value) {
        return round(Double.parseDouble(value));
    }

    /**
     * Whitespace-only strings are not treated as NaN; only null, empty or "NaN" in any case are.
     */
    public static boolean isNaN(String value) {
        if (value == null) {
            return true;
        } else if ("NaN".equalsIgnoreCase(value)) {
            return true;
        } else if ("".equals(value)) {
            return true;
        }

        return false;
    }

    public static double toDouble(String value) {
        // "N/A" in any case gives 0. Other text goes to Double.parseDouble, which throws on null
        // or unparseable input.
        if ("N/A".equalsIgnoreCase(value)) {
            return 0;
        } else {
            return Double.parseDouble(value);
        }
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // BigDecimal takes the exact binary value of the double, so a value stored just below a
        // half, such as 1.005, rounds down to 1.0.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static String toNumber(String input) {
        if (input == null) {
            return null;
        }

        // Only one leading zero is removed: "007" becomes "07" and " 0.5 " becomes ".5".
        String trimmed = input.trim();

        //
        // remove a leading zero
        //
        input = trimmed.replaceAll("^0", "");

        //
        // input string can be just '0'
        //
        if (input.equals("") && !trimmed.equals("")) {
            // A lone "0" would become empty after stripping, so it is returned as "0". Blank input
            // returns "".
            return "0";
        } else {
            return input;
        }
    }

    public static boolean isNumeric(String input) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        // The default-locale format parses as far as it can. The input counts as numeric only if
        // the whole string was used, so "12abc" is false and an empty string is true.
        formatter.parse(input, pos);
        return input.length() == pos.getIndex();
    }

    public static double toFahrenheit(double value) {
        // For example, 100 gives 212 and 0 gives 32.
        return (value * 9 / 5) + 32;
    }


}
