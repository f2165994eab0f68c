/*
 * Part of the stand-in for the maker's cloud (see CloudStandIn): its arithmetic on raw readings.
 */
package com.jalvotec.stubs.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Part of the cloud stand-in (see CloudStandIn): the spectra arithmetic the cloud does on the raw
 * readings the app and the SDK upload.
 * <p>
 * A raw reading is what the device answered to the spectrum command, base64 (MIME, as
 * android.util.Base64.DEFAULT writes it): a 4-byte little-endian status word, then one
 * little-endian unsigned 16-bit count per pixel. The pixels are taken as spread evenly over
 * 740-1070 nm and resampled to 1 nm steps.
 * <ul>
 * <li>reflectance = (sample - sample_dark) / (sample_white - sample_white_dark) per pixel;</li>
 * <li>object temperature = 25 + (mean(sample_dark) - mean(sample_white_dark)) / 100 degrees C:
 * the dark current rises with the sensor's temperature above the one of the calibration;</li>
 * <li>unusable readings (missing, not decodable, of different lengths, a white reference with no
 * signal over its dark, or no signal at all) are "InvalidScan"; a dark reading above the
 * calibration's dark by more than a quarter of the white reference's signal is
 * "SampleHighAmbient" (light reaching the sensor with the lamp off); both answer 422;</li>
 * <li>warnings: "NegativeSpectrum" when a pixel reads below its dark, "WeakSignal" when the mean
 * reflectance is under 5%.</li>
 * </ul>
 */
final class Spectra {

    static final int WL_START = 740;
    static final int WL_END = 1070;
    static final int WL_COUNT = WL_END - WL_START + 1;

    private Spectra() {
    }

    /** A reading the cloud cannot use: error_type and message of the 422 answer. */
    static final class Unusable extends Exception {
        final String errorType;

        Unusable(String errorType, String message) {
            super(message);
            this.errorType = errorType;
        }
    }

    /** What the cloud derives from one scan. */
    static final class Scan {
        double[] reflectance;
        double temperature;
        final List<String[]> warnings = new ArrayList<>();
    }

    /** Values over wavelengths, as the lab's preprocessing steps pass them on. */
    static final class Curve {
        final double[] wl;
        final double[] y;

        Curve(double[] wl, double[] y) {
            this.wl = wl;
            this.y = y;
        }
    }

