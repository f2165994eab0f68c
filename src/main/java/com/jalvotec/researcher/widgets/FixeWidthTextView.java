/*
 * A TextView whose reported size never shrinks: it keeps the largest width and height it has seen
 * and always reports those. onMeasure lets TextView measure the text first, then raises the stored
 * maxima from that result. onSizeChanged raises them again from the laid-out size. Because both
 * methods share the two fields, a view that once held long text keeps that space after shorter
 * text is set.
 */
package com.jalvotec.researcher.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class FixeWidthTextView extends TextView {
    /**
     * Starts at 1 so that any first positive measurement replaces it; text measured at zero size
     * is still reported as 1 by 1.
     */
    private int maxWidth = 1;
    private int maxHeight = 1;

    public FixeWidthTextView(Context context) {
        super(context);
    }

    public FixeWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixeWidthTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(w > maxWidth) {
            maxWidth = w;
        }

        if(h > maxHeight) {
            maxHeight = h;
        }

        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);

        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the size measured for the text, so an AT_MOST or UNSPECIFIED spec raises the
        // stored maximum only as far as the text needs.
        if(getMeasuredWidth() > maxWidth) {
            maxWidth = getMeasuredWidth();
        }

        if(getMeasuredHeight() > maxHeight) {
            maxHeight = getMeasuredHeight();
        }
        // Reporting the maxima rather than the text's own size is what stops shrinking; for
        // example, widths of 120 and then 80 both report 120.
        setMeasuredDimension(maxWidth, maxHeight);
    }
}
