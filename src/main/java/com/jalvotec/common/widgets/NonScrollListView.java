/*
 * A ListView that measures its height to fit all of its rows, so it shows every row instead of
 * scrolling within a bounded height.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {

        // Integer.MAX_VALUE >> 2 is the largest size the 30-bit size field of a MeasureSpec holds;
        // AT_MOST with it lets ListView measure every row.
        int expandSpec =
                View.MeasureSpec.makeMeasureSpec(
                        Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);

        // Requires non-null layout params, which holds once the view is in a parent.
        getLayoutParams().height = getMeasuredHeight();
    }
}
