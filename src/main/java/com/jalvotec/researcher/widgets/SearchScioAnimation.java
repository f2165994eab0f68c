/*
 * A horizontal back-and-forth slide from -200 to 200 pixels, taking 3 seconds each way, repeating
 * forever and holding its last position when stopped.
 */
package com.jalvotec.researcher.widgets;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SearchScioAnimation extends TranslateAnimation {
	public SearchScioAnimation() {
		super(-200,200,0,0);
		setDuration(3000);
		setRepeatCount(Animation.INFINITE);
		setRepeatMode(Animation.REVERSE);
		setFillAfter(true);
	}
}
