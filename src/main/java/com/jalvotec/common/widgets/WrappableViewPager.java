/*
 * A ViewPager whose height follows a single page instead of filling its parent. onMeasure measures
 * the child at the current item's index with unbounded height and then forces that height exactly.
 * Each constructor also adds a page-change listener. It remeasures the newly selected page and
 * writes its height into the pager's layout params, and setLayoutParams requests a new layout.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WrappableViewPager extends ViewPager {

    public WrappableViewPager(Context context) {
        super(context);
        addPageListener();
    }

    public WrappableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPageListener();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap the pager's height to the current page
        View view = getChildAt(getCurrentItem());
        // With no child at that index, such as before pages are added, the incoming height spec is
        // used unchanged.
        if (view != null) {
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void addPageListener() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                View c = getChildAt(position);
                if (c == null) {
                    return;
                }
                // The page is measured at the pager's width with an unbounded height.
                c.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // The layout height is set to the page's measured pixel height.
                int h = c.getMeasuredHeight();
                // getLayoutParams must be non-null, so this relies on the pager already being in a
                // parent.
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.height = h;
                setLayoutParams(lp);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }
}
