/*
 * An ImageButton whose measured width is capped at 42 dp, while its height stays as ImageButton
 * measured it.
 */
package com.jalvotec.researcher.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageButton;

public class MaxWidthImageButton extends ImageButton {

    /**
     * Converted to pixels once per instance, after the superclass constructor has run, using the
     * display density; for example, 42 dp at density 2.0 gives 84 px.
     */
    private int mMaxWidth = dpToPx(42);

    public MaxWidthImageButton(Context context) {
        super(context);
    }

    public MaxWidthImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxWidthImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();

        // Only narrows: with an 84 px cap, a button measured at 60 px keeps 60, and one measured
        // at 100 px is reported as 84.
        if (width > mMaxWidth) {
            setMeasuredDimension(mMaxWidth, getMeasuredHeight());
        }
    }

    private int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The cast truncates, so fractional pixels are dropped.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

}
