package com.jalvotec.common.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that automatically applies the same value of the view width to view's height, that way we get a square ImageView.
 */
public class SquareImageView extends AppCompatImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height mode is ignored, so the height always equals the width even under EXACTLY
		// constraints.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Use the measured width as the height as well.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

}
