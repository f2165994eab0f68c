/*
 * Numeric helpers, mostly for spectra held as double arrays: unboxing, natural log, moving
 * average, a five-point derivative, mean, standard deviation and SNV scaling. process and
 * fullCesProcess chain these in fixed orders. Small unit, rounding and string-to-number helpers
 * sit alongside. Each array method returns a new array except process, which overwrites the array
 * its derivative step returns. Infinite values are only logged where checked, never removed.
 */
package com.jalvotec.common.utils;

import com.jalvotec.android.common.utils.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParsePosition;

@SuppressWarnings("ConstantConditions")
public class MathUtils {

    private static final Logger logger = Logger.getLogger(MathUtils.class);

    public static double[] toDouble(Float[] spectrum) {
        double[] res = new double[spectrum.length];
        for (int i = 0; i < spectrum.length; i++) {

            // Unboxing throws NullPointerException on a null element.
            res[i] = spectrum[i];

            if(Double.isInfinite(res[i])){
                logger.d("toDouble: Infinite value in spectrum! before: " + spectrum[i] + ", to double -> " + spectrum[i].doubleValue());
            }
            else if(res[0] == 0) {
                logger.d("toDouble: result is 0! before: " + spectrum[i] + ", to double -> " + spectrum[i].doubleValue());
            }
            else if(spectrum[i] == 0) {
                logger.d("toDouble: spectrum contains 0! before: " + spectrum[i] + ", to double -> " + spectrum[i].doubleValue());
            }
        }

        return res;
    }



    public static double ln(double v) {
        return Math.log(v);
    }


    public static double[] avgWindow(double[] spectrum, int windowSize) {
        // The output has windowSize fewer values than the input, e.g. 5 values with window 2 give
        // 3; a window wider than the input makes the array size negative and throws.
        double[] res = new double[spectrum.length - windowSize];
        double sum = 0.0;
        for (int i = 0; i < spectrum.length; i++) {
            sum+=spectrum[i];
            if (i>=windowSize) {
                // Averages the windowSize values after i-windowSize up to i. E.g. size 2 on
                // [1,2,3] gives (2+3)/2 = 2.5.
                sum -= spectrum[i-windowSize];
                double avg = sum/(double)windowSize;

                int index = i - windowSize;
                res[index] = avg;

                if(Double.isInfinite(res[index])){
                    logger.d("avgWindow: Infinite value in spectrum!");
                }
            }
        }
        return res;
    }


    
    public static double[] ln(double[] spectrum) {
        double[] res = new double[spectrum.length];
        for (int i = 0; i < spectrum.length; i++) {
            res[i] = ln(spectrum[i]);
            // ln of 0 gives negative infinity and is logged; a negative input gives NaN, which
            // isInfinite does not catch.
            if(Double.isInfinite(res[i])){
                logger.d("ln: Infinite value in spectrum! i = " + i + ", before: " + spectrum[i] + ", log = " + ln(spectrum[i]));
            }

        }
        return res;
    }

    public static double[] ln(float[] spectrum) {
        double[] res = new double[spectrum.length];
        for (int i = 0; i < spectrum.length; i++) {
            res[i] = ln(spectrum[i]);
        }
        return res;
    }
    
    public static double avg(double[] spectrum) {
        double sum = 0.0;
        for (int i = 0; i < spectrum.length; i++) {
            sum+=spectrum[i];
        }
        // An empty array gives 0/0, which is NaN.
        return sum/spectrum.length;
    }
    
    public static double stdDev(double[] spectrum, double avg) {
        double s = 0.0;
        for (int i = 0; i < spectrum.length; i++) {
            s+=Math.pow(spectrum[i]-avg, 2.0);
        }
        // Divides by n, not n-1: the population standard deviation.
        s=s/(double)spectrum.length;
        s = Math.sqrt(s);
        return s;
    }
    
    public static double[] snv(double[] spectrum, double avg, double stdDev) {
        double[] res = new double[spectrum.length];
        for (int i = 0; i < spectrum.length; i++) {
            res[i] = (spectrum[i]-avg)/stdDev;
        }
        return res;
    }
    
    /**
     * Centers on the mean and scales by the standard deviation, e.g. [1,3]: mean 2, deviation 1,
     * result [-1,1]; a flat spectrum has deviation 0 and yields NaN.
     */
    public static double[] snv(double[] spectrum) {
        double avg = avg(spectrum);
        return snv(spectrum,
                    avg,
                    stdDev(spectrum, avg));
    }

