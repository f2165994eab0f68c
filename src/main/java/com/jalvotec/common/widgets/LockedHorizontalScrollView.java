/*
 * A HorizontalScrollView that ignores user drags while IS_LOCKED is true, which it always is. It
 * never intercepts touches, so children still receive them, and it consumes every touch that
 * reaches it without running the scrolling logic.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class LockedHorizontalScrollView extends HorizontalScrollView {


    private static final boolean IS_LOCKED = true;

    public LockedHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public LockedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LockedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LockedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves touches with the child views instead of the scroller claiming the
        // gesture.
        return !IS_LOCKED && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reporting the event as handled means no scroll happens and the event is not passed back
        // to the parent.
        return IS_LOCKED || super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
