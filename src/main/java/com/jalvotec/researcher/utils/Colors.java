/*
 * Holds a fixed palette of nine colors and picks one either from the clock or by index.
 */
package com.jalvotec.researcher.utils;

import android.graphics.Color;

public class Colors {

	public static final int[] colors = new int[]{
		Color.parseColor("#7764AC"),
		Color.parseColor("#2D5EAC"),
		Color.parseColor("#0C96AB"),
		Color.parseColor("#2DC3E8"),
		Color.parseColor("#1AB9A6"),
		Color.parseColor("#53BB6E"),
		Color.parseColor("#A2CD45"),
        Color.parseColor("#EA3D4C"),
        Color.parseColor("#E95A26"),
	};
	
	public static int getRandomColor() {
        // The cast to int happens before %, so a truncated negative clock value gives a negative
        // remainder, e.g. -20 % 9 = -2, which is flipped to 2.
        int t = (int)System.currentTimeMillis()%colors.length;
        if (t < 0) {
            t = t * -1;
        }
        return colors[t];
	}
	
	public static int getColor(int index) {
        // Wraps the index onto the palette, e.g. 11 becomes 2; the index must not be negative.
        index = index%colors.length;
        return colors[index];
	}

}