    static double[] decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int n = (bytes.length - 4) / 2;
        if (n < 2) {
            return null;
        }
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            int at = 4 + 2 * i;
            values[i] = (bytes[at] & 0xff) | ((bytes[at + 1] & 0xff) << 8);
        }
        return values;
    }

    /** A calibration (white reference and its dark) is valid when it has signal over its dark. */
    static boolean isValidWhite(String white, String whiteDark) {
        double[] w = decode(white);
        double[] wd = decode(whiteDark);
        if (w == null || wd == null || w.length != wd.length) {
            return false;
        }
        for (int i = 0; i < w.length; i++) {
            if (w[i] - wd[i] <= 0) {
                return false;
            }
        }
        return true;
    }

    static Scan analyse(JSONObject body) throws Unusable {
        double[] s = decode(body.optString("sample", null));
        double[] sd = decode(body.optString("sample_dark", null));
        double[] w = decode(body.optString("sample_white", null));
        double[] wd = decode(body.optString("sample_white_dark", null));
        if (s == null || sd == null || w == null || wd == null) {
            throw new Unusable("InvalidScan", "The scan or its calibration readings are missing or unreadable.");
        }
        int n = s.length;
        if (sd.length != n || w.length != n || wd.length != n) {
            throw new Unusable("InvalidScan", "The scan and calibration readings do not have the same length.");
        }
        double whiteSignal = mean(w) - mean(wd);
        if (whiteSignal > 0 && mean(sd) - mean(wd) > 0.25 * whiteSignal) {
            throw new Unusable("SampleHighAmbient", "Too much ambient light reached the sensor.");
        }
        double[] pixels = new double[n];
        boolean negative = false;
        double signal = 0;
        for (int i = 0; i < n; i++) {
            double white = w[i] - wd[i];
            if (white <= 0) {
                throw new Unusable("InvalidScan", "The white reference has no signal; calibrate again.");
            }
            double lit = s[i] - sd[i];
            negative |= lit < 0;
            signal += lit;
            pixels[i] = lit / white;
        }
        if (signal <= 0) {
            throw new Unusable("InvalidScan", "The scan has no signal.");
        }
        Scan scan = new Scan();
        scan.reflectance = toNanometres(pixels);
        scan.temperature = Math.round((25.0 + (mean(sd) - mean(wd)) / 100.0) * 100.0) / 100.0;
        if (negative) {
            scan.warnings.add(new String[]{"NegativeSpectrum", "Part of the spectrum read below the dark level."});
        }
        if (mean(scan.reflectance) < 0.05) {
            scan.warnings.add(new String[]{"WeakSignal", "The signal of this scan is weak."});
        }
        return scan;
    }

    /** Pixels spread evenly over 740-1070 nm, linearly interpolated at every nanometre. */
    private static double[] toNanometres(double[] pixels) {
        double[] out = new double[WL_COUNT];
        double perNm = (pixels.length - 1) / (double) (WL_END - WL_START);
        for (int i = 0; i < WL_COUNT; i++) {
            double at = i * perNm;
            int lo = Math.min((int) Math.floor(at), pixels.length - 2);
            double f = at - lo;
            out[i] = pixels[lo] * (1 - f) + pixels[lo + 1] * f;
        }
        return out;
    }

    static double mean(double[] values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return sum / values.length;
    }

    static Curve curve(double[] reflectance) {
        double[] wl = new double[reflectance.length];
        for (int i = 0; i < wl.length; i++) {
            wl[i] = WL_START + i;
        }
        return new Curve(wl, reflectance.clone());
    }

    /**
     * Runs the lab's preprocessing steps in order: Log (log10 of 1/R), Derivative (of "order",
     * by central differences), SelectWL (min_WL..max_WL), SubtractAvg (the spectrum's own mean),
     * SNV (mean 0, deviation 1). An unknown step is an error.
     */
    static Curve preprocess(Curve c, JSONArray steps) {
        if (steps == null) {
            return c;
        }
        for (int k = 0; k < steps.length(); k++) {
            JSONObject step = steps.optJSONObject(k);
            String name = step == null ? "" : step.optString("name");
            double[] y = c.y.clone();
            switch (name) {
                case "Log":
                    for (int i = 0; i < y.length; i++) {
                        y[i] = Math.log10(1.0 / Math.max(y[i], 1e-6));
                    }
                    c = new Curve(c.wl, y);
                    break;
                case "Derivative":
                    for (int o = 0; o < step.optInt("order", 1); o++) {
                        y = derivative(c.wl, y);
                    }
                    c = new Curve(c.wl, y);
                    break;
                case "SelectWL": {
                    double min = step.optDouble("min_WL", WL_START);
                    double max = step.optDouble("max_WL", WL_END);
                    List<Integer> keep = new ArrayList<>();
                    for (int i = 0; i < c.wl.length; i++) {
                        if (c.wl[i] >= min && c.wl[i] <= max) {
                            keep.add(i);
                        }
                    }
                    double[] wl = new double[keep.size()];
                    double[] v = new double[keep.size()];
                    for (int i = 0; i < wl.length; i++) {
                        wl[i] = c.wl[keep.get(i)];
                        v[i] = c.y[keep.get(i)];
                    }
                    c = new Curve(wl, v);
                    break;
                }
                case "SubtractAvg": {
                    double m = mean(y);
                    for (int i = 0; i < y.length; i++) {
                        y[i] -= m;
                    }
                    c = new Curve(c.wl, y);
                    break;
                }
                case "SNV": {
                    double m = mean(y);
                    double var = 0;
                    for (double v : y) {
                        var += (v - m) * (v - m);
                    }
                    double sd = Math.sqrt(var / y.length);
                    for (int i = 0; i < y.length; i++) {
                        y[i] = sd == 0 ? 0 : (y[i] - m) / sd;
                    }
                    c = new Curve(c.wl, y);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown preprocessing step: " + name);
            }
        }
        return c;
    }

    private static double[] derivative(double[] wl, double[] y) {
        double[] d = new double[y.length];
        if (y.length < 2) {
            return d;
        }
        for (int i = 0; i < y.length; i++) {
            int lo = Math.max(i - 1, 0);
            int hi = Math.min(i + 1, y.length - 1);
            d[i] = (y[hi] - y[lo]) / (wl[hi] - wl[lo]);
        }
        return d;
    }

    /** Linear interpolation at from, from + step, ... up to to. */
    static Curve resample(Curve c, double from, double to, double step) {
        List<double[]> points = new ArrayList<>();
        for (double x = from; x <= to + 1e-9 && c.wl.length > 0; x += step) {
            if (x < c.wl[0] - 1e-9 || x > c.wl[c.wl.length - 1] + 1e-9) {
                continue;
            }
            int hi = 0;
            while (hi < c.wl.length - 1 && c.wl[hi] < x) {
                hi++;
            }
            int lo = Math.max(hi - 1, 0);
            double f = c.wl[hi] == c.wl[lo] ? 0 : (x - c.wl[lo]) / (c.wl[hi] - c.wl[lo]);
            f = Math.max(0, Math.min(1, f));
            points.add(new double[]{x, c.y[lo] * (1 - f) + c.y[hi] * f});
        }
        double[] wl = new double[points.size()];
        double[] y = new double[points.size()];
        for (int i = 0; i < wl.length; i++) {
            wl[i] = points.get(i)[0];
            y[i] = points.get(i)[1];
        }
        return new Curve(wl, y);
    }

    static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum);
    }

    static JSONArray toJson(double[] values) {
        JSONArray array = new JSONArray();
        for (double v : values) {
            array.put(Double.valueOf(v));
        }
        return array;
    }

    static double[] fromJson(JSONArray array) {
        double[] values = new double[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optDouble(i);
        }
        return values;
    }
}
