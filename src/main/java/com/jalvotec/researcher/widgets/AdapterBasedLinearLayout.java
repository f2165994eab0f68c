/*
 * Shows every item of an Adapter as a child row of a vertical LinearLayout, with a divider view
 * inflated before the first row and after each row. setAdapter registers a DataSetObserver and
 * builds the rows. Each later change or invalidation from the adapter rebuilds all children from
 * scratch, since no views are reused. The attach and detach callbacks add or drop the same
 * observer, and the observerRegistered flag keeps those calls balanced.
 */
package com.jalvotec.researcher.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.researcher.R;

/**
 * A linear layout that acts much like listView
 *
 */
public class AdapterBasedLinearLayout extends LinearLayout {
    private static final Logger log = Logger.getLogger(AdapterBasedLinearLayout.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private Adapter adapter;
    private boolean alreadySet = false;
    /**
     * True exactly while adapterChange is registered with the current adapter; every register and
     * unregister checks it so the observer is never added twice or removed when absent.
     */
    private boolean observerRegistered = false;
    /**
     * Forwards adapter notifications: a change rebuilds the rows and requests a new layout, while
     * an invalidation rebuilds them and only redraws.
     */
    private DataSetObserver adapterChange = new DataSetObserver() {

        @Override
        public void onChanged() {
            AdapterBasedLinearLayout.this.onDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            AdapterBasedLinearLayout.this.onDataSetInvalidate();
        }
    };

    public AdapterBasedLinearLayout(Context context) {
        super(context);
        init();
    }

    public AdapterBasedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdapterBasedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setOrientation(VERTICAL);
    }

    /**
     * Registers this layout as an observer of the new adapter, then rebuilds all rows from it. A
     * previously set adapter is unregistered here first.
     */
    public void setAdapter(Adapter adapter) {
        log.d("set adapter");
        // Unregister from the old adapter before the reference is replaced, or the old adapter
        // would keep calling back into this layout.
        if(this.adapter != null && observerRegistered) {
            this.adapter.unregisterDataSetObserver(adapterChange);
            observerRegistered = false;
        }
        this.adapter = adapter;

        // A null adapter skips the rebuild, so rows from the previous adapter stay until content
        // is next updated.
        if(adapter != null) {
            adapter.registerDataSetObserver(adapterChange); // adapter observer
            observerRegistered = true;
            updateContent();
        }

        invalidateLayout();
    }

    /**
     * Example: 3 items give divider, item 0, divider, item 1, divider, item 2, divider, which is 7
     * children (2 * count + 1); 0 items give no children, not even a divider.
     */
    private void updateContent() {
        if(adapter != null) {
            removeAllViews();

            int count = adapter.getCount();

            if (count > 0) {
                addDivider();
            }

            for (int i = 0 ; i < count ; ++i) {

                // convertView is always null, so the adapter must create a fresh view for each row
                // on every rebuild.
                View view = adapter.getView(i, null, AdapterBasedLinearLayout.this);

                addView(view);

                addDivider();
            }

        }
        else {
            removeAllViews();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers after a detach had dropped the observer, so an adapter set earlier resumes
        // driving updates.
        if(adapter != null && !observerRegistered) {
            adapter.registerDataSetObserver(adapterChange);
            observerRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(adapter != null && observerRegistered) {
            adapter.unregisterDataSetObserver(adapterChange);
            observerRegistered = false;
        }
    }

    private void addDivider() {
        // Passing this layout as parent with attachToRoot false gives the divider this layout's
        // params; addView then inserts it.
        View divider = LayoutInflater.from(getContext()).inflate(R.layout.view_single_line, AdapterBasedLinearLayout.this, false);

        addView(divider);
    }

    private void onDataSetInvalidate() {
        log.d("on dataset invalidate");
        updateContent();

        invalidate();
    }

    private void onDataSetChanged() {
       log.d("on dataset changed");

       // invalidate content
       updateContent();

       // invalidate layout
       invalidateLayout();
    }

    public void invalidateLayout() {
        log.d("invalidate");

        alreadySet = false;
        requestLayout();
        invalidate();
    }


}
