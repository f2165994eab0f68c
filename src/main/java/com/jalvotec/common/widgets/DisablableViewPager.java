/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisablableViewPager extends ViewPager {
	
	boolean isEnabled = true;

	public DisablableViewPager(Context context) {
		super(context);
		this.isEnabled = true;
	}
	
	public DisablableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.isEnabled = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, both touch methods return false: the pager neither intercepts nor handles
		// gestures, so its pages stay put while child views still receive touches.
		return this.isEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return this.isEnabled ? super.onInterceptTouchEvent(event) : false;
	}
	
	public void setPagingEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}
}