    // Five-point central difference; without removeZeros the result is padded with two zeros on each side
    public static double[] derivative(double[] samples, boolean removeZeros) {

        // Four samples are lost at the ends, and fewer than four inputs throw on the negative
        // size. Example: samples 0,1,2,3,4 at i=2 give (0-8+24-4)/12 = 1, the slope.
        double[] res = new double[samples.length - 4];
        for (int i = 2; i < samples.length -2; i++) {
            double sf = ((((1.0 * samples[i - 2]) -
                    (8.0 * samples[i - 1]) +
                    (0.0 * samples[i]) +
                    (8.0 * samples[i + 1]) +
                    (-1.0 * samples[i + 2]
                    ))));
            sf = sf / 12.0;

            res[i-2]  = sf;
        }
        if (removeZeros) {
            return res;
        }
        double[] ver = new double[samples.length];
        ver[ver.length-1] = 0;
        ver[ver.length-2] = 0;
        ver[1] = 0;
        ver[0] = 0;
        
        // Shifts by two so ver[i] lines up with samples[i]; the four edge slots stay zero.
        for (int i = 0; i < res.length; i++) {
            ver[i+2] = res[i];
        }
        
        return ver;
        
    }

    public static double[] raw(Float[] wave) {
        return toDouble(wave);
    }

    public static double[] normalized(double[] wave) {
        return snv(wave);
    }

    public static double[] process(double[] wave) {
        // An input of n values comes out with n-39: 35 lost to the window, 4 to the derivative.
        wave = ln(wave);
        wave = avgWindow(wave, 35);
        wave = derivative(wave, true);
        double avg = avg(wave);
        for (int i = 0; i < wave.length; i++) {
            double before = wave[i];
            wave[i] = wave[i] - avg;

            if(Double.isInfinite(wave[i])){
                logger.d("Infinite value in spectrum! i = " + i + ", before: " + before + ", avg to reduce = " + avg);
            }
        }

        return wave;
    }

    public static double[] fullCesProcess(Float[] wavelengths) {
        double[] wave = toDouble(wavelengths);
        // Averages before taking the log, the reverse of process, and ends with SNV instead of
        // mean subtraction; length also shrinks by 39.
        wave = avgWindow(wave, 35);
        wave = ln(wave);
        wave = derivative(wave, true);
        wave = snv(wave);
        return wave;
    }

    public static double getCalc(String from, String to) {

        // Only ounces to grams has a factor; every other pair, including grams to ounces, returns
        // 1.0.
        if("oz".equalsIgnoreCase(from) && "g".equalsIgnoreCase(to)){
            return 28.349523125;
        } else {
            return 1.0;
        }
    }
    
    ///// Utils...
    public static long round(double d) {
        return Math.round(d);
    }
    
    public static long round(String d) {
        return round(Double.parseDouble(d));
    }
    
    public static boolean isNaN(String v) {
        // Null, NaN in any case, or the empty string count as NaN; whitespace-only text does not.
        if (v == null) {
            return true;
        }
        
        if ("NaN".equalsIgnoreCase(v)) {
            return true;
        }
        if ("".equals(v)) {
            return true;
        }
        return false;
    }

    
    public static double toDouble(String v) {
        // N/A in any case maps to 0; a null passes this test and then makes parseDouble throw.
        if ("N/A".equalsIgnoreCase(v)) {
            return 0;
        }
        return Double.parseDouble(v);
    }
    
    public static double round(double d, int decimalPlace) {
        if (decimalPlace < 0) { 
        	throw new IllegalArgumentException();
        }
        // new BigDecimal(double) keeps the exact binary value, so 2.675 to two places gives 2.67,
        // since it is stored just below 2.675; NaN or infinity throws NumberFormatException.
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

	public static String toNumber(String value) {
		if (value == null) {
			return null;
		}
		// The anchored pattern strips only one leading zero after trimming: 007 becomes 07.
		String regex = "^0";
		
		String s = value.trim();
		s = s.replaceAll(regex, "");
		return s;
	}

	public static boolean isNumeric(String str) {
		NumberFormat formatter = NumberFormat.getInstance();
		ParsePosition pos = new ParsePosition(0);
		formatter.parse(str, pos);
		// True only when the default-locale parser consumes the whole string, so 12abc is false.
		return str.length() == pos.getIndex();
	}

	public static double toFahrenheit(double v) {
		
		 // Celsius to Fahrenheit, e.g. 100 gives 212.
		 return (9*v/5) + 32;
	}
    
}
