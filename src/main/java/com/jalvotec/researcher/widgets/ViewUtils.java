/*
 * Colour helpers built on the common ViewUtils, which return HSV-derived ARGB colours for a fixed
 * case, for indexed categories, for values within a numeric range and for missing values, plus a
 * signal-strength drawable chosen from an RSSI value.
 */
package com.jalvotec.researcher.widgets;

import android.graphics.Color;

import com.jalvotec.researcher.R;

public class ViewUtils extends com.jalvotec.android.common.utils.ViewUtils {
	public static int getLastColor() {
		float[] hsv = new float[3];
		
		// A hue of 360 is the same point on the colour wheel as hue 0.
		float hue1 = 360;
		float v = .87f;

		hsv[0] = hue1;
		hsv[1] = 1;
		hsv[2] = v;
		
		return Color.HSVToColor(hsv);
	}
	
	public static int getNonNumericColor(int index, int total) {
		// Adds the golden-ratio conjugate to spread hues, then wraps into [0, 1); for example,
		// index 1 of 4 gives 0.868, a hue of about 312, and index 2 of 4 gives 0.118, a hue of
		// about 42.
		float h = ((float)index / total) + 0.618034f;
		float h1 = (float) ((h % 1) * 360);
		float v = .95f;
		float s = .8f;

		float[] hsv = new float[3];
		hsv[0] = h1;
		hsv[1] = s;
		hsv[2] = v;
		
		return Color.HSVToColor(hsv);
	}

	public static int getNumericColor(double value, double min, double max) {
		// Equal bounds would make the ratio divide by zero, so a fixed colour with hue 230 is
		// returned instead.
		if (min == max) {
			return Color.HSVToColor(new float[] { 230, 1, .87f });
		}
		
		// convert it scale 0-1
		double valueRatio = (value - min) / (max - min);
		float hue1 = 150, hue2 = 360;
		float v = .87f;

		float[] hsv = new float[3];
		// Maps the ratio from 0–1 onto hues 150–360; for example, value 5 in the range 0–10 gives
		// a ratio of 0.5 and a hue of 255. Values outside the bounds fall outside this hue range.
		hsv[0] = (float) valueRatio * (hue2 - hue1) + hue1;
		hsv[1] = 1;
		hsv[2] = v;

		return Color.HSVToColor(hsv);
	}

	public static int getNullColor() {
		return 0xff444444;
	}
	
	public static int getRSSIImage(int rssi) {
		int signalImg = 0;
		// Thresholds are checked from strongest down, and a value exactly on a boundary gets the
		// weaker icon; for example, -60 gives connection3, and -100 or below gives connection0.
		if (rssi > -60) {
		    signalImg = R.drawable.settings_connection4;
		} else if (rssi > -70) {
		    signalImg = R.drawable.settings_connection3;
		} else if (rssi > -80) {
		    signalImg = R.drawable.settings_connection2;
		} else if (rssi > -100) {
		    signalImg = R.drawable.settings_connection1;
		} else {
		    signalImg = R.drawable.settings_connection0;
		}
		
		return signalImg;
	}
}
